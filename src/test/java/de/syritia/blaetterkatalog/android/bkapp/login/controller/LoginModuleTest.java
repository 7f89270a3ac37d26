/*
 * Tests login and logout through the login module, its screen, and the two handler classes
 * BkboLoginHandler and ShelfmanagerLoginHandler against a MockWebServer. start writes the device
 * id, the login and logout urls and the shelfmanager flag as user preferences and then takes the
 * module, so each call reads the current values. loginAndLogout runs a full cycle: validation, a
 * wrong password, a success that stores encrypted credentials, a restart that is still logged in,
 * and a logout that clears them. Other tests cover url fallback keys, handler error codes, GET
 * requests and an app context that is not an activity.
 */
package de.syritia.blaetterkatalog.android.bkapp.login.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.login.model.BkboLoginHandler;
import de.syritia.blaetterkatalog.android.bkapp.login.model.ILoginListener;
import de.syritia.blaetterkatalog.android.bkapp.login.model.ShelfmanagerLoginHandler;
import de.syritia.blaetterkatalog.android.bkapp.login.view.LoginFragment;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;
import de.syritia.blaetterkatalog.customer.energetix.MainActivity;
import de.syritia.blaetterkatalog.customer.energetix.MapSettings;
import de.syritia.blaetterkatalog.customer.energetix.R;
import de.syritia.blaetterkatalog.customer.energetix.TestApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.velritor.nme.GameActivity;
import org.velritor.nme.HaxeObject;

@RunWith(RobolectricTestRunner.class)
public class LoginModuleTest {

    /**
     * Minimal success body naming the user; the tests expect it to count as a successful login for
     * both handlers.
     */
    private static final String OK = "<response><login name=\"anna\"/></response>";

    /**
     * As a rule the server is fresh for each test, so request counts and recorded requests start
     * empty.
     */
    @Rule
    public final MockWebServer mServer = new MockWebServer();
    private final HaxeObject mHaxe = new HaxeObject();
    private MainActivity mActivity;

    /** Starts the app as the Haxe side would find it: device id, server URLs and callback set. */
    private ILoginModule start(String pShelfmanager) {
        mActivity = TestApp.start();
        GameActivity.setUserPreference("bkudid", "device-1");
        GameActivity.setUserPreference("login.url", mServer.url("/login").toString());
        GameActivity.setUserPreference("logout.url", mServer.url("/logout").toString());
        GameActivity.setUserPreference("feature.login.mode.shelfmanager", pShelfmanager);
        // The app is started again after the preferences are written, and the module is taken from
        // this second start.
        mActivity = TestApp.start();
        ILoginModule login = AppModule.getInstance().provideLoginModule();
        login.setHxCallback(mHaxe);
        return login;
    }


    /** Waits until the Haxe side got the call. */
    private void awaitHaxe(final String pCall) throws Exception {
        // Waits until the string form of the recorded calls contains the given text, which may be
        // a bare name or a name with its arguments.
        TestApp.await(() -> mHaxe.calls.toString().contains(pCall));
        // Repeating the check makes a missing call fail with the recorded calls in its message.
        assertTrue(mHaxe.calls + " lacks " + pCall, mHaxe.calls.toString().contains(pCall));
    }

    private void submit(String pUsername, String pPassword) {
        ((EditText) mActivity.findViewById(R.id.login_fragment_edit_username)).setText(pUsername);
        ((EditText) mActivity.findViewById(R.id.login_fragment_edit_password)).setText(pPassword);
        mActivity.findViewById(R.id.login_fragment_button_login).performClick();
    }

    private void loginAndLogout(String pShelfmanager, String pBodyPart) throws Exception {
        ILoginModule login = start(pShelfmanager);
        LoginFragment screen = login.provideLoginFragment();
        TestApp.show(mActivity, screen);

        // Empty fields flag both inputs and send no request.
        submit("", "");
        assertNotNull(((EditText) mActivity.findViewById(R.id.login_fragment_edit_username)).getError());
        assertNotNull(((EditText) mActivity.findViewById(R.id.login_fragment_edit_password)).getError());
        assertEquals(0, mServer.getRequestCount());

        // Error code 2 reaches Haxe as onLoginFailure and shows the failure toast, and the user
        // stays logged out.
        mServer.enqueue(new MockResponse().setBody("<response><error code=\"2\" msg=\"Wrong password\"/></response>"));
        submit("anna", "wrong");
        awaitHaxe("onLoginFailure");
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isLoggedIn());

        mServer.enqueue(new MockResponse().setBody(OK));
        submit("anna", "energy1");
        // On success Haxe receives the username and password, and the screen closes.
        awaitHaxe("onLoginSuccess(anna, energy1)");
        assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isAdded());
        // The first recorded request is the failed attempt; the second is this login, whose body
        // must equal pBodyPart.
        mServer.takeRequest();
        assertEquals(pBodyPart, mServer.takeRequest().getBody().readUtf8());

        ISettingsModule settings = AppModule.getInstance().provideSettingsModule();
        assertEquals("anna", settings.getSetting("loginUsername"));
        // The stored password differs from the plain text, yet a restarted module reads it back as
        // the original.
        assertNotEquals("energy1", settings.getSetting("loginPassword"));
        ILoginModule restarted = start(pShelfmanager);
        assertTrue(restarted.isLoggedIn());
        assertEquals("energy1", restarted.getCurrentUser().getPassword());

        mServer.enqueue(new MockResponse().setBody("<response><logout name=\"anna\"/></response>"));
        // A successful logout removes both stored settings, so a new start is logged out.
        restarted.logout("anna", "device-1");
        awaitHaxe("onLogoutSuccess");
        assertNull(AppModule.getInstance().provideSettingsModule().getSetting("loginUsername"));
        assertNull(AppModule.getInstance().provideSettingsModule().getSetting("loginPassword"));
        assertFalse(start(pShelfmanager).isLoggedIn());
    }

    @Test
    public void bkboLoginAndLogout() throws Exception {
        // The Bkbo body carries the udid too; the third request, read after loginAndLogout, is the
        // logout, posted as udid then name.
        loginAndLogout("false", "name=anna&password=energy1&udid=device-1");
        assertEquals("udid=device-1&name=anna", mServer.takeRequest().getBody().readUtf8());
    }

    @Test
    public void shelfmanagerLoginAndLogout() throws Exception {
        loginAndLogout("true", "name=anna&password=energy1");
        // Only the failed and the successful login reached the server, yet the shelfmanager logout
        // still reported onLogoutSuccess.
        assertEquals(2, mServer.getRequestCount()); // the logout sends nothing
    }

    @Test
    public void loginUrlFallsBackFromTargetGroupToCatalogToLocaleToDefault() throws Exception {
        ILoginModule login = start("false");
        // Keys run from broad to narrow: locale en_DE, catalog DE, then catalog DE with target
        // group customer. Without them the plain login.url is used; each key set in turn takes
        // over although the earlier ones are still set, so the narrower key wins.
        String[] keys = {"language.en_DE.login.url", "language.catalog.DE.login.url", "language.catalog.DE.targetgroup.customer.login.url"};
        mServer.enqueue(new MockResponse().setBody(OK));
        login.login("anna", "energy1");
        awaitHaxe("onLoginSuccess");
        assertEquals("/login", mServer.takeRequest().getPath());
        for (String key : keys) {
            GameActivity.setUserPreference(key, mServer.url("/" + key).toString());
            // Clearing the calls makes awaitHaxe wait for this login's success, not the previous
            // one.
            mHaxe.calls.clear();
            mServer.enqueue(new MockResponse().setBody(OK));
            login.login("anna", "energy1");
            awaitHaxe("onLoginSuccess");
            assertEquals("/" + key, mServer.takeRequest().getPath());
        }
    }

    /** A listener noting each login result: the failure code, or 0 for success. */
    private ILoginListener codes(final List<Integer> pCodes) {
        // Both handlers in the next test share one list, so codes appear in the order of the
        // results.
        return new ILoginListener() {
            public void onLoginFailure(int pErrorCode) { pCodes.add(pErrorCode); }
            public void onLoginSuccess() { pCodes.add(0); }
            public void onLogoutFailure(int pErrorCode) { }
            public void onLogoutSuccess() { }
        };
    }

    @Test
    public void handlerFailsWithTheServersCodeABadStatusOrNoUdid() throws Exception {
        start("false");
        final List<Integer> codes = new ArrayList<Integer>();
        BkboLoginHandler handler = new BkboLoginHandler(AppModule.getInstance().provideSettingsModule());
        handler.addLoginListener(codes(codes));
        handler.setLoginUri(mServer.url("/login").toString());
        ShelfmanagerLoginHandler shelf = new ShelfmanagerLoginHandler(AppModule.getInstance().provideSettingsModule());
        shelf.addLoginListener(codes(codes));
        shelf.setLoginUri(mServer.url("/login").toString());

        // Trace: code 2; code 3 despite newlines around the element; code 1 from a bare error
        // root, for both handlers; a 500 status gives -1; and with bkudid removed the last login
        // gives -1 without a request, so six codes come from five requests.
        mServer.enqueue(new MockResponse().setBody("<response><error code=\"2\" msg=\"Wrong password\"/></response>"));
        handler.login("anna", "wrong");
        mServer.enqueue(new MockResponse().setBody("<response>\n<error code=\"3\" msg=\"Locked\"/>\n</response>"));
        handler.login("anna", "energy1");
        mServer.enqueue(new MockResponse().setBody("<error code=\"1\" msg=\"Unknown user\"/>"));
        handler.login("bert", "energy1");
        mServer.enqueue(new MockResponse().setBody("<error code=\"1\" msg=\"Unknown user\"/>"));
        shelf.login("bert", "energy1");
        mServer.enqueue(new MockResponse().setResponseCode(500));
        handler.login("anna", "energy1");
        AppModule.getInstance().provideSettingsModule().removeString("bkudid", ISettingsModule.PERSISTENCE_MUTABLE_PREFERENCES);
        handler.login("anna", "energy1");

        assertEquals("[2, 3, 1, 1, -1, -1]", codes.toString());
        assertEquals(5, mServer.getRequestCount());
    }

    @Test
    public void getRequestsCarryTheCredentialsOnceAndLogoutKeepsItsOwnMethod() throws Exception {
        start("false");
        Map<String, String> values = new HashMap<String, String>();
        values.put("login.loginrequest.requestmethod", "get");
        values.put("login.logoutrequest.requestmethod", "post");
        values.put("bkudid", "device-1");
        BkboLoginHandler handler = new BkboLoginHandler(new MapSettings(values));
        handler.setLoginUri(mServer.url("/login").toString());
        handler.setLogoutUri(mServer.url("/logout").toString());
        ShelfmanagerLoginHandler shelf = new ShelfmanagerLoginHandler(new MapSettings(values));
        shelf.setLoginUri(mServer.url("/shelf").toString());
        for (int i = 0; i < 5; i++) {
            mServer.enqueue(new MockResponse().setBody(OK));
        }

        handler.login("anna", "energy1");
        handler.login("anna", "energy1");
        shelf.login("anna", "energy1");
        shelf.login("anna", "energy1");
        handler.logout("anna");

        assertEquals("/login?name=anna&password=energy1", mServer.takeRequest().getPath());
        assertEquals("/login?name=anna&password=energy1", mServer.takeRequest().getPath());
        assertEquals("/shelf?name=anna&password=energy1", mServer.takeRequest().getPath());
        assertEquals("/shelf?name=anna&password=energy1", mServer.takeRequest().getPath());
        RecordedRequest logout = mServer.takeRequest();
        assertEquals("POST /logout", logout.getMethod() + " " + logout.getPath());
        assertEquals("udid=device-1&name=anna", logout.getBody().readUtf8());
    }

    @Test
    public void aLoginScreenClosesWhenTheAppContextIsNoActivity() throws Exception {
        start("false");
        // This AppModule is built on the Application rather than the activity; removing its login
        // fragment from its parent still reports onLoginClose to Haxe.
        ILoginModule login = new AppModule(RuntimeEnvironment.getApplication()).provideLoginModule();
        login.setHxCallback(mHaxe);

        login.provideLoginFragment().removeFromParent();

        assertTrue(mHaxe.calls.contains("onLoginClose"));
    }
}
