package de.syritia.blaetterkatalog.android.bkapp.articleview.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.articleview.controller.IArticleViewModule;
import de.syritia.blaetterkatalog.android.bkapp.articleview.model.ArticleViewSlidePagerAdapter;
import de.syritia.blaetterkatalog.customer.energetix.MainActivity;
import de.syritia.blaetterkatalog.customer.energetix.R;
import de.syritia.blaetterkatalog.customer.energetix.TestApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArticleViewFragmentTest {

    @Rule
    public final MockWebServer mServer = new MockWebServer();
    private MainActivity mActivity;
    private IArticleViewModule mArticles;

    @Before
    public void start() throws Exception {
        mActivity = TestApp.start();
        mArticles = AppModule.getInstance().provideArticleViewModule();
    }


    private MenuItem item(int pId) {
        return ((Toolbar) mActivity.findViewById(R.id.articleview_toolbar)).getMenu().findItem(pId);
    }

    private String url(int pArticle) {
        return mServer.url("/articles/" + pArticle + ".html").toString();
    }

    private int currentZoom(ViewPager pPager) {
        ArticleViewSlidePagerAdapter adapter = (ArticleViewSlidePagerAdapter) pPager.getAdapter();
        return adapter.getSlideFragmentAtPosition(pPager.getCurrentItem()).getWebview().getSettings().getTextZoom();
    }

    @Test
    public void aSummaryGivesAPagerOfItsArticlesStandingOnTheChosenOne() throws Exception {
        mServer.enqueue(new MockResponse().setBody("<issue><article id=\"1\" title=\"Vitality\" url=\"" + url(1) + "\"/>"
                + "<article id=\"2\" title=\"Energy\" url=\"" + url(2) + "\"/><article id=\"3\" title=\"Balance\" url=\"" + url(3) + "\"/></issue>"));
        ArticleViewFragment screen = mArticles.provideArticleViewFragment(url(2), 2, mServer.url("/summary.xml").toString());
        TestApp.show(mActivity, screen);
        ViewPager pager = mActivity.findViewById(R.id.articleview_viewpager);
        Toolbar toolbar = mActivity.findViewById(R.id.articleview_toolbar);

        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Article: Energy", toolbar.getTitle().toString());
        assertEquals(url(2), shadowOf(((ArticleViewSlidePagerAdapter) pager.getAdapter()).getSlideFragmentAtPosition(1).getWebview()).getLastLoadedUrl());
        pager.setCurrentItem(2);
        assertEquals("Article: Balance", toolbar.getTitle().toString());

        TestApp.clickNavigation(toolbar);
        assertFalse(screen.isAdded());
    }

    @Test
    public void zoomGoesByStepsOf20Between0And200() {
        TestApp.show(mActivity, mArticles.provideArticleViewFragment(url(1), -1, null));
        ViewPager pager = mActivity.findViewById(R.id.articleview_viewpager);
        Toolbar toolbar = mActivity.findViewById(R.id.articleview_toolbar);

        for (int step = 1; step <= 5; step++) {
            assertTrue(item(R.id.articleview_menu_increase).isEnabled());
            toolbar.getMenu().performIdentifierAction(R.id.articleview_menu_increase, 0);
            assertEquals(100 + 20 * step, currentZoom(pager));
        }
        assertFalse(item(R.id.articleview_menu_increase).isEnabled());
        for (int step = 1; step <= 10; step++) {
            assertTrue(item(R.id.articleview_menu_decrease).isEnabled());
            toolbar.getMenu().performIdentifierAction(R.id.articleview_menu_decrease, 0);
            assertEquals(200 - 20 * step, currentZoom(pager));
        }
        assertFalse(item(R.id.articleview_menu_decrease).isEnabled());
        assertTrue(item(R.id.articleview_menu_increase).isEnabled());
    }

    @Test
    public void withoutSummaryTheOneArticleShowsAndWithoutUrlNothing() {
        TestApp.show(mActivity, mArticles.provideArticleViewFragment(url(1), 1, null));
        ViewPager pager = mActivity.findViewById(R.id.articleview_viewpager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(url(1), shadowOf(((ArticleViewSlidePagerAdapter) pager.getAdapter()).getSlideFragmentAtPosition(0).getWebview()).getLastLoadedUrl());

        ArticleViewFragment empty = mArticles.provideArticleViewFragment(null, 1, mServer.url("/summary.xml").toString());
        TestApp.show(mActivity, empty);
        assertNull(empty.getView());
        assertEquals(0, mServer.getRequestCount());
    }
}
