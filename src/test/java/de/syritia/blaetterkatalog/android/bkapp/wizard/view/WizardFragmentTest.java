/*
 * Drives the wizard fragment inside a started MainActivity. The Next menu item steps the pager
 * through five pages in a fixed order and closes the wizard after the last one. A tab selects the
 * page with the same index, the toolbar's navigation icon removes the wizard, and preferences that
 * switch a feature off drop its page. showWizard must run after mActivity has been set by
 * TestApp.start, since it shows the fragment in that activity and looks the pager up there.
 */
package de.syritia.blaetterkatalog.android.bkapp.wizard.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TabHost;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.localization.view.CatalogLanguageFragment;
import de.syritia.blaetterkatalog.android.bkapp.localization.view.DisplayLanguageFragment;
import de.syritia.blaetterkatalog.android.bkapp.localization.view.TargetGroupFragment;
import de.syritia.blaetterkatalog.android.bkapp.login.view.LoginFragment;
import de.syritia.blaetterkatalog.customer.energetix.MainActivity;
import de.syritia.blaetterkatalog.customer.energetix.R;
import de.syritia.blaetterkatalog.customer.energetix.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.velritor.nme.GameActivity;

@RunWith(RobolectricTestRunner.class)
public class WizardFragmentTest {

    private MainActivity mActivity;
    private WizardFragment mWizard;


    /**
     * Fetches a wizard fragment from the wizard module and keeps it in mWizard for the later
     * isAdded checks, adds it to the activity's content, and returns the pager it inflated.
     */
    private ViewPager showWizard() {
        mWizard = AppModule.getInstance().provideWizardModule().provideWizardFragment();
        TestApp.show(mActivity, mWizard);
        return mActivity.findViewById(R.id.wizard_fragment_viewpager);
    }

    @Test
    public void nextWalksThroughAllPagesAndFinishCloses() {
        mActivity = TestApp.start();
        ViewPager pager = showWizard();
        Toolbar toolbar = mActivity.findViewById(R.id.wizard_fragment_toolbar);
        MenuItem next = toolbar.getMenu().findItem(R.id.wizard_fragment_menu_next);

        assertEquals(5, pager.getAdapter().getCount());
        Class<?>[] pages = {WizardWelcomeFragment.class, DisplayLanguageFragment.class, CatalogLanguageFragment.class, LoginFragment.class,
                TargetGroupFragment.class};
        for (int i = 0; i < pages.length; i++) {
            assertEquals(i, pager.getCurrentItem());
            assertEquals(pages[i], ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i).getClass());
            // The title must read Finish only on index 4, the fifth and last page, and Next on
            // indexes 0 to 3.
            assertEquals(i == pages.length - 1 ? "Finish" : "Next", next.getTitle().toString());
            toolbar.getMenu().performIdentifierAction(next.getItemId(), 0);
            // Running the queued UI work lets the page change and the title update before the next
            // round of the loop checks them.
            TestApp.idle();
        }

        assertFalse(mWizard.isAdded());
    }

    @Test
    public void aTabMovesThePagerAndCloseRemovesTheWizard() {
        mActivity = TestApp.start();
        ViewPager pager = showWizard();

        ((TabHost) mActivity.findViewById(R.id.wizard_fragment_tabhost)).setCurrentTab(3);
        assertEquals(3, pager.getCurrentItem());

        TestApp.clickNavigation((Toolbar) mActivity.findViewById(R.id.wizard_fragment_toolbar));
        assertFalse(mWizard.isAdded());
    }

    @Test
    public void aFeatureSetToFalseLeavesItsPageOut() {
        mActivity = TestApp.start();
        // Both preferences are set before the wizard is built, and the test expects the login and
        // catalog-language pages to be left out. Five pages minus two gives 3, and the
        // target-group page moves from index 4 to index 2.
        GameActivity.setUserPreference("feature.login", "false");
        GameActivity.setUserPreference("feature.language.catalog.selection", "false");

        ViewPager pager = showWizard();

        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(TargetGroupFragment.class, ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(2).getClass());
    }
}
