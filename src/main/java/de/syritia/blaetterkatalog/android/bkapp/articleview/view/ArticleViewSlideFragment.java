/*
 * Each page of the article pager: newInstance puts the article URL into the fragment's arguments,
 * and onCreateView inflates a layout found by name, loads that URL into its WebView and keeps the
 * WebView for getWebview.
 */
package de.syritia.blaetterkatalog.android.bkapp.articleview.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one article's page in a WebView.
 */
public class ArticleViewSlideFragment extends Fragment
{
    private static final String ARG_URL = "arg_articleviewslidefragment_url";

    private WebView mWebview;

    /**
     * The URL goes into the arguments rather than a field, so the fragment manager can rebuild the
     * page with it.
     */
    public static ArticleViewSlideFragment newInstance(final String pUrl)
    {
        final ArticleViewSlideFragment myFragment = new ArticleViewSlideFragment();
        final Bundle myArguments = new Bundle();
        myArguments.putString(ARG_URL, pUrl);
        myFragment.setArguments(myArguments);
        return myFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater pInflater, final ViewGroup pContainer, final Bundle pSavedInstanceState)
    {
        final String myPackageName = getActivity().getPackageName();
        // The layout and the WebView id are looked up by name in the app's package; both must
        // exist, as a result of 0 is not checked.
        final View myRootView = pInflater.inflate(getResources().getIdentifier("articleview_slide_fragment", "layout", myPackageName), pContainer, false);
        mWebview = (WebView) myRootView.findViewById(getResources().getIdentifier("articleview_slide_webview", "id", myPackageName));
        mWebview.setWebViewClient(new WebViewClient());
        mWebview.loadUrl(getArguments().getString(ARG_URL));
        return myRootView;
    }

    /**
     * Null until onCreateView has run.
     */
    public WebView getWebview()
    {
        return mWebview;
    }
}
