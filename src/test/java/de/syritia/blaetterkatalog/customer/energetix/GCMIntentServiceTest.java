/*
 * Runs the app's push-message service against a MockWebServer placed at the register and
 * unregister URLs. start launches the app and sets the device id and those URLs. deliver runs the
 * service on one intent until it stops itself, and request reads the next recorded call back as
 * its path plus form fields. The tests cover registration with the display language,
 * re-registration when that language changes, a retry after a refused registration, notifications
 * for incoming messages, and unregistration.
 */
package de.syritia.blaetterkatalog.customer.energetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.haxe.android.gcm.NotificationActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.velritor.nme.GameActivity;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    /**
     * As a JUnit rule, the server is started before each test and shut down after it, so every
     * test sees a fresh request log.
     */
    @Rule
    public final MockWebServer mServer = new MockWebServer();

    @Before
    public void answerEveryRequest() {
        // Eight empty 200 responses are queued, more than the at most four calls a test here
        // makes. Setting a dispatcher, as the retry test does, replaces this queue.
        for (int i = 0; i < 8; i++) {
            mServer.enqueue(new MockResponse());
        }
    }

    /** Starts the app with the Haxe side's device id and the registration server set. */
    private void start() {
        TestApp.start();
        // These preferences go through GameActivity's store after the app has started; the
        // registration sent later carries this device id as udid.
        GameActivity.setUserPreference("bkudid", "device-1");
        GameActivity.setUserPreference("gcm.server.register.url", mServer.url("/gcm/register").toString());
        GameActivity.setUserPreference("gcm.server.unregister.url", mServer.url("/gcm/unregister").toString());
    }

    /** Hands the intent to the service, as Android does, and waits until it is done. */
    private void deliver(Intent pIntent) throws Exception {
        // The intent is passed to a service built by hand, and startCommand with flags 0 and start
        // id 1 makes it handle the intent. await then polls until the service has called stopSelf;
        // if it never does, await returns after about 5 seconds and the checks run anyway.
        final GCMIntentService service = Robolectric.buildService(GCMIntentService.class, pIntent).create().startCommand(0, 1).get();
        TestApp.await(() -> shadowOf(service).isStoppedBySelf());
    }

    /** The next request's path and form parameters. */
    private Map<String, String> request() throws InterruptedException {
        Map<String, String> params = new HashMap<String, String>();
        // takeRequest returns null if no call arrives within 5 seconds, so a missing call shows up
        // as a NullPointerException on the next line.
        RecordedRequest request = mServer.takeRequest(5, TimeUnit.SECONDS);
        params.put("path", request.getPath());
        // The body is split as a plain form of key=value pairs joined by '&'. Values are kept as
        // sent, without URL decoding, and each pair needs a non-empty value after '=' or the index
        // 1 lookup throws.
        for (String pair : request.getBody().readUtf8().split("&")) {
            params.put(pair.split("=")[0], pair.split("=")[1]);
        }
        return params;
    }

    private String setting(String pKey) {
        return AppModule.getInstance().provideSettingsModule().getSetting(pKey);
    }

    @Test
    public void registrationReachesTheServerAndFollowsTheDisplayLanguage() throws Exception {
        start();
        ILocalizationModule localization = AppModule.getInstance().provideLocalizationModule();
        localization.setCurrentDisplayLanguage(localization.findDisplayLanguageByIdentifier("da"));
        TestApp.start();
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();

        deliver(registration);

        String token = setting("deviceToken");
        // The test expects the service to have stored the token under deviceToken; only its fixed
        // prefix is checked, and the same token must reach the server.
        assertTrue(token.startsWith("stub-energetix-sender-"));
        Map<String, String> registered = request();
        assertEquals("/gcm/register", registered.get("path"));
        assertEquals(token, registered.get("deviceToken"));
        // The display language found by identifier da is sent as dk.
        assertEquals("dk", registered.get("language"));
        assertEquals("energetix", registered.get("mandatorName"));
        assertEquals("device-1", registered.get("udid"));
        assertEquals("adr", registered.get("pf"));

        localization = AppModule.getInstance().provideLocalizationModule();
        // Changing the language while registered must produce two calls in this order: an
        // unregister with the old language, then a register with the new one.
        localization.setCurrentDisplayLanguage(localization.findDisplayLanguageByIdentifier("de"));
        TestApp.idle();
        Map<String, String> unregistered = request();
        assertEquals("/gcm/unregister", unregistered.get("path"));
        assertEquals("dk", unregistered.get("language"));
        registered = request();
        assertEquals("/gcm/register", registered.get("path"));
        assertEquals("de", registered.get("language"));

        // A further start must register again, even though the device is already registered.
        TestApp.start();
        assertEquals("/gcm/register", request().get("path"));
    }

    @Test
    public void aRefusedRegistrationIsTriedAgain() throws Exception {
        // The first request gets 500 and every later one 200, so the registration is refused once
        // and accepted on the next try.
        mServer.setDispatcher(new Dispatcher() {
            private int mRequests;

            @Override
            public MockResponse dispatch(RecordedRequest pRequest) {
                return new MockResponse().setResponseCode(mRequests++ == 0 ? 500 : 200);
            }
        });
        start();

        deliver(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Two register calls are expected: the refused one and the retry. After the retry, the
        // com.google.android.gcm preferences must mark the device as on the server.
        assertEquals("/gcm/register", request().get("path"));
        assertEquals("/gcm/register", request().get("path"));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).getBoolean("onServer", false));
    }

    @Test
    public void aMessageShowsANotificationThatOpensTheApp() throws Exception {
        start();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        // Two messages share message_id 7 and the third has none. Only one notification may exist,
        // with id 7 and the second message's text, so a later message with the same id replaces
        // the earlier one. The message without an id leaves no notification, stored message or
        // toast, since the second message's text is still the latest in both.
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "New catalogue").putExtra("message_id", "7"));
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Newer catalogue").putExtra("message_id", "7"));
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "No id"));

        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getNotification(7);
        assertEquals("Energetix", shadowOf(notification).getContentTitle().toString());
        assertEquals("Newer catalogue", shadowOf(notification).getContentText().toString());
        assertEquals(NotificationActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Newer catalogue", RuntimeEnvironment.getApplication().getSharedPreferences("de.syritia.blaetterkatalog.android.GCM", Context.MODE_PRIVATE)
                .getString("GCM_MESSAGE", null));
        assertEquals("Newer catalogue", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unregistrationClearsTheTokenAndTellsTheServer() throws Exception {
        start();
        deliver(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Consumes the register call, so the next request read is the unregister call.
        request();

        // An unregistration answer names the package in the unregistered extra. The service must
        // then set the stored token to an empty string, not null, and call the unregister URL.
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "de.syritia.blaetterkatalog.customer.energetix"));

        assertEquals("", setting("deviceToken"));
        assertEquals("/gcm/unregister", request().get("path"));
    }
}
