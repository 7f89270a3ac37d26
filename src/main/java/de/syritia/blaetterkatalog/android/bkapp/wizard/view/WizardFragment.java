/*
 * Builds a multi-step setup wizard as a fragment. A tab host and a view pager, joined through a
 * page adapter, show a welcome page followed by language, login and target-group pages, each of
 * which a settings flag can switch off. onCreate looks up the layout, toolbar, menu, tab host and
 * pager ids by name, so the layout must define them under those names or the lookups give 0.
 * onViewCreated adds the pages and wires the toolbar: the next button walks forward, and on the
 * last page it jumps back to the first and calls removeFromParent(true), while the navigation icon
 * calls it at once. onTabChanged keeps the pager on the chosen tab, hides the keyboard and
 * relabels the next button. If the base class flags an error, setup is skipped and
 * onActivityCreated calls removeFromParent(true).
 */
package de.syritia.blaetterkatalog.android.bkapp.wizard.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.app.exception.InvalidFragmentArgumentsException;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.login.controller.ILoginModule;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;
import de.syritia.blaetterkatalog.android.bkapp.wizard.model.AbstractWizardFragment;
import de.syritia.blaetterkatalog.android.bkapp.wizard.model.WizardTabPageAdapter;

public class WizardFragment extends AbstractWizardFragment implements TabHost.OnTabChangeListener {

    /**
     * onCreate resolves this layout name to viewId, and it resolves the other name constants below
     * the same way against mPackageName.
     */
    static final String VIEW_ID = "wizard_fragment_main";
    /**
     * Drawable id of the "close" image used as the toolbar navigation icon.
     */
    private int mImageCloseId;
    static final String MENU_TOOLBAR_MENU_ID = "wizard_fragment_menu";
    static final String MENU_TOOLBAR_MENU_BTN_NEXT_ID = "wizard_fragment_menu_next";
    /**
     * Stays 0 unless a Toolbar is found in onViewCreated; onTabChanged tests this before
     * relabelling the button.
     */
    private int mMenuToolbarMenuBtnNextId;
    private int viewId;
    private int menuToolbarMenuId;
    private static final String LOG_TAG = "WizardFragment";

    public static final String ARGUMENT_FRAGMENT_DATALIST = "argFragmentDataList";

    private int tabHostId;

    private int viewpagerId;

    private int viewToolbarId;

    private TabHost mTabHost;
    private ViewPager mViewPager;
    private WizardTabPageAdapter mWizardTabPageAdapter;

    static final String VIEW_TOOLBAR_ID = "wizard_fragment_toolbar";
    static final String VIEW_TABHOST_ID = "wizard_fragment_tabhost";
    static final String VIEW_VIEWPAGER_ID = "wizard_fragment_viewpager";

    /**
     * Shared AppModule instance that supplies the wizard, settings, localization and login modules
     * for the pages.
     */
    private final AppModule mAppModule = AppModule.getInstance();

    /**
     * The wizard takes no arguments, so nothing can fail validation here.
     */
    @Override
    protected void validateArguments() throws InvalidFragmentArgumentsException {
        // no arguments to check
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class has set mHasError, every id stays at its default of 0. onCreateView
        // then falls back to the default view, and onActivityCreated calls removeFromParent(true).
        if (!mHasError) {
            // get resource id of view
            Log.d(LOG_TAG, "Creating.");
            // getIdentifier returns 0 for a name it cannot find, and onCreateView tests viewId for
            // exactly that.
            viewId = getResources().getIdentifier(VIEW_ID, "layout", mPackageName);
            viewToolbarId = getResources().getIdentifier(VIEW_TOOLBAR_ID, "id", mPackageName);
            menuToolbarMenuId = getResources().getIdentifier(MENU_TOOLBAR_MENU_ID, "menu", mPackageName);
            tabHostId = getResources().getIdentifier(VIEW_TABHOST_ID, "id", mPackageName);
            viewpagerId = getResources().getIdentifier(VIEW_VIEWPAGER_ID, "id", mPackageName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = null;
        // A value of 0 means the layout name was not found, or onCreate skipped the lookup because
        // of an error.
        if (0 != viewId) {
            // get the rootview
            Log.d(LOG_TAG, "Creating view.");
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            result = inflater.inflate(viewId, container, false);
        } else {
            Log.w(LOG_TAG, "Could not find view by id. Creating default view.");
            result = super.onCreateView(inflater, container, savedInstanceState);
        }
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (!mHasError) {
            Log.d(LOG_TAG, "View created.");
            // The instanceof checks reject both a missing id and a view of another type; in either
            // case the field stays null.
            View myView = view.findViewById(tabHostId);
            if (myView instanceof TabHost) {
                mTabHost = (TabHost) view.findViewById(tabHostId);
                // setup() must run before tabs are added to a TabHost that is not hosted in a
                // TabActivity.
                mTabHost.setup();
            }

            myView = view.findViewById(viewpagerId);
            if (myView instanceof ViewPager) {
                mViewPager = (ViewPager) view.findViewById(viewpagerId);
            }

            // The adapter has to be built after both views are looked up. It receives this
            // fragment, which implements TabHost.OnTabChangeListener, as its last argument.
            mWizardTabPageAdapter =
                    new WizardTabPageAdapter(getActivity(), mTabHost, mViewPager, getChildFragmentManager(), this);

            // Tab order follows the order of the addTab calls: the welcome page first, then
            // display language, catalog language, login and target group, each only when enabled.
            mWizardTabPageAdapter.addTab(mAppModule.provideWizardModule().provideWizardWelcomeFragment());

            // Each feature flag defaults to "true" when the setting is absent. parseBoolean yields
            // false for anything other than a case-insensitive "true", so a value of "yes"
            // disables the page.
            ISettingsModule mySettingsModule = mAppModule.provideSettingsModule();
            // availables settings for the language support selection
            boolean enableLoginFeature = Boolean.parseBoolean(mySettingsModule.getSetting("feature.login", "true"));
            boolean enableDisplayLanguageFeature = Boolean.parseBoolean(mySettingsModule.getSetting("feature.language.gui.selection", "true"));
            boolean enableCatalogLanguageFeature = Boolean.parseBoolean(mySettingsModule.getSetting("feature.language.catalog.selection", "true"));
            boolean enableTargetGroupFeature = Boolean.parseBoolean(mySettingsModule.getSetting("feature.targetgroup.selection", "true"));

            ILocalizationModule myLocalizationModule = mAppModule.provideLocalizationModule();

            if (enableDisplayLanguageFeature)
                mWizardTabPageAdapter.addTab(myLocalizationModule.provideDisplayLanguageFragment(true));
            if (enableCatalogLanguageFeature)
                mWizardTabPageAdapter.addTab(myLocalizationModule.provideCatalogLanguageFragment(true));

            if (enableLoginFeature) {
                ILoginModule myLoginModule = mAppModule.provideLoginModule();
                mWizardTabPageAdapter.addTab(myLoginModule.provideLoginFragment(true));
            }

            if (enableTargetGroupFeature)
                mWizardTabPageAdapter.addTab(myLocalizationModule.provideTargetGroupFragment(true));

            Log.i(LOG_TAG, "Start tab-Handling");

            // Toolbar setup runs only when the layout holds a Toolbar under the resolved id.
            // Otherwise no icon or listeners are installed and mMenuToolbarMenuBtnNextId stays 0.
            View myToolbarView = view.findViewById(viewToolbarId);
            if (myToolbarView instanceof Toolbar) {
                // Toolbar starts here
                mToolbar = (Toolbar) myToolbarView;

                mMenuToolbarMenuBtnNextId = getResources().getIdentifier(
                        MENU_TOOLBAR_MENU_BTN_NEXT_ID, "id", mPackageName);

                mImageCloseId = getResources().getIdentifier("close", "drawable", mPackageName);

                Drawable myNavigationIcon = null;
                // API 21 added the theme-aware getDrawable(int, Theme); older versions have only
                // the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    myNavigationIcon = getResources().getDrawable(mImageCloseId, null);
                } else {
                    myNavigationIcon = getResources().getDrawable(mImageCloseId);
                }
                if (null != myNavigationIcon) {
                    myNavigationIcon.setVisible(false, true);
                    mToolbar.setNavigationIcon(myNavigationIcon);
                }

                // Inflating the menu adds the next item whose title onTabChanged later switches
                // between next and finish.
                mToolbar.inflateMenu(menuToolbarMenuId);
                mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        removeFromParent(true);
                    }
                });

                mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        boolean result = true;
                        // With 5 pages, pressing next on index 3 moves to index 4. On index 4, 4 +
                        // 1 equals the count of 5, so the pager jumps back to 0 and
                        // removeFromParent(true) is called.
                        if (item.getItemId() == mMenuToolbarMenuBtnNextId) {
                            // next item
                            if ((mViewPager.getCurrentItem() + 1) == mWizardTabPageAdapter.getCount()) {
                                // go to starttab and close fragment
                                mViewPager.setCurrentItem(0, true);
                                removeFromParent(true);
                            } else {
                                // move to next tab
                                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                            }
                        } else {
                            // Other items report false, so the click is not treated as consumed.
                            result = false;
                        }

                        return result;
                    }
                });
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Errors flagged by the base class are handled here, after onViewCreated has skipped all
        // setup.
        if (mHasError) {
            // remove wizard-fragment
            removeFromParent(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "Resuming wizard fragment.");
    }

    @Override
    public void onTabChanged(String tabId) {
        // The tab index is used directly as the pager position, so tabs and pages must be in the
        // same order.
        int position = mTabHost.getCurrentTab();
        mViewPager.setCurrentItem(position);
        // Any view in the window supplies a usable token for hiding the keyboard. A page whose
        // view has not been created yet is skipped.
        InputMethodManager myIMM = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(null != myIMM) {
            View myCurrentFragmentView = mWizardTabPageAdapter.getItem(position).getView();
            if(null != myCurrentFragmentView) {
                myIMM.hideSoftInputFromWindow(myCurrentFragmentView.getWindowToken(), 0);
            }
        }
        // make sure the right text is set
        if (null != mToolbar) {
            Menu myMenu = mToolbar.getMenu();
            // The > 0 check skips relabelling when the toolbar, and with it the next button id,
            // was never resolved.
            if((null != myMenu) && (mMenuToolbarMenuBtnNextId > 0)) {
                ILocalizationModule myLocalizationModule = mAppModule.provideLocalizationModule();
                // With 4 pages, index 3 gets the finish label and indices 0 to 2 get the next
                // label.
                if((mViewPager.getCurrentItem() + 1) == mWizardTabPageAdapter.getCount()) {
                    myMenu.findItem(mMenuToolbarMenuBtnNextId).setTitle(
                        myLocalizationModule.translate("wizard.menu.btn.finish"));
                } else {
                    myMenu.findItem(mMenuToolbarMenuBtnNextId).setTitle(
                        myLocalizationModule.translate("wizard.menu.btn.next"));
                }
            }
        }
    }
}
