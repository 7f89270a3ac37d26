/*
 * Tests the webview dialog and the webview fragment in a started MainActivity, using Robolectric's
 * WebView shadow, which records loads and reloads without rendering. open shows a dialog and asks
 * it to load a page, and touch hands a link to the dialog's WebViewClient as a tapped link would.
 * The tests cover loading, reload and close, loading a URL set before show, and links that stay in
 * the view, go to another app by intent, are dropped when no app takes them, or close the dialog.
 */
package de.syritia.haxe.android.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.app.view.BKWebviewFragment;
import de.syritia.blaetterkatalog.customer.energetix.MainActivity;
import de.syritia.blaetterkatalog.customer.energetix.R;
import de.syritia.blaetterkatalog.customer.energetix.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BkWebviewDialogTest {

    private static final String PAGE = "http://localhost:8099/pages/index.html";

    /**
     * JUnit creates a new instance for each test, so every test gets a freshly started activity.
     */
    private final MainActivity mActivity = TestApp.start();
    private BkWebviewDialog mDialog;
    private WebView mWebview;

    private void open() {
        mDialog = new BkWebviewDialog(mActivity, R.style.BkWebviewDialogTheme);
        mDialog.show();
        mDialog.triggerUrlLoading(PAGE);
        mWebview = (WebView) mDialog.findViewById(R.id.bkwebview_webview);
    }

    /** Asks the dialog's client about a link touched on the page; true if the dialog took it. */
    private boolean touch(String pUrl) {
        WebViewClient client = shadowOf(mWebview).getWebViewClient();
        // false leaves the link to the webview to load itself; true means the dialog handled it.
        return client.shouldOverrideUrlLoading(mWebview, pUrl);
    }

    @Test
    public void loadsReloadsAndCloses() {
        open();
        assertEquals(PAGE, shadowOf(mWebview).getLastLoadedUrl());

        mDialog.findViewById(R.id.bkwebview_topbar_button_reload).performClick();
        assertEquals(1, shadowOf(mWebview).getReloadInvocations());

        mDialog.findViewById(R.id.bkwebview_topbar_button_close).performClick();
        assertFalse(mDialog.isShowing());

        open();
        // An empty URL given to a showing dialog closes it.
        mDialog.triggerUrlLoading("");
        assertFalse(mDialog.isShowing());

        // the url set before the dialog shows is loaded when it does
        mDialog = new BkWebviewDialog(mActivity, R.style.BkWebviewDialogTheme);
        mDialog.setBkWebviewUrl(PAGE);
        mDialog.show();
        assertEquals(PAGE, shadowOf((WebView) mDialog.findViewById(R.id.bkwebview_webview)).getLastLoadedUrl());
    }

    @Test
    public void linksStayOrGoToOtherApps() {
        open();

        // A fragment link on the loaded page is left to the webview. A mailto link goes out as
        // ACTION_SENDTO and an https link as ACTION_VIEW; both return true and leave the dialog
        // open.
        assertFalse(touch(PAGE + "#top"));
        assertTrue(touch("mailto:service@example.com"));
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:service@example.com", mail.getDataString());
        assertTrue(touch("https://example.com/"));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/", browser.getDataString());
        assertTrue(mDialog.isShowing());

        // no mail app on the device: the link is dropped and the dialog stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(touch("mailto:service@example.com"));
        assertTrue(mDialog.isShowing());

        // This link is handled by closing the dialog instead of starting an activity.
        assertTrue(touch("bk://close"));
        assertFalse(mDialog.isShowing());
    }

    @Test
    public void theWebviewFragmentLoadsItsUrl() {
        // The URL is set before the fragment is shown, and the fragment is expected to load it
        // once its webview exists.
        BKWebviewFragment fragment = AppModule.getInstance().provideWebviewFragment();
        fragment.setUrl(PAGE);

        TestApp.show(mActivity, fragment);

        WebView webview = (WebView) mActivity.findViewById(R.id.bkwebview_fragment_webview);
        assertEquals(PAGE, shadowOf(webview).getLastLoadedUrl());
    }
}
