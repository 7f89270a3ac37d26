package de.syritia.blaetterkatalog.android.bkapp.login.model;

import android.os.AsyncTask;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Login handler that sends name and password without a udid; logout is handled locally only.
 */
public class ShelfmanagerLoginHandler extends AbstractLoginHandler {

    private static final String PARAM_USERNAME = "name";
    private static final String PARAM_PASSWORD = "password";

    /**
     * Finds a self-closing error tag anywhere in the body, at its start too; it cannot span line
     * breaks, which login removes first.
     */
    private static final Pattern ERROR_PATTERN = Pattern
            .compile("^.*?<error\\s+code=\"(.*?)\"\\s?msg=\"(.*?)\"\\s?/>.*$");

    private final ISettingsModule mSettingsModule;

    public ShelfmanagerLoginHandler(ISettingsModule pSettingsModule) {
        mSettingsModule = pSettingsModule;
    }

    @Override
    public void login(final String pUsername, final String pPassword, final String... pAdditional) {
        // sanity checks
        if (loginUri == null || loginUri.isEmpty()) {
            handleLoginFailure(-1, "Login error: 'No loginUri provided.'");
            return;
        }
        if (pUsername == null || pUsername.isEmpty()) {
            handleLoginFailure(-1, "Login error: 'No username provided.'");
            return;
        }
        if (pPassword == null) {
            handleLoginFailure(-1, "Login error: 'No password provided.'");
            return;
        }

        // construct login-string
        String params = PARAM_USERNAME + "=" + encodeParam(pUsername) + "&" +
                PARAM_PASSWORD + "=" + encodeParam(pPassword);

        // append parameters, if the request method is GET
        String requestUri = loginUri;
        if (mSettingsModule.getApplicationSetting("login.loginrequest.requestmethod", "post")
                .equalsIgnoreCase("get")) {
            // The separator depends on whether the URI already contains '?'. The credentials go
            // into this request's URI only, not into the loginUri field.
            if (loginUri.contains("?")) {
                requestUri += "&" + params;
            } else {
                requestUri += "?" + params;
            }
        }

        // perform request
        String responseString;
        try {
            // Params are passed even for GET; the task uses them as a body only when the method
            // setting is 'post'.
            responseString = new LoginRequestTask().execute(requestUri, params).get();
            // Null means the task has already notified the listeners of a failure.
            if (responseString == null) {
                return;
            }
        } catch (InterruptedException e) {
            handleLoginFailure(-1, "Login error: 'Login-Thread interrupted'. " + e.getMessage());
            return;
        } catch (ExecutionException e) {
            handleLoginFailure(-1, "Login error: 'Login-Thread execution failed'. " + e.getMessage());
            return;
        }

        // the pattern doesn't match across lines - remove newlines first!
        responseString = responseString.replaceAll("\r\n", "");
        // Together with the line above, 'ok\r\n<error code="3" msg="x"/>' becomes 'ok<error
        // code="3" msg="x"/>', which then matches.
        responseString = responseString.replaceAll("\r", "");
        responseString = responseString.replaceAll("\n", "");

        // validate response with a regex
        Matcher validationMatcher = ERROR_PATTERN.matcher(responseString);
        // if it matches, there must be an error
        if (validationMatcher.matches()) {
            // A non-numeric code attribute makes parseInt throw NumberFormatException out of
            // login.
            handleLoginFailure(Integer.parseInt(validationMatcher.group(1)), validationMatcher.group(2));
            // if it doesn't match, everything is awesome
        } else {
            handleLoginSuccess();
        }
    }

    /**
     * Sends no request: listeners always receive onLogoutSuccess, and logoutUri is never used.
     */
    @Override
    public void logout(String... pAdditional) {
        // no request needed, the logout always succeeds
        handleLogoutSuccess();
    }

    private static String encodeParam(final String pValue) {
        try {
            return URLEncoder.encode(pValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Task for sending the Login-request. */
    private class LoginRequestTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            String responseString = null;
            try {
                // set the params for the POST-request, if the request method is POST
                RequestBody postData = null;
                if (mSettingsModule.getApplicationSetting("login.loginrequest.requestmethod",
                        "post").equalsIgnoreCase("post")) {
                    postData =
                            RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"),
                                    params[1]);
                }

                // create the httpclient, build the request an execute it!
                OkHttpClient httpClient = new OkHttpClient();
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder = requestBuilder.url(params[0]);
                if (postData != null) {
                    requestBuilder = requestBuilder.post(postData);
                } else {
                    requestBuilder = requestBuilder.get();
                }
                Request request = requestBuilder.build();
                Response response = httpClient.newCall(request).execute();

                // handle errors in the connection
                if (response.code() >= 400 && response.code() <= 599) {
                    // The failure is reported from the background thread; returning null keeps
                    // login from notifying a second time.
                    handleLoginFailure(-1, "Login error: 'Server returned bad status code: " + response.code() + "'.");
                    response.body().close();
                } else {
                    responseString = response.body().string();
                }

            } catch (IOException e) {
                // the request failed, notify the listeners
                handleLoginFailure(-1, "Login error: 'Error in http-request: " + e.getMessage() + "'.");
            }

            return responseString;
        }

    }
}
