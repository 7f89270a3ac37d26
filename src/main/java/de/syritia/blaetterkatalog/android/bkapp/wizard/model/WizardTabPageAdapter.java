package de.syritia.blaetterkatalog.android.bkapp.wizard.model;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the wizard's tabs and pages in step: each added page gets a tab titled with the page's
 * title; selecting a tab reaches the listener given (which moves the pager), and a page swiped to
 * selects its tab.
 */
public class WizardTabPageAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, TabHost.TabContentFactory {

    private final Activity mActivity;
    private final TabHost mTabHost;
    private final List<AbstractWizardFragment> mPages = new ArrayList<AbstractWizardFragment>();

    public WizardTabPageAdapter(Activity pActivity, TabHost pTabHost, ViewPager pViewPager, FragmentManager pFragmentManager,
                                TabHost.OnTabChangeListener pOnTabChangeListener) {
        super(pFragmentManager);
        mActivity = pActivity;
        mTabHost = pTabHost;
        mTabHost.setOnTabChangedListener(pOnTabChangeListener);
        pViewPager.setAdapter(this);
        pViewPager.addOnPageChangeListener(this);
    }

    public void addTab(AbstractWizardFragment pPage) {
        mPages.add(pPage);
        notifyDataSetChanged();
        mTabHost.addTab(mTabHost.newTabSpec("wizardTab" + mPages.size()).setIndicator(pPage.getFragmentTitle()).setContent(this));
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public Fragment getItem(int pPosition) {
        return mPages.get(pPosition);
    }

    @Override
    public View createTabContent(String pTag) {
        // The pages live in the pager; the tabs only need an empty content.
        View myView = new View(mActivity);
        myView.setMinimumWidth(0);
        myView.setMinimumHeight(0);
        return myView;
    }

    @Override
    public void onPageSelected(int pPosition) {
        mTabHost.setCurrentTab(pPosition);
    }

    @Override
    public void onPageScrolled(int pPosition, float pPositionOffset, int pPositionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int pState) {
    }
}
