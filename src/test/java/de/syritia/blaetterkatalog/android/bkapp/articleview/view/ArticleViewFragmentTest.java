/*
 * Drives the article view fragment inside Robolectric activities, with a MockWebServer answering
 * the issue summary request. The first test holds the summary response on a latch to show that the
 * screen appears before the server answers. It then checks the pager built from the summary's
 * articles, a toolbar title that follows the page, survival across an activity recreate, and
 * closing by the navigation button. The other tests cover text zoom stepping through the toolbar
 * menu and the cases with no summary or no article url.
 */
package de.syritia.blaetterkatalog.android.bkapp.articleview.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.articleview.controller.IArticleViewModule;
import de.syritia.blaetterkatalog.android.bkapp.articleview.model.ArticleViewSlidePagerAdapter;
import de.syritia.blaetterkatalog.customer.energetix.MainActivity;
import de.syritia.blaetterkatalog.customer.energetix.R;
import de.syritia.blaetterkatalog.customer.energetix.TestApp;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ArticleViewFragmentTest {

    /**
     * As a rule the server starts fresh for each test, so request counts begin at zero.
     */
    @Rule
    public final MockWebServer mServer = new MockWebServer();
    private MainActivity mActivity;
    private IArticleViewModule mArticles;

    @Before
    public void start() throws Exception {
        mActivity = TestApp.start();
        mArticles = AppModule.getInstance().provideArticleViewModule();
    }


    /**
     * Reads the item from the article view toolbar of mActivity, so it only works in tests that
     * showed the screen on mActivity.
     */
    private MenuItem item(int pId) {
        return ((Toolbar) mActivity.findViewById(R.id.articleview_toolbar)).getMenu().findItem(pId);
    }

    /**
     * Article urls only serve as identities here; tests compare them with the url a webview last
     * loaded.
     */
    private String url(int pArticle) {
        return mServer.url("/articles/" + pArticle + ".html").toString();
    }

    /**
     * Goes through the adapter's slide fragment at the current position to read the text zoom of
     * the page actually shown.
     */
    private int currentZoom(ViewPager pPager) {
        ArticleViewSlidePagerAdapter adapter = (ArticleViewSlidePagerAdapter) pPager.getAdapter();
        return adapter.getSlideFragmentAtPosition(pPager.getCurrentItem()).getWebview().getSettings().getTextZoom();
    }

    /**
     * Static and taking the activity, so it can be called again on the new instance after
     * recreate.
     */
    private static ViewPager pager(MainActivity pActivity) {
        return pActivity.findViewById(R.id.articleview_viewpager);
    }

    @Test
    public void aSummaryGivesAPagerOfItsArticlesStandingOnTheChosenOne() throws Exception {
        // Three articles, and the screen is opened on id 2, which sits at pager index 1.
        final String summary = "<issue><article id=\"1\" title=\"Vitality\" url=\"" + url(1) + "\"/>"
                + "<article id=\"2\" title=\"Energy\" url=\"" + url(2) + "\"/><article id=\"3\" title=\"Balance\" url=\"" + url(3) + "\"/></issue>";
        // Every request blocks for up to 5 seconds until the latch opens; answered records whether
        // any reply went out.
        final CountDownLatch answer = new CountDownLatch(1);
        final AtomicBoolean answered = new AtomicBoolean();
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest pRequest) throws InterruptedException {
                answer.await(5, TimeUnit.SECONDS);
                answered.set(true);
                return new MockResponse().setBody(summary);
            }
        });
        // A separate activity controller is built so the test can later call recreate on it.
        final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // Arguments are the article url, its id 2 and the summary url.
        ArticleViewFragment screen = mArticles.provideArticleViewFragment(url(2), 2, mServer.url("/summary.xml").toString());

        TestApp.show(app.get(), screen);
        // Passing shows that showing the fragment did not wait for the summary download.
        assertFalse("the screen waited for the server", answered.get());
        answer.countDown();
        // The adapter appears only once the released summary has been handled.
        TestApp.await(() -> pager(app.get()).getAdapter() != null);
        ViewPager pager = pager(app.get());
        Toolbar toolbar = app.get().findViewById(R.id.articleview_toolbar);

        assertEquals(3, pager.getAdapter().getCount());
        // Index 1 holds article 2, the chosen one, and the title is the article's title prefixed
        // with "Article: ".
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Article: Energy", toolbar.getTitle().toString());
        assertEquals(url(2), shadowOf(((ArticleViewSlidePagerAdapter) pager.getAdapter()).getSlideFragmentAtPosition(1).getWebview()).getLastLoadedUrl());
        // Moving to index 2 retitles the toolbar with the third article's title.
        pager.setCurrentItem(2);
        assertEquals("Article: Balance", toolbar.getTitle().toString());

        // made anew by the system, e.g. on a rotation
        app.recreate();
        // The latch is already open, so any summary request made after recreate is answered at
        // once; the new activity's pager again holds all three pages.
        TestApp.await(() -> pager(app.get()) != null && pager(app.get()).getAdapter() != null);
        assertEquals(3, pager(app.get()).getAdapter().getCount());

        // The recreated activity holds a new fragment instance, found by its tag "articleview".
        screen = (ArticleViewFragment) app.get().getSupportFragmentManager().findFragmentByTag("articleview");
        TestApp.clickNavigation((Toolbar) app.get().findViewById(R.id.articleview_toolbar));
        assertFalse(screen.isAdded());
    }

    /**
     * Zoom trace from 100: five increases give 120, 140, 160, 180, 200 and then disable increase;
     * ten decreases go from 180 down to 0, where decrease is disabled and increase enabled again.
     * This test opens the screen with id -1 and a null summary.
     */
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
        // With a null summary only the given article forms a pager of one page.
        TestApp.show(mActivity, mArticles.provideArticleViewFragment(url(1), 1, null));
        ViewPager pager = mActivity.findViewById(R.id.articleview_viewpager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(url(1), shadowOf(((ArticleViewSlidePagerAdapter) pager.getAdapter()).getSlideFragmentAtPosition(0).getWebview()).getLastLoadedUrl());

        // With a null article url the fragment builds no view and never requests the summary url.
        ArticleViewFragment empty = mArticles.provideArticleViewFragment(null, 1, mServer.url("/summary.xml").toString());
        TestApp.show(mActivity, empty);
        assertNull(empty.getView());
        assertEquals(0, mServer.getRequestCount());
    }
}
