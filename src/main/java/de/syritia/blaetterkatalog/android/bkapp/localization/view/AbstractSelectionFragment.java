/*
 * Picks the layout in onCreate from the wizard flag in the fragment arguments, then resolves that
 * layout and the list view id by name. onCreateView inflates the layout, and onViewCreated wires
 * the toolbar (standalone only) and fills the list. The steps depend on Android calling onCreate,
 * onCreateView and onViewCreated in that order. mHasError is shared along that path: once set, the
 * later steps skip their work. Subclasses supply the names, the current name and the handling of a
 * pick through the three abstract methods.
 */
package de.syritia.blaetterkatalog.android.bkapp.localization.view;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.app.exception.InvalidFragmentArgumentsException;
import de.syritia.blaetterkatalog.android.bkapp.wizard.model.AbstractWizardFragment;

import java.util.List;

/**
 * Lets the user pick the current entry of a list (a target group, display language or catalog
 * language) by its name, either inside the wizard or standalone with its own toolbar. Layouts and
 * ids are looked up by name in mPackageName.
 */
public abstract class AbstractSelectionFragment extends AbstractWizardFragment {

    private static final String LOG_TAG = "AbstractSelectionFragment";

    /**
     * Resource names set once by the subclass constructor; the ids built from them are resolved in
     * onCreate.
     */
    private final String mViewStandaloneId;
    private final String mViewWizardId;
    private final String mViewToolbarIdName;
    private final String mViewListviewIdName;
    private final String mIsWizardArgument;

    protected final AppModule mAppModule;
    private boolean mIsWizardFragment;
    /**
     * Resolved resource ids; Resources.getIdentifier gives 0 for a name it can't find, and
     * mViewToolbarId stays 0 in wizard mode.
     */
    private int mViewId;
    private int mListviewId;
    private int mViewToolbarId;
    private int mImageCloseId;
    private ListView mListView;


    /**
     * The AppModule instance is fetched here, at construction, and later supplies the context for
     * the list adapter.
     */
    protected AbstractSelectionFragment(final String pViewStandaloneId, final String pViewWizardId, final String pViewToolbarId,
                                        final String pViewListviewId, final String pIsWizardArgument) {
        this.mAppModule = AppModule.getInstance();
        this.mViewStandaloneId = pViewStandaloneId;
        this.mViewWizardId = pViewWizardId;
        this.mViewToolbarIdName = pViewToolbarId;
        this.mViewListviewIdName = pViewListviewId;
        this.mIsWizardArgument = pIsWizardArgument;
    }

    /**
     * Returns the names in list order.
     */
    protected abstract List<String> createItemList();

    /**
     * Returns the name of the current entry, which gets the initial check mark.
     */
    protected abstract String getCurrentItemName();

    /**
     * Makes the entry with the name the current one. Returns false when nothing changed.
     */
    protected abstract boolean selectItemByName(String pName);

    /**
     * Accepts any argument bundle, so this class's own check never sets mHasError.
     */
    @Override
    protected void validateArguments() throws InvalidFragmentArgumentsException {
        // nothing to do here
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!mHasError) {
            // A missing flag reads as false, which picks the standalone layout.
            mIsWizardFragment = mFragmentSettings.getBoolean(this.mIsWizardArgument, false);
            if (mIsWizardFragment) {
                // The wizard layout needs no toolbar id, so mViewToolbarId stays 0 and
                // onViewCreated skips the toolbar.
                this.mViewId = getResources().getIdentifier(this.mViewWizardId, "layout", mPackageName);
            } else {
                this.mViewId = getResources().getIdentifier(this.mViewStandaloneId, "layout", mPackageName);
                this.mViewToolbarId = getResources().getIdentifier(this.mViewToolbarIdName, "id", mPackageName);
            }
            // Both layouts must use this same list view id name; otherwise the "No entries
            // found." branch runs.
            this.mListviewId = getResources().getIdentifier(this.mViewListviewIdName, "id", mPackageName);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View result = null;
        // mViewId is 0 when onCreate stopped on an error or found no layout of that name; the
        // fragment then has no view, and mHasError records why.
        if (this.mViewId != 0) {
            result = inflater.inflate(this.mViewId, container, false);
        } else {
            Log.e(AbstractSelectionFragment.LOG_TAG, "Could not find view by id.");
            this.mHasError = true;
        }
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!mHasError) {
            // Only a standalone fragment with a resolved toolbar id gets the close icon and title.
            if (!this.mIsWizardFragment && this.mViewToolbarId > 0) {
                View tmpView = view.findViewById(this.mViewToolbarId);
                if (tmpView instanceof Toolbar) {
                    this.mToolbar = (Toolbar) tmpView;
                    this.mImageCloseId = getResources().getIdentifier("close", "drawable", mPackageName);
                    Drawable myToolbarIcon;
                    // The two-argument getDrawable exists from API 21 on; passing a null theme
                    // there matches the one-argument form used before it.
                    if (Build.VERSION.SDK_INT < 21) {
                        myToolbarIcon = getResources().getDrawable(this.mImageCloseId);
                    } else {
                        myToolbarIcon = getResources().getDrawable(this.mImageCloseId, null);
                    }
                    if (myToolbarIcon != null) {
                        myToolbarIcon.setVisible(false, true);
                        mToolbar.setNavigationIcon(myToolbarIcon);
                    }
                    mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Fades the fragment out and tells the registered close listeners, as
                            // AbstractAppFragment.removeFromParent does.
                            removeFromParent(true);
                        }
                    });
                    // A null or empty title leaves the toolbar title as the layout set it.
                    if (this.mFragmentTitle != null && !this.mFragmentTitle.isEmpty()) {
                        mToolbar.setTitle(this.mFragmentTitle);
                    }
                }
            }
            // build backing data
            View tmpView = view.findViewById(this.mListviewId);
            if (tmpView instanceof ListView) {
                this.mListView = (ListView) tmpView;
                ArrayAdapter<String> myAdapter;
                // Uses the app's own checked row layout when it exists, else the platform
                // single-choice row; both put the name into android.R.id.text1.
                int myListItemId = getResources().getIdentifier("app_list_item_checked", "layout", mPackageName);
                if (myListItemId > 0) {
                    myAdapter = new ArrayAdapter<>(mAppModule.provideAppContext(),
                                                              myListItemId,
                                                              android.R.id.text1,
                                                              createItemList());
                } else {
                    myAdapter = new ArrayAdapter<>(mAppModule.provideAppContext(),
                                                              android.R.layout.simple_list_item_single_choice,
                                                              android.R.id.text1,
                                                              createItemList());
                }
                this.mListView.setAdapter(myAdapter);
                // set initial position
                int myInitialPosition =  myAdapter.getPosition(getCurrentItemName());
                this.mListView.setItemChecked(myInitialPosition, true);
                this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The checked row only moves when the localization module accepts the
                        // new entry.
                        if (selectItemByName((String) mListView.getItemAtPosition(position))) {
                            mListView.setItemChecked(position, true);
                        }
                    }
                });
            } else {
                // Reached when the layout has no view with the list id, or that view is not a
                // ListView; the fragment then shows no entries.
                Log.w(AbstractSelectionFragment.LOG_TAG, "No entries found.");
            }
        }
    }

    /**
     * False before onCreate has run or when onCreate found an error, because the flag is only read
     * on a clean create.
     */
    public boolean isWizardFragment() {
        return this.mIsWizardFragment;
    }
}
