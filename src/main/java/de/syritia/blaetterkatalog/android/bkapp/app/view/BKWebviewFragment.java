/*
 * Inflates a layout found by name at runtime, takes its WebView, enables JavaScript and loads the
 * URL once the activity is created. setUrl must be called before onActivityCreated, because the
 * URL is read only there.
 */
package de.syritia.blaetterkatalog.android.bkapp.app.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import de.syritia.blaetterkatalog.android.bkapp.app.exception.InvalidFragmentArgumentsException;

/**
 * Shows the URL set with setUrl in a BKAppWebview, like the ad fragment does.
 */
public class BKWebviewFragment extends AbstractAppFragment {

    private static final String LOG_TAG = "BKWebviewFragment";

    static final String VIEW_ID = "bkwebview_fragment";
    static final String VIEW_WEBVIEW_ID = "bkwebview_fragment_webview";

    private BKAppWebview mWebview;
    private String mUrl;

    @Nullable
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = null;
        // getIdentifier returns 0 when the package has no layout of this name; then no view is
        // made and the fragment is flagged as broken.
        int myViewId = getResources().getIdentifier(VIEW_ID, "layout", mPackageName);
        if (myViewId != 0) {
            view = inflater.inflate(myViewId, container, false);
            View tmpView = view.findViewById(getResources().getIdentifier(VIEW_WEBVIEW_ID, "id", mPackageName));
            // If the id is missing or names another view type, mWebview stays null and nothing
            // loads, but mHasError is not set.
            if (tmpView instanceof BKAppWebview) {
                mWebview = (BKAppWebview) tmpView;
                mWebview.setWebViewClient(new WebViewClient());
                mWebview.getSettings().setJavaScriptEnabled(true);
            }
        } else {
            Log.e(LOG_TAG, "Could not find view by id.");
            mHasError = true;
        }
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A null or empty URL, an argument error from onCreate or a missing layout each skip the
        // load.
        if (!mHasError && (mWebview != null) && (mUrl != null) && !mUrl.isEmpty()) {
            mWebview.loadUrl(mUrl);
        }
    }

    @Override
    protected void validateArguments() throws InvalidFragmentArgumentsException {
        // no arguments to check
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }
}
