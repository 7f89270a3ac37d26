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

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.login.model.BkboLoginHandler;
import de.syritia.blaetterkatalog.android.bkapp.login.model.ILoginListener;
import de.syritia.blaetterkatalog.android.bkapp.login.view.LoginFragment;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;
import de.syritia.blaetterkatalog.customer.energetix.MainActivity;
import de.syritia.blaetterkatalog.customer.energetix.R;
import de.syritia.blaetterkatalog.customer.energetix.TestApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.velritor.nme.GameActivity;
import org.velritor.nme.HaxeObject;

@RunWith(RobolectricTestRunner.class)
public class LoginModuleTest {

    private static final String OK = "<response><login name=\"anna\"/></response>";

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
        mActivity = TestApp.start();
        ILoginModule login = AppModule.getInstance().provideLoginModule();
        login.setHxCallback(mHaxe);
        return login;
    }


    /** Waits until the Haxe side got the call. */
    private void awaitHaxe(final String pCall) throws Exception {
        TestApp.await(() -> mHaxe.calls.toString().contains(pCall));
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

        submit("", "");
        assertNotNull(((EditText) mActivity.findViewById(R.id.login_fragment_edit_username)).getError());
        assertNotNull(((EditText) mActivity.findViewById(R.id.login_fragment_edit_password)).getError());
        assertEquals(0, mServer.getRequestCount());

        mServer.enqueue(new MockResponse().setBody("<response><error code=\"2\" msg=\"Wrong password\"/></response>"));
        submit("anna", "wrong");
        awaitHaxe("onLoginFailure");
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isLoggedIn());

        mServer.enqueue(new MockResponse().setBody(OK));
        submit("anna", "energy1");
        awaitHaxe("onLoginSuccess(anna, energy1)");
        assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isAdded());
        mServer.takeRequest();
        assertEquals(pBodyPart, mServer.takeRequest().getBody().readUtf8());

        ISettingsModule settings = AppModule.getInstance().provideSettingsModule();
        assertEquals("anna", settings.getSetting("loginUsername"));
        assertNotEquals("energy1", settings.getSetting("loginPassword"));
        ILoginModule restarted = start(pShelfmanager);
        assertTrue(restarted.isLoggedIn());
        assertEquals("energy1", restarted.getCurrentUser().getPassword());

        mServer.enqueue(new MockResponse().setBody("<response><logout name=\"anna\"/></response>"));
        restarted.logout("anna", "device-1");
        awaitHaxe("onLogoutSuccess");
        assertNull(AppModule.getInstance().provideSettingsModule().getSetting("loginUsername"));
        assertNull(AppModule.getInstance().provideSettingsModule().getSetting("loginPassword"));
        assertFalse(start(pShelfmanager).isLoggedIn());
    }

    @Test
    public void bkboLoginAndLogout() throws Exception {
        loginAndLogout("false", "name=anna&password=energy1&udid=device-1");
        assertEquals("udid=device-1&name=anna", mServer.takeRequest().getBody().readUtf8());
    }

    @Test
    public void shelfmanagerLoginAndLogout() throws Exception {
        loginAndLogout("true", "name=anna&password=energy1");
        assertEquals(2, mServer.getRequestCount()); // the logout sends nothing
    }

    @Test
    public void loginUrlFallsBackFromTargetGroupToCatalogToLocaleToDefault() throws Exception {
        ILoginModule login = start("false");
        String[] keys = {"language.en_DE.login.url", "language.catalog.DE.login.url", "language.catalog.DE.targetgroup.customer.login.url"};
        mServer.enqueue(new MockResponse().setBody(OK));
        login.login("anna", "energy1");
        awaitHaxe("onLoginSuccess");
        assertEquals("/login", mServer.takeRequest().getPath());
        for (String key : keys) {
            GameActivity.setUserPreference(key, mServer.url("/" + key).toString());
            mHaxe.calls.clear();
            mServer.enqueue(new MockResponse().setBody(OK));
            login.login("anna", "energy1");
            awaitHaxe("onLoginSuccess");
            assertEquals("/" + key, mServer.takeRequest().getPath());
        }
    }

    @Test
    public void handlerFailsWithTheServersCodeABadStatusOrNoUdid() throws Exception {
        start("false");
        final List<Integer> codes = new ArrayList<Integer>();
        BkboLoginHandler handler = new BkboLoginHandler(AppModule.getInstance().provideSettingsModule());
        handler.addLoginListener(new ILoginListener() {
            public void onLoginFailure(int pErrorCode) { codes.add(pErrorCode); }
            public void onLoginSuccess() { codes.add(0); }
            public void onLogoutFailure(int pErrorCode) { }
            public void onLogoutSuccess() { }
        });
        handler.setLoginUri(mServer.url("/login").toString());

        mServer.enqueue(new MockResponse().setBody("<response><error code=\"2\" msg=\"Wrong password\"/></response>"));
        handler.login("anna", "wrong");
        mServer.enqueue(new MockResponse().setResponseCode(500));
        handler.login("anna", "energy1");
        AppModule.getInstance().provideSettingsModule().removeString("bkudid", 1);
        handler.login("anna", "energy1");

        assertEquals("[2, -1, -1]", codes.toString());
        assertEquals(2, mServer.getRequestCount());
    }
}
