/*
 * Displays the articles of an issue as pages of a ViewPager, each page with a WebView, under a
 * toolbar that closes the view and changes the text size. onCreate takes the article URL, article
 * id and summary URL from the setters or from saved state. It looks up layout, menu, drawable and
 * view ids by name. If both an id and a summary URL exist, it starts a background download of the
 * issue. onCreateView inflates the layout, wires the toolbar, and fills the pager from the
 * downloaded issue or from the initial article alone. The shared mCurrentZoomStep is changed by
 * the menu handlers and applied to the visible page's WebView on every zoom click and page change.
 */
package de.syritia.blaetterkatalog.android.bkapp.articleview.view;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.app.exception.InvalidFragmentArgumentsException;
import de.syritia.blaetterkatalog.android.bkapp.app.view.AbstractAppFragment;
import de.syritia.blaetterkatalog.android.bkapp.articleview.model.Article;
import de.syritia.blaetterkatalog.android.bkapp.articleview.model.ArticleViewSlidePagerAdapter;
import de.syritia.blaetterkatalog.android.bkapp.articleview.model.DownloadXmlTask;
import de.syritia.blaetterkatalog.android.bkapp.articleview.model.Issue;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the articles of an issue in a swipeable pager with a toolbar for closing the view and for
 * changing text zoom. The initial URLs and id must be set through the setters before onCreate,
 * because they are read there; the saved instance state keeps them for a recreated fragment.
 */
public class ArticleViewFragment extends AbstractAppFragment
{

    /**
     * LOG_TAG for LOGCAT
     */
    private static final String LOG_TAG = ArticleViewFragment.class.getSimpleName();

    /**
     * Bundle key for mCurrentZoomStep; onCreate restores the other three values only when this key
     * is present.
     */
    private static final String ARG_ZOOMSTEP = "arg_articleviewfragment_zoomstep";

    /**
     * Bundle key for mInitialArticleUrl, written in onSaveInstanceState and read in onCreate.
     */
    private static final String ARG_ARTICLEURL = "arg_articleviewfragment_articleurl";

    /**
     * Bundle key for mInitialArticleId; a missing entry reads back as -1.
     */
    private static final String ARG_ARTICLEID = "arg_articleviewfragment_articleid";

    /**
     * Bundle key for mInitialSummaryUrl, used to restart the issue download after recreation.
     */
    private static final String ARG_SUMMARYURL = "arg_articleviewfragment_summaryurl";

    /**
     * Lower bound, in percent, for the WebView text zoom on API 14 and later.
     */
    private static final int ZOOM_MIN = 0;

    /**
     * Upper bound, in percent, for the text zoom; reaching it disables the increase item.
     */
    private static final int ZOOM_MAX = 200;

    /**
     * Percent added or removed per zoom step around the base of 100, so step 0 is 100 percent.
     */
    private static final int ZOOM_STEP = 20;

    /**
     * Resource ids resolved by name in onCreate; 0 means the name was not found, which is why the
     * code tests for values above 0.
     */
    private int mViewId;

    private int mViewToolbarId;

    private int mToolbarMenuId;

    private int mToolbarMenuIncreaseId;

    private int mToolbarMenuDecreaseId;

    private int mImageCloseId;

    private int mViewPagerId;

    /**
     * Set only if the view found by mViewToolbarId is a Toolbar.
     */
    private Toolbar mToolbar;

    private ViewPager mViewPager;

    private String mInitialArticleUrl;

    private String mInitialSummaryUrl;

    /**
     * -1 means no article id; only a positive id starts the issue download and selects a page.
     */
    private long mInitialArticleId = -1;

    /**
     * Filled by the download task; while it is null, onCreateView uses the single-article fallback
     * instead.
     */
    private Issue mIssue = null;

    /**
     * True while the summary is downloading; onCreateView then builds no pager adapter.
     */
    private boolean mIssueLoading = false;

    /**
     * Taken from AppModule in the constructor; updateTitle uses it for the title pattern.
     */
    final ILocalizationModule mLocalizationModule;

    /**
     * Rebuilt on every onCreateView; it is null while the issue is loading, and the zoom and title
     * code then do nothing.
     */
    private ArticleViewSlidePagerAdapter mSlideAdapter = null;

    /**
     * Signed step count around 100 percent; it survives recreation through the saved state.
     */
    private int mCurrentZoomStep = 0;

    public ArticleViewFragment()
    {
        super();

        mLocalizationModule = AppModule.getInstance().provideLocalizationModule();
    }

    /**
     * No fragment arguments are checked, because the inputs come through the setters and the saved
     * state.
     */
    @Override
    protected void validateArguments() throws InvalidFragmentArgumentsException
    {
    }

    /**
     * Sets the text size on one WebView from mCurrentZoomStep and does nothing for null. Below API
     * 14 the step picks one of five TextSize values. From API 14 on it sets a clamped percentage.
     */
    @SuppressWarnings("deprecation")
    public void applyTextSizeOnWebview(final WebView pWebView)
    {
        if (pWebView != null)
        {
            final WebSettings myWebSettings = pWebView.getSettings();

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                // Steps outside -2..2 fall into the outer branches, so every step maps to one of
                // the five sizes.
                if (mCurrentZoomStep <= -2)
                {
                    myWebSettings.setTextSize(WebSettings.TextSize.SMALLEST);
                }
                else if (mCurrentZoomStep == -1)
                {
                    myWebSettings.setTextSize(WebSettings.TextSize.SMALLER);
                }
                else if (mCurrentZoomStep == 0)
                {
                    myWebSettings.setTextSize(WebSettings.TextSize.NORMAL);
                }
                else if (mCurrentZoomStep == 1)
                {
                    myWebSettings.setTextSize(WebSettings.TextSize.LARGER);
                }
                else if (mCurrentZoomStep >= 2)
                {
                    myWebSettings.setTextSize(WebSettings.TextSize.LARGEST);
                }
            }
            else
            {
                // Example: step 3 gives 3*20+100 = 160 percent, step 6 gives 220 and is clamped to
                // 200, step -6 gives -20 and is clamped to 0.
                final int myZoom = Math.min(ZOOM_MAX, Math.max(ZOOM_MIN, (mCurrentZoomStep * ZOOM_STEP) + 100));

                myWebSettings.setTextZoom(myZoom);
            }
        }
    }

    /**
     * Raises the zoom step and enables the decrease item again. It disables the increase item at
     * the top limit and applies the new size to the current page only; other pages get it when
     * selected.
     */
    public void onIncreaseClick(final View pView)
    {
        if (mToolbar != null && mToolbar.getMenu() != null && mToolbarMenuDecreaseId > 0)
        {
            mToolbar.getMenu().findItem(mToolbarMenuDecreaseId)
                    .setEnabled(true);
        }

        mCurrentZoomStep++;

        // Below API 14 the step is capped at 2, the largest TextSize.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
                    && mCurrentZoomStep >= 2)
        {
            mCurrentZoomStep = 2;

            mToolbar.getMenu().findItem(mToolbarMenuIncreaseId)
                    .setEnabled(false);
        }
        else
        {
            // Only the lower bound is applied here; step 5 gives 200 and disables the increase
            // item, so the step cannot normally pass 5.
            final int myZoom = Math.max(ZOOM_MIN, (mCurrentZoomStep * ZOOM_STEP) + 100);

            if (myZoom >= ZOOM_MAX)
            {
                mToolbar.getMenu().findItem(mToolbarMenuIncreaseId)
                        .setEnabled(false);
            }
        }

        // Neighbouring pages kept alive off screen keep their old size until onPageSelected
        // applies the step to them.
        if (mViewPager != null && mSlideAdapter != null)
        {
            final ArticleViewSlideFragment mySlideFragment = mSlideAdapter.getSlideFragmentAtPosition(mViewPager.getCurrentItem());
            if (mySlideFragment != null)
            {
                applyTextSizeOnWebview(mySlideFragment.getWebview());
            }
        }
    }

    /**
     * Mirror of onIncreaseClick: lowers the step, enables the increase item again and disables the
     * decrease item at the bottom limit.
     */
    public void onDecreaseClick(final View pView)
    {
        if (mToolbar != null && mToolbar.getMenu() != null && mToolbarMenuIncreaseId > 0)
        {
            mToolbar.getMenu().findItem(mToolbarMenuIncreaseId)
                    .setEnabled(true);
        }

        mCurrentZoomStep--;

        // Below API 14 the step is floored at -2, the smallest TextSize.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
                    && mCurrentZoomStep <= -2)
        {
            mCurrentZoomStep = -2;

            mToolbar.getMenu().findItem(mToolbarMenuDecreaseId)
                    .setEnabled(false);
        }
        else
        {
            // Step -5 gives 0 percent, the minimum, so the decrease item is disabled there.
            final int myZoom = Math.max(ZOOM_MIN, (mCurrentZoomStep * ZOOM_STEP) + 100);

            if (myZoom <= ZOOM_MIN)
            {
                mToolbar.getMenu().findItem(mToolbarMenuDecreaseId)
                        .setEnabled(false);
            }
        }

        if (mViewPager != null && mSlideAdapter != null)
        {
            final ArticleViewSlideFragment mySlideFragment = mSlideAdapter.getSlideFragmentAtPosition(mViewPager.getCurrentItem());
            if (mySlideFragment != null)
            {
                applyTextSizeOnWebview(mySlideFragment.getWebview());
            }
        }
    }

    /**
     * Restores the saved state, then resolves resource ids and starts the issue download. The
     * download runs only for a positive article id with a summary URL present. With no article
     * URL, mHasError is set so that onCreateView returns no view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Restore the zoom step and the setter-provided inputs from the saved instance state
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_ZOOMSTEP))
        {
            mCurrentZoomStep = savedInstanceState.getInt(ARG_ZOOMSTEP);
            mInitialArticleUrl = savedInstanceState.getString(ARG_ARTICLEURL);
            mInitialArticleId = savedInstanceState.getLong(ARG_ARTICLEID, -1);
            mInitialSummaryUrl = savedInstanceState.getString(ARG_SUMMARYURL);
        }
        else
        {
            // A fresh fragment always starts at step 0, which is 100 percent.
            mCurrentZoomStep = 0;
        }

        if (!mHasError)
        {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                // Enable hardware acceleration for the window
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }

            // getIdentifier resolves the names against mPackageName at runtime and returns 0 when
            // a name is missing.
            mViewId = getResources().getIdentifier("articleview_fragment", "layout", mPackageName);
            mViewToolbarId = getResources().getIdentifier("articleview_toolbar", "id", mPackageName);
            mToolbarMenuId = getResources().getIdentifier("articleview_menu", "menu", mPackageName);
            mToolbarMenuIncreaseId = getResources().getIdentifier("articleview_menu_increase", "id", mPackageName);
            mToolbarMenuDecreaseId = getResources().getIdentifier("articleview_menu_decrease", "id", mPackageName);
            mImageCloseId = getResources().getIdentifier("close", "drawable", mPackageName);
            mViewPagerId = getResources().getIdentifier("articleview_viewpager", "id", mPackageName);

            // The article URL must be set through its setter before onCreate runs (a recreated
            // fragment takes it from the saved state); without it the fragment flags an error and
            // creates no view.
            if (mInitialArticleUrl == null)
            {
                Log.e(LOG_TAG, "There's no initial article-url specified. Aborting.");

                mHasError = true;
            }
            else if (mInitialArticleId > 0 && mInitialSummaryUrl != null)
            {
                // Loads in the background, so the UI thread does not wait for the network. When
                // the task is done, a standing view is built anew: with the issue's articles, or
                // with the initial article alone if the download failed.
                mIssueLoading = true;
                // The anonymous subclass overrides only the result step and passes the summary URL
                // as the task's input.
                new DownloadXmlTask()
                {
                    @Override
                    protected void onPostExecute(final Issue pIssue)
                    {
                        // Storing the result and clearing the flag lets the next onCreateView
                        // choose between the issue and the single-article fallback.
                        mIssue = pIssue;
                        mIssueLoading = false;

                        // If the view does not exist yet, nothing is rebuilt here; the next
                        // onCreateView reads mIssue directly.
                        if (isAdded() && getView() != null && mViewPager != null)
                        {
                            // The empty pager's saved page would override the article chosen in
                            // onCreateView.
                            mViewPager.setSaveEnabled(false);
                            // Detaching and reattaching makes the fragment run onCreateView again
                            // with the loaded issue. commitAllowingStateLoss lets the commit go
                            // through even after the state has been saved.
                            getFragmentManager().beginTransaction().detach(ArticleViewFragment.this).attach(ArticleViewFragment.this).commitAllowingStateLoss();
                        }
                    }
                }.execute(mInitialSummaryUrl);
            }
        }
    }

    /**
     * Builds the view from the resolved ids. It returns null and sets mHasError when the layout id
     * is missing, an earlier error is set or inflation yields nothing. Each call replaces
     * mToolbar, mViewPager and mSlideAdapter.
     */
    @Override
    @Nullable
    public View onCreateView(final LayoutInflater pInflater, final ViewGroup pContainer, final Bundle pSavedInstanceState)
    {
        View myRootView = null;

        if (mViewId > 0 && !mHasError)
        {
            myRootView = pInflater.inflate(mViewId, pContainer, false);

            if (mViewToolbarId > 0)
            {
                final View tmpView = myRootView.findViewById(mViewToolbarId);

                if (tmpView instanceof Toolbar)
                {
                    mToolbar = (Toolbar) tmpView;
                }

                // Chooses a getDrawable overload by API level; from API 21 on, the overload with a
                // theme argument is used, here with a null theme.
                Drawable toolbarIcon;
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
                {
                    toolbarIcon = getResources().getDrawable(mImageCloseId);
                }
                else
                {
                    toolbarIcon = getResources().getDrawable(mImageCloseId, null);
                }

                if (toolbarIcon != null)
                {
                    // Hide the icon
                    toolbarIcon.setVisible(false, true);
                    mToolbar.setNavigationIcon(toolbarIcon);
                }

                // The menu must be inflated before the increase and decrease items can be found by
                // id in the click handlers.
                mToolbar.inflateMenu(mToolbarMenuId);

                mToolbar.setNavigationOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ArticleViewFragment.this.removeFromParent();
                    }
                });

                mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem pMenuItem)
                    {
                        // Returns false for items other than the two zoom items, marking them as
                        // not handled here.
                        boolean myReturn = true;

                        if (pMenuItem.getItemId() == mToolbarMenuIncreaseId)
                        {
                            ArticleViewFragment.this.onIncreaseClick(getView());
                        }
                        else if (pMenuItem.getItemId() == mToolbarMenuDecreaseId)
                        {
                            ArticleViewFragment.this.onDecreaseClick(getView());
                        }
                        else
                        {
                            myReturn = false;
                        }

                        return myReturn;
                    }
                });
            }

            if (mViewPagerId > 0)
            {
                mViewPager = (ViewPager) myRootView.findViewById(mViewPagerId);

                // Cleared first, so no adapter from an earlier view is reused when neither source
                // is available.
                mSlideAdapter = null;

                if (mIssue != null && mIssue.getArticles() != null)
                {
                    mSlideAdapter = new ArticleViewSlidePagerAdapter(getChildFragmentManager(), mIssue.getArticles());
                }
                else if (mInitialArticleUrl != null && !mIssueLoading)
                {
                    // Fallback when no issue is available or loading: a single-item list holding
                    // only the initial article.
                    List<Article> myArticleList = new ArrayList<Article>(1);
                    Article myArticle = new Article();

                    myArticle.setUrl(mInitialArticleUrl);

                    myArticleList.add(myArticle);

                    mSlideAdapter = new ArticleViewSlidePagerAdapter(getChildFragmentManager(), myArticleList);
                }

                if (mSlideAdapter != null && mViewPager != null)
                {
                    // Keeps up to three pages on each side of the current one alive, so their
                    // slide fragments and WebViews stay in memory.
                    mViewPager.setOffscreenPageLimit(3);

                    mViewPager.setAdapter(mSlideAdapter);

                    // Makes the listener below the only one on this pager.
                    mViewPager.clearOnPageChangeListeners();

                    mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
                    {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                        {
                        }

                        @Override
                        public void onPageSelected(int position)
                        {
                            // The title and text size follow each newly selected page.
                            updateTitle();

                            if (mSlideAdapter != null)
                            {
                                final ArticleViewSlideFragment mySlideFragment = mSlideAdapter.getSlideFragmentAtPosition(position);
                                if (mySlideFragment != null)
                                {
                                    applyTextSizeOnWebview(mySlideFragment.getWebview());
                                }
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state)
                        {
                        }
                    });

                    // Without a positive id, the pager stays on its first or restored page and no
                    // zoom is applied here.
                    if (mInitialArticleId > 0)
                    {
                        // Moves to the position the adapter reports for the initial article id.
                        mViewPager.setCurrentItem(mSlideAdapter.getItemPosition(mInitialArticleId));

                        // The fragment can be null if the pager has not created that page yet; the
                        // size is then not applied in this call.
                        final ArticleViewSlideFragment mySlideFragment = mSlideAdapter.getSlideFragmentAtPosition(mViewPager.getCurrentItem());
                        if (mySlideFragment != null)
                        {
                            applyTextSizeOnWebview(mySlideFragment.getWebview());
                        }
                    }

                    updateTitle();
                }
            }
        }

        if (myRootView == null)
        {
            Log.e(LOG_TAG, "Error creating view.");

            mHasError = true;
        }

        return myRootView;
    }

    /**
     * Puts the current page title into the localized "articleview.subtitle" pattern. It needs the
     * toolbar, pager and adapter, so during loading the title is left unchanged.
     */
    private void updateTitle()
    {
        if (mToolbar != null && mViewPager != null && mSlideAdapter != null)
        {
            mToolbar.setTitle(String.format(mLocalizationModule.translate("articleview.subtitle", "%s"),
                    mSlideAdapter.getPageTitle(mViewPager.getCurrentItem())));
        }
    }

    @Override
    public void onViewCreated(View pView, @Nullable Bundle pSavedInstanceState)
    {
        super.onViewCreated(pView, pSavedInstanceState);
    }

    /**
     * Runs before super so that all four values are in the bundle the framework stores.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saved so that onCreate can restore the zoom step and the inputs after recreation.
        outState.putInt(ARG_ZOOMSTEP, mCurrentZoomStep);
        outState.putString(ARG_ARTICLEURL, mInitialArticleUrl);
        outState.putLong(ARG_ARTICLEID, mInitialArticleId);
        outState.putString(ARG_SUMMARYURL, mInitialSummaryUrl);

        super.onSaveInstanceState(outState);
    }

    /**
     * Returns the title of the current page, or "-1" when no adapter or pager exists, for example
     * while the issue loads or after a view error.
     */
    public String getPageString()
    {
        String pageString = "-1";

        if (mSlideAdapter != null && mViewPager != null)
        {
            pageString = mSlideAdapter.getPageTitle(mViewPager.getCurrentItem()).toString();
        }

        return pageString;
    }

    /**
     * Read in onCreate and again in onCreateView as the fallback page, so it must be set before
     * the fragment is created.
     */
    public void setInitialArticleUrl(final String pInitialArticleUrl)
    {
        mInitialArticleUrl = pInitialArticleUrl;
    }

    /**
     * Must be positive for the issue to load and for the matching page to be selected.
     */
    public void setInitialArticleId(final long pInitialArticleId)
    {
        mInitialArticleId = pInitialArticleId;
    }

    /**
     * The issue download starts only if this is set together with a positive article id.
     */
    public void setInitialSummaryUrl(final String pInitialSummaryUrl)
    {
        mInitialSummaryUrl = pInitialSummaryUrl;
    }
}
