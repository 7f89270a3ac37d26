/*
 * Tests the feedback form shown in a Robolectric activity. The form's post target is set as the
 * user preference feedback.url, pointing at a MockWebServer. The send helper fills both fields,
 * clears earlier errors and triggers the toolbar's send action. Tests then read the field errors,
 * the JSON body the server received and the latest toast: invalid input sends nothing and keeps
 * the form, a successful post closes it, and a server error keeps it.
 */
package de.syritia.blaetterkatalog.android.bkapp.feedback.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.customer.energetix.MainActivity;
import de.syritia.blaetterkatalog.customer.energetix.R;
import de.syritia.blaetterkatalog.customer.energetix.TestApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.velritor.nme.GameActivity;

@RunWith(RobolectricTestRunner.class)
public class FeedbackFragmentTest {

    @Rule
    public final MockWebServer mServer = new MockWebServer();
    private MainActivity mActivity;
    private FeedbackFragment mScreen;

    @Before
    public void showForm() throws Exception {
        mActivity = TestApp.start();
        // Written before the fragment is provided, so this form posts to the mock server.
        GameActivity.setUserPreference("feedback.url", mServer.url("/feedback").toString());
        mScreen = AppModule.getInstance().provideFeedbackModule().provideFeedbackFragment();
        TestApp.show(mActivity, mScreen);
    }


    /** Fills the form and touches "send". */
    private void send(String pEmail, String pMessage) throws Exception {
        ((EditText) mActivity.findViewById(R.id.feedback_form_email)).setText(pEmail);
        ((EditText) mActivity.findViewById(R.id.feedback_form_message)).setText(pMessage);
        ((EditText) mActivity.findViewById(R.id.feedback_form_email)).setError(null);
        ((EditText) mActivity.findViewById(R.id.feedback_form_message)).setError(null);
        ((Toolbar) mActivity.findViewById(R.id.feedback_toolbar)).getMenu().performIdentifierAction(
                R.id.feedback_menu_send, 0);
    }

    /**
     * Each bad input sets its own message: an empty email, an email without a domain, and then,
     * with a valid email, an empty message that clears the email error and flags the message
     * field.
     */
    @Test
    public void invalidInputShowsItsErrorAndSendsNothing() throws Exception {
        send("", "Hello");
        assertEquals("Please enter your email address.", ((EditText) mActivity.findViewById(R.id.feedback_form_email)).getError().toString());
        send("anna@", "Hello");
        assertEquals("Please enter a valid email address.", ((EditText) mActivity.findViewById(R.id.feedback_form_email)).getError().toString());
        send("anna@example.com", "");
        assertNull(((EditText) mActivity.findViewById(R.id.feedback_form_email)).getError());
        assertEquals("Please enter a message.", ((EditText) mActivity.findViewById(R.id.feedback_form_message)).getError().toString());

        // None of the invalid sends reached the server, and the form is still attached.
        assertEquals(0, mServer.getRequestCount());
        assertTrue(mScreen.isAdded());
    }

    @Test
    public void aValidFormIsPostedAsJsonAndTheFormCloses() throws Exception {
        // A 200 response whose body has status ok is the success case.
        mServer.enqueue(new MockResponse().setBody("{\"status\":\"ok\"}"));

        send("anna@example.com", "Great catalogue");
        // The toast follows the response, so waiting for it ensures the request has been recorded
        // before takeRequest.
        TestApp.await(() -> ShadowToast.getTextOfLatestToast() != null);

        JSONObject json = new JSONObject(mServer.takeRequest().getBody().readUtf8());
        assertEquals("anna@example.com", json.getString("email_address"));
        assertEquals("Great catalogue", json.getString("feedback_message"));
        // With the system-info switch left on, bundle id, language and app id carry fixed values;
        // current_network only has to be non-empty.
        assertEquals("de.syritia.blaetterkatalog.customer.energetix", json.getString("bundle_id"));
        assertEquals("en_DE", json.getString("app_language"));
        assertEquals("energetix", json.getString("app_id"));
        assertFalse(json.getString("current_network").isEmpty());
        assertEquals("Thank you for your feedback.", ShadowToast.getTextOfLatestToast());
        assertFalse(mScreen.isAdded());
    }

    /**
     * Turning the system-info switch off still sends app_language, app_id and device_info, as
     * empty strings; a 500 reply shows the failure toast and leaves the form attached.
     */
    @Test
    public void withoutSystemInfoItsFieldsAreEmptyAndAFailedSendKeepsTheForm() throws Exception {
        ((SwitchCompat) mActivity.findViewById(R.id.feedback_form_switch_systeminfo)).setChecked(false);
        mServer.enqueue(new MockResponse().setResponseCode(500));

        send("anna@example.com", "Great catalogue");
        TestApp.await(() -> ShadowToast.getTextOfLatestToast() != null);

        JSONObject json = new JSONObject(mServer.takeRequest().getBody().readUtf8());
        // Empty strings rather than missing keys, since getString would throw on an absent key.
        assertEquals("", json.getString("app_language"));
        assertEquals("", json.getString("app_id"));
        assertEquals("", json.getString("device_info"));
        assertEquals("Your feedback could not be sent.", ShadowToast.getTextOfLatestToast());
        assertTrue(mScreen.isAdded());
    }
}
