/*
 * Shows a web page inside a fragment whose layout and child views are found by resource name at
 * runtime, looked up in the package named by mPackageName. onCreate resolves the resource ids,
 * onCreateView inflates the layout, onViewCreated wires up the overlay, progress bar, web view and
 * close button, and onActivityCreated loads mUrl. setUrl must therefore be called before the
 * activity is created for the first load to happen. Links opened by the page are routed by scheme:
 * bkandroid links go to the app store or to mHxCallback, and http(s) links go to an outside app;
 * both paths also call removeFromParent(true). The inherited mHasError flag stops later lifecycle
 * steps once a step has failed.
 */
package de.syritia.blaetterkatalog.android.bkapp.ad.view;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import de.syritia.blaetterkatalog.android.bkapp.app.exception.InvalidFragmentArgumentsException;
import de.syritia.blaetterkatalog.android.bkapp.app.view.AbstractAppFragment;
import de.syritia.blaetterkatalog.android.bkapp.app.view.BKAppWebview;

import org.velritor.nme.HaxeObject;

public class AdFragment extends AbstractAppFragment
{
	private static final String	LOG_TAG					= "AdFragment";

	/**
	 * Resource names resolved against mPackageName in onCreate; the first names a layout, the
	 * others name view ids inside that layout.
	 */
	static final String			VIEW_ID					= "ad_fragment";
	static final String			VIEW_OVERLAY_ID			= "ad_fragment_webview_overlay";
	static final String			VIEW_PROGRESSBAR_ID		= "ad_fragment_webview_progressbar";
	static final String			VIEW_WEBVIEW_ID			= "ad_fragment_webview";
	static final String			VIEW_CLOSE_ID			= "ad_fragment_button_close";

	/**
	 * getIdentifier returns 0 for a name it cannot find, which is why later steps test these ids
	 * for 0 or > 0.
	 */
	private int					mViewId;
	private int					mOverlayId;
	private int					mProgressbarId;
	private int					mWebviewId;
	private int					mCloseId;

	private ViewGroup			mOverlayContainer;
	private ProgressBar			mProgressbar;
	private BKAppWebview		mWebview;
	private Button				mClose;

	/**
	 * Page loaded in onActivityCreated and by reload; a null or empty value means nothing is
	 * loaded.
	 */
	private String				mUrl;
	private HaxeObject			mHxCallback;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Ids are looked up only while mHasError is still false; otherwise they all stay 0, and
		// onCreateView then reports the error.
		if (!mHasError)
		{
			mViewId = getResources().getIdentifier(AdFragment.VIEW_ID, "layout", mPackageName);
			mOverlayId = getResources().getIdentifier(AdFragment.VIEW_OVERLAY_ID, "id", mPackageName);
			mProgressbarId = getResources().getIdentifier(AdFragment.VIEW_PROGRESSBAR_ID, "id", mPackageName);
			mWebviewId = getResources().getIdentifier(AdFragment.VIEW_WEBVIEW_ID, "id", mPackageName);
			mCloseId = getResources().getIdentifier(AdFragment.VIEW_CLOSE_ID, "id", mPackageName);
		}
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = null;

		// A 0 id means the layout name was not found or the lookup was skipped; no view is
		// returned and mHasError is set, so onActivityCreated loads nothing.
		if (mViewId != 0)
		{
			view = inflater.inflate(mViewId, container, false);
		}
		else
		{
			Log.e(AdFragment.LOG_TAG, "Could not find view by id.");
			mHasError = true;
		}

		return view;
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		if (!mHasError)
		{
			// Each child is looked up only when its id resolved; a missing overlay leaves
			// mOverlayContainer null, and that keeps the web view clients below from being
			// installed.
			if (mOverlayId > 0)
			{
				mOverlayContainer = (ViewGroup) view.findViewById(mOverlayId);
			}
			if (mProgressbarId > 0)
			{
				mProgressbar = (ProgressBar) view.findViewById(mProgressbarId);
			}
			if (mWebviewId > 0)
			{
				View tmpView = view.findViewById(mWebviewId);
				if (tmpView != null)
				{
					mWebview = (BKAppWebview) tmpView;
				}
				// The clients, JavaScript and viewport settings all need the overlay as well as
				// the web view, because onProgressChanged uses mOverlayContainer without a null
				// check.
				if ((mWebview != null) && (mOverlayContainer != null))
				{
					mWebview.setWebChromeClient(new WebChromeClient()
					{
						@Override
						public void onProgressChanged(WebView view, int newProgress)
						{
							// At 100 the overlay is hidden and the page shown. Below 100, say 40,
							// the overlay is shown again if it was hidden, the bar is set to 40
							// and the page stays invisible. Without a progress bar, values below
							// 100 change nothing.
							if (newProgress == 100)
							{
								mOverlayContainer.setVisibility(View.GONE);
								view.setVisibility(View.VISIBLE);
							}
							else if (mProgressbar != null)
							{
								if (mOverlayContainer.getVisibility() == View.GONE)
								{
									mOverlayContainer.setVisibility(View.VISIBLE);
								}
								mProgressbar.setProgress(newProgress);
								view.setVisibility(View.INVISIBLE);
							}
							super.onProgressChanged(view, newProgress);
						}
					});
					mWebview.setWebViewClient(new WebViewClient()
					{
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url)
						{
							// Returning true tells the WebView that the link was handled here and
							// must not be loaded in it.
							boolean consumed = true;
							Uri myUri = Uri.parse(url);

							if (myUri.getScheme().equals("bkandroid"))
							{
								if (myUri.getAuthority().equals("store"))
								{
									// Load app through play store.
									String myPackage = myUri.getQueryParameter("package");
									if (myPackage != null)
									{
										Log.i(AdFragment.LOG_TAG, "Opening PlayStore link for: '" + myPackage + "'.");

										try
										{
											// The market: scheme needs an app that handles it; if
											// none does, ActivityNotFoundException leads to the
											// store web page instead.
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + myPackage)));
										}
										catch (ActivityNotFoundException e)
										{
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
													+ myPackage)));
										}
									}
								}
								else if (myUri.getAuthority().equals("haxe"))
								{
									// Call haxe method:
									// * openSubscriptionMenu
									String myAction = myUri.getQueryParameter("action");
									if ((myAction != null) && myAction.equals("subscription"))
									{
										Log.i(AdFragment.LOG_TAG, "Opening subscription link");
										if (mHxCallback != null)
										{
											mHxCallback.call0("openSubscriptionMenu");
										}
									}
								}

								removeFromParent(true);
							}
							else if (myUri.getScheme().equals("http") || myUri.getScheme().equals("https"))
							{
								// Open http(s) links in native browser.
								Log.i(AdFragment.LOG_TAG, "Opening http link.");
								// The link goes to whatever app handles ACTION_VIEW for it, not
								// into this web view.
								startActivity(new Intent(Intent.ACTION_VIEW, myUri));
								removeFromParent(true);
							}
							else
							{
								// Any other scheme is loaded in this same web view and reported as
								// not consumed.
								Log.w(AdFragment.LOG_TAG, "Unhandled webview-url: '" + url + "'.");
								view.loadUrl(url);
								consumed = false;
							}

							return consumed;
						}
					});
					// JavaScript is enabled for the loaded page, and with the wide viewport off
					// the page is laid out at the web view's own width.
					mWebview.getSettings().setJavaScriptEnabled(true);
					mWebview.setVerticalScrollBarEnabled(false);
					mWebview.getSettings().setUseWideViewPort(false);
				}
			}
			// If the layout has a close button, it calls removeFromParent(true), just as the
			// handled links do.
			if (mCloseId > 0)
			{
				View tmpView = view.findViewById(mCloseId);
				if (tmpView != null)
				{
					mClose = (Button) tmpView;
					mClose.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							removeFromParent(true);
						}
					});
				}
			}
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (!mHasError)
		{
			// This is the first load; if mUrl is set only after this point, reload() is needed to
			// show the page.
			if ((mWebview != null) && (mUrl != null) && !mUrl.isEmpty())
			{
				mWebview.loadUrl(mUrl);
			}
		}
	}

	/**
	 * Stops any load in progress and loads mUrl again; without a URL it only stops, and without a
	 * web view it does nothing.
	 */
	public void reload()
	{
		if (mWebview != null)
		{
			mWebview.stopLoading();
			if ((mUrl != null) && !mUrl.isEmpty())
			{
				mWebview.loadUrl(null);
				mWebview.loadUrl(mUrl);
			}
		}
	}

	/**
	 * No arguments are checked, because the page comes from setUrl rather than from fragment
	 * arguments.
	 */
	@Override
	protected void validateArguments() throws InvalidFragmentArgumentsException
	{}

	public String getUrl()
	{
		return mUrl;
	}

	public void setUrl(String url)
	{
		this.mUrl = url;
	}

	public HaxeObject getHxCallback()
	{
		return mHxCallback;
	}

	public void setHxCallback(HaxeObject hxCallback)
	{
		this.mHxCallback = hxCallback;
	}

}
