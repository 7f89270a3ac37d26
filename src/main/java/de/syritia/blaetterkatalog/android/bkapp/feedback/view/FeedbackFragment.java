/*
 * Shows a feedback form with email, message and a system-info switch, validates it from the
 * toolbar's send item and hands a JSON payload to IFeedbackModule.FeedbackTask. onCreate resolves
 * layout, menu and view ids by name and reads the FeedbackData argument. onCreateView inflates the
 * layout, and onViewCreated binds the widgets and installs the toolbar listeners. Sending runs
 * from the menu listener through sendFeedback to createFeedbackJson. The suppressFeedbackButton
 * flag blocks repeat sends until finishFeedback clears it, and the inherited mHasError flag gates
 * each lifecycle step, so a failed lookup in one step skips the later ones.
 */
package de.syritia.blaetterkatalog.android.bkapp.feedback.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.app.exception.InvalidFragmentArgumentsException;
import de.syritia.blaetterkatalog.android.bkapp.app.view.AbstractAppFragment;
import de.syritia.blaetterkatalog.android.bkapp.feedback.controller.IFeedbackModule;
import de.syritia.blaetterkatalog.android.bkapp.feedback.model.FeedbackData;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends AbstractAppFragment {
    final static String LOG_TAG = "FeedbackFragment";

    final static String VIEW_ID = "feedback_fragment";
    /**
     * Resource ids start at 0 and are filled by getIdentifier lookups by name in the package
     * mPackageName; a value of 0 means the name did not resolve.
     */
    private int viewId;

    final static String VIEW_INPUT_MESSAGE_ID = "feedback_form_message";
    private int viewMessageId;
    private EditText mInputMessage;

    final static String VIEW_INPUT_EMAIL_ID = "feedback_form_email";
    private int viewEmailId;
    private EditText mInputEmail;

    final static String VIEW_INFOSWITCH_ID = "feedback_form_switch_systeminfo";
    private int viewSwitchId;
    private SwitchCompat mInfoSwitch;


    final static String VIEW_TOOLBAR_ID = "feedback_toolbar";
    private int viewToolbarId;
    /**
     * Stays null unless the view found under viewToolbarId is a Toolbar; all menu, title and
     * navigation setup depends on it being set.
     */
    private Toolbar mToolbar = null;

    final static String MENU_ID = "feedback_menu";
    private int menuId;

    final static String MENU_BUTTON_SEND_ID = "feedback_menu_send";
    private int menuButtonSendId;
    /**
     * Drawable id for the navigation icon, resolved by the name close and only when a toolbar was
     * found.
     */
    private int mImageCloseId;

    /**
     * Read from the argFeedbackData argument in onCreate; validateArguments checks its appId and
     * feedbackUrl, and sending uses both.
     */
    private FeedbackData mFeedbackData;
    /**
     * Set when a send starts and cleared in finishFeedback, so taps in between are ignored instead
     * of starting a second task.
     */
    private Boolean suppressFeedbackButton = false;

    private final AppModule mAppModule = AppModule.getInstance();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lookups are skipped when the base class already flagged an error, which leaves viewId at
        // 0 so onCreateView then reports the failure.
        if (!mHasError) {
            viewId = getResources().getIdentifier(VIEW_ID, "layout", mPackageName);
            menuId = getResources().getIdentifier(MENU_ID, "menu", mPackageName);

            viewEmailId = getResources().getIdentifier(VIEW_INPUT_EMAIL_ID, "id", mPackageName);
            viewMessageId = getResources().getIdentifier(VIEW_INPUT_MESSAGE_ID, "id", mPackageName);
            viewSwitchId = getResources().getIdentifier(VIEW_INFOSWITCH_ID, "id", mPackageName);
            viewToolbarId = getResources().getIdentifier(VIEW_TOOLBAR_ID, "id", mPackageName);

            mFeedbackData = getArguments().getParcelable("argFeedbackData");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = null;

        // A zero id means the layout name did not resolve; the fragment then returns no view and
        // marks itself failed.
        if (viewId != 0) {
            view = inflater.inflate(viewId, container, false);
        } else {
            Log.e(LOG_TAG, "Could not find view by id.");
            mHasError = true;
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (!mHasError) {
            View toolbarView = view.findViewById(viewToolbarId);
            // Each widget field is assigned only when the found view has the expected type, so a
            // missing or differently typed view leaves that field null.
            if (toolbarView instanceof  Toolbar) {
                mToolbar = (Toolbar)toolbarView;
            }

            View emailView = view.findViewById(viewEmailId);
            if (emailView instanceof EditText) {
                mInputEmail = (EditText)emailView;
            }

            View messageView = view.findViewById(viewMessageId);
            if (messageView instanceof EditText) {
                mInputMessage = (EditText)messageView;
            }

            View switchView = view.findViewById(viewSwitchId);
            if (switchView instanceof SwitchCompat) {
                mInfoSwitch = (SwitchCompat)switchView;
                // The switch starts on, so device details go into the payload unless the user
                // turns it off.
                mInfoSwitch.setChecked(true);
            }

            menuButtonSendId = getResources().getIdentifier(MENU_BUTTON_SEND_ID, "id", mPackageName);

            if (mToolbar != null) {
                mImageCloseId = getResources().getIdentifier("close", "drawable", mPackageName);
                Drawable navigationDrawable;
                // The two-argument getDrawable that takes a theme exists only from API 21, so
                // older devices use the one-argument form.
                if (Build.VERSION.SDK_INT < 21) {
                    navigationDrawable = getResources().getDrawable(mImageCloseId);
                } else {
                    navigationDrawable = getResources().getDrawable(mImageCloseId, null);
                }
                mToolbar.setNavigationIcon(navigationDrawable);

                // The title is only replaced when one was supplied; null or an empty string keeps
                // the toolbar's existing title.
                if (mFragmentTitle != null && !mFragmentTitle.isEmpty()) {
                    mToolbar.setTitle(mFragmentTitle);
                }

                mToolbar.inflateMenu(menuId);
                mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                    boolean result = false;
                    // Both fields are checked before deciding, so every error shows at once. For
                    // example, an empty email and an empty message set two errors and nothing is
                    // sent, while an email of abc passes the empty check but fails
                    // Patterns.EMAIL_ADDRESS.
                    if (item.getItemId() == menuButtonSendId) {
                        boolean hasErrors = false;
                        if (mInputEmail.getText().length() == 0) {
                            mInputEmail.setError(mAppModule.provideLocalizationModule().translate("feedback.form.error.email.empty"));
                            hasErrors = true;
                        } else if (!Patterns.EMAIL_ADDRESS.matcher(mInputEmail.getText().toString()).matches()) {
                            mInputEmail.setError(mAppModule.provideLocalizationModule().translate("feedback.form.error.email.invalid"));
                            hasErrors = true;
                        }

                        if (mInputMessage.getText().length() == 0) {
                            mInputMessage.setError(mAppModule.provideLocalizationModule().translate("feedback.form.error.message.empty"));
                            hasErrors = true;
                        }

                        if (!hasErrors) {
                            sendFeedback();
                        }

                        // The send item counts as handled even when validation fails; any other
                        // item returns false.
                        result = true;
                    }
                    return  result;
                    }
                });

                mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The keyboard is hidden through the clicked view's window token before
                        // the fragment is removed, so it does not stay open over the parent
                        // screen.
                        Object serviceObj = mAppModule.provideAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (serviceObj instanceof InputMethodManager) {
                            InputMethodManager imm = (InputMethodManager)serviceObj;
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }

                        removeFromParent();
                    }
                });
            }
        }
    }

    /**
     * Starts the network task with the feedback URL and the JSON text as its two parameters, at
     * most once per pending send.
     */
    private void sendFeedback() {
        if (suppressFeedbackButton) {
            Log.d(LOG_TAG, "Won't send Feedback. Feedback button already pressed.");
        } else {
            // Set before the task starts, so a second tap during the request hits the guard above.
            suppressFeedbackButton = true;
            Log.d(LOG_TAG, "Sending JSON: " + createFeedbackJson().toString());

            try {
                IFeedbackModule.FeedbackTask task = new IFeedbackModule.FeedbackTask(FeedbackFragment.this);
                task.execute(mFeedbackData.feedbackUrl, createFeedbackJson().toString());
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error sending feedback: '" + e.getMessage() + "'.", e);
                finishFeedback(false, mAppModule.provideLocalizationModule().translate("feedback.error.send"));
            }
        }
    }

    @Override
    protected void validateArguments() throws InvalidFragmentArgumentsException {
        FeedbackData feedbackData = mFragmentSettings.getParcelable("argFeedbackData");
        if (feedbackData.appId == null || feedbackData.appId.isEmpty()) {
            throw new InvalidFragmentArgumentsException("AppId not set.");
        } else if (feedbackData.feedbackUrl == null || feedbackData.feedbackUrl.isEmpty()) {
            throw new InvalidFragmentArgumentsException("FeedbackUrl not set.");
        }
    }

    /**
     * Builds the request body: email and message when their fields are bound, the package name as
     * bundle_id, then the system block. Each of the first three keys has its own catch, so one
     * failed key does not drop the others. Inside the system block, the first failure skips all
     * remaining keys.
     */
    private JSONObject createFeedbackJson() {
        JSONObject feedbackJson = new JSONObject();

        if (mInputEmail != null) {
            try {
                feedbackJson.put("email_address", mInputEmail.getText().toString());
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Can't add email_address to JSON-Object: '" + e.getMessage() + "'.", e);
            }
        }

        if (mInputMessage != null) {
            try {
                feedbackJson.put("feedback_message", mInputMessage.getText().toString());
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Can't add feedback_message to JSON-Object: '" + e.getMessage() + "'.", e);
            }
        }

        try {
            feedbackJson.put("bundle_id", mAppModule.provideAppContext().getPackageName());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Can't add bundle_id to JSON-Object: '" + e.getMessage() + "'.", e);
        }

        if (mInfoSwitch != null && mInfoSwitch.isChecked()) {
            try {
                feedbackJson.put("app_language", mAppModule.provideLocalizationModule().getExternalIdentifier());

                NetworkInfo.State mobile = null;
                NetworkInfo.State wifi = null;
                ConnectivityManager conMan = null;
                // Both network states stay null when the service is unavailable or a network type
                // has no info, which lets the checks below fall through.
                Object serviceObj = mAppModule.provideAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (serviceObj instanceof  ConnectivityManager) {
                    conMan = (ConnectivityManager) serviceObj;
                    if (conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
                        mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                                .getState();
                    }

                    if (conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
                        wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                                .getState();
                    }
                }

                // WiFi takes precedence over mobile.
                if (wifi != null && (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING)) {
                    feedbackJson.put("current_network", "WiFi");
                } else if (mobile != null && (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING)) {
                    // Example: wifi DISCONNECTED with mobile CONNECTED reaches this branch and
                    // sends Mobile.
                    feedbackJson.put("current_network", "Mobile");
                } else if (conMan != null && conMan.getActiveNetworkInfo() != null){
                    feedbackJson.put("current_network", conMan.getActiveNetworkInfo().getTypeName());
                } else {
                    feedbackJson.put("current_network", "Unknown");
                }

                try {
                    feedbackJson.put("app_version",
                            mAppModule.provideAppContext()
                                    .getPackageManager()
                                    .getPackageInfo(
                                            mAppModule.provideAppContext()
                                                    .getPackageName(), 0)
                                    .versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    // A missing package entry does not abort the system block; app_version is sent
                    // as an empty string instead.
                    Log.e(LOG_TAG, "Unabled to add version number to feedback data: '" + e.getMessage(), e);
                    feedbackJson.put("app_version", "");
                }

                feedbackJson.put("app_id", mFeedbackData.appId);

                // Build.FINGERPRINT is sent as the device description.
                feedbackJson.put("device_info", Build.FINGERPRINT);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Can't add additional feedback data: '" + e.getMessage() + "'.", e);
            }
        } else {
            // With the switch off or unbound, the same system keys are still sent, each as an
            // empty string.
            try {
                feedbackJson.put("app_language", "");
                feedbackJson.put("current_network", "");
                feedbackJson.put("app_version", "");
                feedbackJson.put("app_id", "");
                feedbackJson.put("device_info", "");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Can't add additional feedback data: '" + e.getMessage() + "'.");
            }
        }

        return  feedbackJson;
    }

    /**
     * Clears the send guard and shows message as a long toast. When removeFromParent is true it
     * also closes the fragment; with false the form stays open for another attempt.
     */
    public void finishFeedback(boolean removeFromParent, String message) {
        suppressFeedbackButton = false;
        Toast.makeText(mAppModule.provideAppContext(), message, Toast.LENGTH_LONG).show();
        if (removeFromParent) {
            removeFromParent();
        }
    }
}
