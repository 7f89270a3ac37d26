/*
 * Exercises the ad module inside a Robolectric-started activity against a MockWebServer that
 * serves a plist whose url points at a zip of two HTML pages. Each test loads a plist source
 * through loadAdPlist and blocks until the callback fills the shared result list. Remote loads
 * consume the queued responses in request order, plist first and then zip, so the server's request
 * count shows whether the zip was fetched again. The fragment checks then look at which unpacked
 * page is shown, what closing and clicking links does, and which calls reached mHaxe.
 */
package de.syritia.blaetterkatalog.android.bkapp.ad.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import de.syritia.blaetterkatalog.android.bkapp.ad.model.AdPlist;
import de.syritia.blaetterkatalog.android.bkapp.ad.view.AdFragment;
import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.app.model.ILoaderCallback;
import de.syritia.blaetterkatalog.customer.energetix.MainActivity;
import de.syritia.blaetterkatalog.customer.energetix.R;
import de.syritia.blaetterkatalog.customer.energetix.TestApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okio.Buffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.velritor.nme.GameActivity;
import org.velritor.nme.HaxeObject;

@RunWith(RobolectricTestRunner.class)
public class AdModuleTest {

    /**
     * As a rule the server is started before each test and shut down after it, so every test gets
     * an empty queue and a request count starting at zero.
     */
    @Rule
    public final MockWebServer mServer = new MockWebServer();
    /**
     * Records the calls made back to the Haxe side; tests read its calls list.
     */
    private final HaxeObject mHaxe = new HaxeObject();
    private final List<Object> mResults = new ArrayList<Object>();
    private MainActivity mActivity;
    private IAdModule mAds;

    /**
     * Runs before each test, so the module comes from a freshly started app and has its Haxe
     * callback set before any load.
     */
    @Before
    public void start() throws Exception {
        mActivity = TestApp.start();
        mAds = AppModule.getInstance().provideAdModule();
        mAds.setHxCallback(mHaxe);
    }

    /**
     * The version is written as a string and the url points at this server's /ad.zip, so following
     * it consumes the next queued response; plist(2), for example, yields version "2".
     */
    private MockResponse plist(int pVersion) {
        return new MockResponse().setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                + "<key>version</key><string>" + pVersion + "</string><key>type</key><string>html</string>"
                + "<key>url</key><string>" + mServer.url("/ad.zip") + "</string></dict></plist>");
    }

    /**
     * Builds the zip in memory with one entry per page, each holding an h1 of its own path, and
     * sends the raw bytes through a Buffer as the body.
     */
    private MockResponse zip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (String page : new String[] {"loggedIn/index.html", "loggedOut/index.html"}) {
            zip.putNextEntry(new ZipEntry(page));
            zip.write(("<h1>" + page + "</h1>").getBytes("UTF-8"));
        }
        // Closing finishes the last entry and writes the archive's central directory, so the bytes
        // are a complete zip only after this call.
        zip.close();
        return new MockResponse().setBody(new Buffer().write(bytes.toByteArray()));
    }

    /** Loads as the Haxe side does and waits for the callback. */
    private Object load(String pSource) throws Exception {
        // Clearing first makes repeated loads in one test wait for their own result instead of
        // returning the previous one.
        mResults.clear();
        mAds.loadAdPlist(pSource, new ILoaderCallback<AdPlist>() {
            public void onLoadSuccess(AdPlist pResult) { mResults.add(pResult); }
            public void onLoadFailed(Exception pError) { mResults.add("failed"); }
        });
        // Waits until either callback has added an entry; a failure arrives as the string
        // "failed", so callers cast to AdPlist only where success is expected.
        TestApp.await(() -> !mResults.isEmpty());
        return mResults.get(0);
    }

    private AdFragment showAd() {
        AdFragment ad = (AdFragment) mAds.provideAdFragment();
        TestApp.show(mActivity, ad);
        return ad;
    }

    @Test
    public void aRemotePlistIsPersistedItsZipUnpackedAndTheAdShown() throws Exception {
        // The plist request takes the first queued response and the zip download the second.
        mServer.enqueue(plist(1));
        mServer.enqueue(zip());

        AdPlist result = (AdPlist) load(mServer.url("/ad.plist").toString());

        assertEquals(1, result.getVersion());
        assertTrue(new File(mAds.getAdPlistCachePath()).isFile());
        AdFragment ad = showAd();
        assertTrue(ad.getUrl().endsWith("/data/ad/html/customer/loggedOut/index.html"));
        assertTrue(new File(ad.getUrl().substring("file://".length())).isFile());
        WebView webview = (WebView) mActivity.findViewById(R.id.ad_fragment_webview);
        assertEquals(ad.getUrl(), shadowOf(webview).getLastLoadedUrl());

        // Closing removes the fragment and reports onAdvertisementClose as the only Haxe call so
        // far.
        mActivity.findViewById(R.id.ad_fragment_button_close).performClick();
        TestApp.idle();
        assertFalse(ad.isAdded());
        assertEquals("[onAdvertisementClose]", mHaxe.calls.toString());

        // Each showAd inflates a new view, so the webview is looked up again in it by the previous
        // webview's id.
        ad = showAd();
        shadowOf(webview = (WebView) ad.getView().findViewById(webview.getId())).getWebViewClient()
                .shouldOverrideUrlLoading(webview, "bkandroid://haxe?action=subscription");
        TestApp.idle();
        assertFalse(ad.isAdded());
        assertTrue(mHaxe.calls.contains("openSubscriptionMenu"));

        ad = showAd();
        // An ordinary http link closes the ad and starts an ACTION_VIEW intent carrying that url.
        shadowOf(webview = (WebView) ad.getView().findViewById(webview.getId())).getWebViewClient()
                .shouldOverrideUrlLoading(webview, "http://example.com/energetix");
        TestApp.idle();
        assertFalse(ad.isAdded());
        Intent browser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/energetix", browser.getDataString());
    }

    @Test
    public void theCacheStaysUntilANewerVersionComes() throws Exception {
        mServer.enqueue(plist(1));
        mServer.enqueue(zip());
        load(mServer.url("/ad.plist").toString());

        mServer.enqueue(plist(1));
        AdPlist same = (AdPlist) load(mServer.url("/ad.plist").toString());
        assertTrue(same.isLocal());
        // Count trace: the first load makes 2 requests (plist and zip); an unchanged version 1
        // adds only the plist, giving 3, and yields a local result; version 2 adds plist and zip,
        // giving 5, and is not local.
        assertEquals(3, mServer.getRequestCount());

        mServer.enqueue(plist(2));
        mServer.enqueue(zip());
        AdPlist newer = (AdPlist) load(mServer.url("/ad.plist").toString());
        assertFalse(newer.isLocal());
        assertEquals(5, mServer.getRequestCount());

        // With the server down, the remote load still yields version 2 from the cache, and loading
        // the cache path directly gives the same version marked local.
        mServer.shutdown();
        AdPlist cached = (AdPlist) load(mServer.url("/ad.plist").toString());
        assertEquals(2, cached.getVersion());
        AdPlist local = (AdPlist) load(mAds.getAdPlistCachePath());
        assertEquals(2, local.getVersion());
        assertTrue(local.isLocal());
    }

    @Test
    public void anUnreachableSourceWithoutCacheFails() throws Exception {
        // With no server and nothing cached, both a remote url and a missing local path end in
        // onLoadFailed.
        mServer.shutdown();

        assertEquals("failed", load(mServer.url("/ad.plist").toString()));
        assertEquals("failed", load("/no/such/ad.plist"));
    }

    @Test
    public void aLoggedInUserGetsTheLoggedInPage() throws Exception {
        // The password is stored encrypted with the module's HxCompat cryption; with this stored
        // login the test expects the loggedIn page instead of loggedOut.
        GameActivity.setUserPreference("loginUsername", "anna");
        GameActivity.setUserPreference("loginPassword", new String(AppModule.getInstance().provideHxCompatCryption().encrypt("energy1".getBytes())));
        mServer.enqueue(plist(1));
        mServer.enqueue(zip());
        load(mServer.url("/ad.plist").toString());

        assertTrue(((AdFragment) mAds.provideAdFragment()).getUrl().endsWith("/loggedIn/index.html"));
    }
}
