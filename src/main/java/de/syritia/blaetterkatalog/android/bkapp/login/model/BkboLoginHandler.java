package de.syritia.blaetterkatalog.android.bkapp.login.model;

import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import de.syritia.blaetterkatalog.android.bkapp.app.model.UrlHelper;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The loginhandler for logging in via bkbo. */
public class BkboLoginHandler extends AbstractLoginHandler {

    private static final String LOG_TAG = "BkboLoginHandler";

    private static final String PARAM_USERNAME = "name";
    private static final String PARAM_PASSWORD = "password";
    private static final String PARAM_UDID = "udid";

    /**
     * Finds a self-closing error tag anywhere in the body, at its start too. For example, '<error
     * code="42" msg="bad"/>' gives code 42 and message 'bad'. DOTALL lets '.' span line breaks.
     */
    private static final Pattern ERROR_PATTERN = Pattern
            .compile("^.*?<error\\s+code=\"(.*?)\"\\s?msg=\"(.*?)\"\\s?/>.*$", Pattern.DOTALL);

    final ISettingsModule mSettingsModule;

    /**
     * The settings module supplies the request method, the udid-appending switch and the fallback
     * udid.
     */
    public BkboLoginHandler(ISettingsModule pSettingsModule) {
        mSettingsModule = pSettingsModule;
    }

    /**
     * Login the user with the given username and password. The method is sending a request to the BKBO and checks the
     * result. If it contains an error-tag the callback for the login-matchListener is calling the
     * onLoginFailure-method. If there is no error-tag, the onLoginSuccess-method is being called.
     *
     * @param pUsername
     *            The name of the user.
     * @param pPassword
     *            The password of the user.
     * @param pAdditional
     *            0) The udid of the user. Can be used as backup, if there is no udid in the loginUri or the app
     *            settings.
     */
    public void login(final String pUsername, final String pPassword, final String... pAdditional) {
        // sanity checks
        if (loginUri == null || loginUri.isEmpty()) {
            // Failures found before any request use code -1 and return without sending anything.
            handleLoginFailure(-1, "Login error: 'No loginUri provided.'");
            return;
        }
        if (pUsername == null || pUsername.isEmpty()) {
            handleLoginFailure(-1, "Login error: 'No username provided.'");
            return;
        }
        // An empty password is allowed; only null is rejected.
        if (pPassword == null) {
            handleLoginFailure(-1, "Login error: 'No password provided.'");
            return;
        }

        // try to get udid from login-Uri
        String udid = getUdid(loginUri);
        // if udid is still null, try to get udid from additional parameters
        if (udid == null && pAdditional != null && pAdditional.length > 0) {
            udid = pAdditional[0];
        }
        if (udid == null) {
            handleLoginFailure(-1, "Login error: 'No udid provided'.");
            return;
        }

        // append udid, if necessary
        if (mSettingsModule.getApplicationSetting("login.loginrequest.appendudid", "false")
                .equalsIgnoreCase("true")) {
            // Adds the udid only if absent and picks the separator by whether a query exists:
            // 'login?x=1' becomes 'login?x=1&udid=abc', and 'login' becomes 'login?udid=abc'. The
            // field itself is changed, and the absence check keeps later calls from adding the
            // udid twice.
            if (!UrlHelper.urlHasQueryParam(loginUri, PARAM_UDID) && UrlHelper.urlHasQuery(loginUri)) {
                loginUri += "&" + PARAM_UDID + "=" + udid;
            } else {
                if (!UrlHelper.urlHasQueryParam(loginUri, PARAM_UDID)) {
                    loginUri += "?" + PARAM_UDID + "=" + udid;
                }
            }
        }

        // construct login-string
        String params = PARAM_USERNAME + "=" + encodeParam(pUsername) + "&" +
                PARAM_PASSWORD + "=" + encodeParam(pPassword);

        // append parameters, if the request method is GET
        String requestUri = loginUri;
        if (mSettingsModule.getApplicationSetting("login.loginrequest.requestmethod", "post")
                .equalsIgnoreCase("get")) {
            // In GET mode the encoded credentials are appended to this request's URI only, so the
            // loginUri field doesn't keep them for later calls.
            requestUri += (UrlHelper.urlHasQuery(loginUri) ? "&" : "?") + params;
            // or add it to the params, otherwise
        } else {
            // In POST mode the udid also goes into the form body, so it may be sent twice if it
            // was appended to the URI.
            params += "&" + PARAM_UDID + "=" + udid;
        }

        // perform request
        String responseString;
        try {
            // get() blocks the calling thread until the background request finishes, so the
            // listeners have been notified by the time login returns.
            responseString = new LoginRequestTask().execute(requestUri, params).get();
            // A null result means the task has already reported the failure to the listeners, so
            // nothing more is sent here.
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

        // validate response with a regex
        Matcher validationMatcher = ERROR_PATTERN.matcher(responseString);
        // if it matches, there must be an error
        if (validationMatcher.matches()) {
            // The server's code must be an integer; a non-numeric code makes parseInt throw
            // NumberFormatException out of login.
            handleLoginFailure(Integer.parseInt(validationMatcher.group(1)), validationMatcher.group(2));
            // if it doesn't match, everything is awesome
        } else {
            // Any body without an error tag, including an empty one, counts as success.
            handleLoginSuccess();
        }
    }

    /**
     * Logout the current user. The method is sending a request to the BKBO and checks the result. If it contains an
     * error-tag the callback for the logout-matchListener is calling the onLogoutFailure-method. If there is no
     * error-tag, the onLogoutSuccess-method is being called.
     *
     * @param pAdditional
     *            0) The username of the current user. Can be used as backup, if there is no username in the
     *            logoutUri. 1) The udid of the user. Can be used as backup, if there is no udid in the logoutUri or
     *            the app settings.
     */
    public void logout(final String... pAdditional) {
        // sanity checks
        if (logoutUri == null || logoutUri.isEmpty()) {
            handleLogoutFailure(-1, "Logout error: 'Logout-URI is missing'.");
            return;
        }

        // try to get udid from logout-Uri
        String udid = getUdid(logoutUri);
        // if udid is still null, try to get udid from additional parameters
        if (udid == null && pAdditional != null && pAdditional.length > 1) {
            // For logout the udid is the second additional argument; the first is the username.
            udid = pAdditional[1];
        }
        if (udid == null) {
            handleLogoutFailure(-1, "Logout error: 'No udid provided'.");
            return;
        }

        // try to get username from url
        String username = UrlHelper.getQueryParam(logoutUri, PARAM_USERNAME);
        // if username is still null and there are no additional parameters, fail
        if (username == null && (pAdditional == null || pAdditional.length == 0)) {
            handleLogoutFailure(-1, "Logout error: 'Username is missing'.");
            return;
        }
        // if username is still null, use the one from the additional parameters
        else if (username == null) {
            username = pAdditional[0];
        }

        // construct logout-string
        String params = "";

        // append parameters, if the logout request method is GET (LogoutRequestTask reads it too)
        if (mSettingsModule.getApplicationSetting("login.logoutrequest.requestmethod", "post")
                .equalsIgnoreCase("get")) {
            // A separator is added first and every added parameter ends with '&', so the substring
            // below always drops exactly one trailing character. For example, 'logout' becomes
            // 'logout?udid=u&name=n'. If both parameters are already present, only the lone
            // separator is added and then removed again.
            if (UrlHelper.urlHasQuery(logoutUri)) {
                logoutUri += "&";
            } else {
                logoutUri += "?";
            }
            if (!UrlHelper.urlHasQueryParam(logoutUri, PARAM_UDID)) {
                logoutUri += PARAM_UDID + "=" + encodeParam(udid) + "&";
            }
            if (!UrlHelper.urlHasQueryParam(logoutUri, PARAM_USERNAME)) {
                logoutUri += PARAM_USERNAME + "=" + encodeParam(username) + "&";
            }
            logoutUri = logoutUri.substring(0, logoutUri.length() - 1);
            // or add it to the params, otherwise
        } else {
            // In POST mode both values go only into the form body and the URI is left unchanged.
            params = PARAM_UDID + "=" + encodeParam(udid) + "&" + PARAM_USERNAME + "=" + encodeParam(username);
        }

        // perform request
        String responseString;
        try {
            responseString = new LogoutRequestTask().execute(logoutUri, params).get();
            if (responseString == null) {
                return;
            }
        } catch (InterruptedException e) {
            handleLogoutFailure(-1, "Logout error: 'Logout-Thread interrupted'. " + e.getMessage());
            return;
        } catch (ExecutionException e) {
            handleLogoutFailure(-1, "Logout error: 'Logout-Thread execution failed'. " + e.getMessage());
            return;
        }

        // validate response with a regex
        Matcher validationMatcher = ERROR_PATTERN.matcher(responseString);
        // if it matches, there must be an error
        if (validationMatcher.matches()) {
            handleLogoutFailure(Integer.parseInt(validationMatcher.group(1)), validationMatcher.group(2));
            // if it doesn't match, everything is awesome
        } else {
            handleLogoutSuccess();
        }
    }

    /**
     * Encodes the given value for use as a form or query parameter.
     *
     * @param pValue
     *            The value.
     * @return The encoded value.
     */
    private static String encodeParam(final String pValue) {
        try {
            // Form encoding turns 'a b&c' into 'a+b%26c'. UTF-8 is always supported by the
            // platform, so the catch only rethrows as an unchecked exception.
            return URLEncoder.encode(pValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Tries to get the udid from from either the url or the application settings.
     *
     * @param pUrl
     *            The url.
     * @return The udid or null, if the udid couldn't be found.
     */
    private String getUdid(final String pUrl) {
        // try to get udid from the url
        String udid = UrlHelper.getQueryParam(pUrl, PARAM_UDID);
        // if the udid is still null...
        if (udid == null) {
            // ...try to get it from the settings
            udid = mSettingsModule.getSetting("bkudid", null);
        }
        return udid;
    }

    /** Task for sending the Login-request. */
    private class LoginRequestTask extends AsyncTask<String, Integer, String> {

        /**
         * Set the POST-params and try to send the request and receive the response. If the request fails, because of an
         * http-request error or a bad response, the login-Listener gets called with a failure.
         */
        @Override
        protected String doInBackground(String... params) {
            String responseString = null;
            try {
                // set the params for the POST-request, if the request method is POST
                RequestBody postData = null;
                // POST is used only when the setting reads 'post', ignoring case. Any other value
                // sends a GET with no body.
                if (mSettingsModule.getApplicationSetting("login.loginrequest.requestmethod", "post")
                        .equalsIgnoreCase("post")) {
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
                    // Listeners are notified here on the background thread; returning null tells
                    // login not to notify them again.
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

    /** Task for sending the Logout-request. */
    private class LogoutRequestTask extends AsyncTask<String, Integer, String> {

        /**
         * Set the POST-params and try to send the request and receive the response. If the request fails, because of an
         * http-request error or a bad response, the logout-Listener gets called with a failure.
         */
        @Override
        protected String doInBackground(String... params) {
            String responseString = null;
            try {

                // sanity checks
                if (params == null || params.length <= 0 || params[0] == null) {
                    // A missing URL is only logged. Null is returned, and logout then returns
                    // without notifying any listener.
                    Log.e(LOG_TAG, "Logout error: 'Missing logout-url.");
                    return responseString;
                }

                // set the params for the POST-request, if the request method is POST
                RequestBody postData = null;
                // This task reads the logout-specific request-method setting and also requires a
                // non-null body before choosing POST.
                if (mSettingsModule.getApplicationSetting("login.logoutrequest.requestmethod", "post")
                        .equalsIgnoreCase("post") && params[1] != null) {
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
                    // Status codes 400 to 599 become failure -1. Any other code has its body
                    // checked by logout for an error tag.
                    handleLogoutFailure(-1, "Login error: 'Server returned bad status code: " + response.code() + "'.");
                    response.body().close();
                } else {
                    responseString = response.body().string();
                }

            } catch (IOException e) {
                // the request failed, notify the listeners
                handleLogoutFailure(-1, "Logout error: 'Error in http-request: " + e.getMessage() + "'.");
            }

            return responseString;
        }

    }
}
