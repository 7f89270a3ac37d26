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
import de.syritia.blaetterkatalog.android.bkapp.localization.model.TargetGroup;
import de.syritia.blaetterkatalog.android.bkapp.wizard.model.AbstractWizardFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick the current target group from a list, either inside the wizard or standalone
 * with its own toolbar. Layouts and ids are looked up by name in mPackageName.
 */
public class TargetGroupFragment extends AbstractWizardFragment {

    private static final String LOG_TAG = "TargetGroupFragment";
    private static final String VIEW_STANDALONE_ID = "localization_fragment_targetgroup";
    private static final String VIEW_WIZARD_ID = "wizard_fragment_targetgroup";
    static final String VIEW_TOOLBAR_ID = "localization_fragment_targetgroup_toolbar";
    static final String VIEW_LISTVIEW_ID = "localization_fragment_targetgroup_listview";

    private final AppModule mAppModule;
    private boolean mIsWizardFragment;
    private int mViewId;
    private int mListviewId;
    private int mViewToolbarId;
    private Toolbar mToolbar;
    private int mImageCloseId;
    private ListView mListView;


    public TargetGroupFragment() {
        this.mAppModule = AppModule.getInstance();
    }

    @Override
    protected void validateArguments() throws InvalidFragmentArgumentsException {
        // nothing to do here
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getIdentifier returns 0 for a missing name. A zero mViewId makes onCreateView log an
        // error and set mHasError.
        if (!mHasError) {
            mIsWizardFragment = mFragmentSettings.getBoolean("argLocTrgtGrpFragIsWizard", false);
            if (mIsWizardFragment) {
                // The wizard layout gets no toolbar lookup, so mViewToolbarId stays 0 and
                // onViewCreated skips the toolbar.
                this.mViewId = getResources().getIdentifier(TargetGroupFragment.VIEW_WIZARD_ID, "layout", mPackageName);
            } else {
                this.mViewId = getResources().getIdentifier(TargetGroupFragment.VIEW_STANDALONE_ID, "layout", mPackageName);
                this.mViewToolbarId = getResources().getIdentifier(TargetGroupFragment.VIEW_TOOLBAR_ID, "id", mPackageName);
            }
            // Both layouts must use this same list view id name; otherwise the "No target-groups
            // found." branch runs.
            this.mListviewId = getResources().getIdentifier(TargetGroupFragment.VIEW_LISTVIEW_ID, "id", mPackageName);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // A null result means the fragment has no view, so onViewCreated is not called for it.
        View result = null;
        if (this.mViewId != 0) {
            result = inflater.inflate(this.mViewId, container, false);
        } else {
            Log.e(TargetGroupFragment.LOG_TAG, "Could not find view by id.");
            this.mHasError = true;
        }
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!mHasError) {
            if (!this.mIsWizardFragment && this.mViewToolbarId > 0) {
                View tmpView = view.findViewById(this.mViewToolbarId);
                if (tmpView instanceof Toolbar) {
                    this.mToolbar = (Toolbar) tmpView;
                    this.mImageCloseId = getResources().getIdentifier("close", "drawable", mPackageName);
                    Drawable myToolbarIcon;
                    // The one-argument getDrawable is deprecated from API 21; the themed overload
                    // gets a null theme, so no theme attributes are resolved.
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
                            removeFromParent(true);
                        }
                    });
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
                // This layout is looked up in the host package. It must contain
                // android.R.id.text1, because the adapter binds the name there. The platform
                // single-choice row is used when it is missing.
                int myListItemId = getResources().getIdentifier("app_list_item_checked", "layout", mPackageName);
                if (myListItemId > 0) {
                    myAdapter = new ArrayAdapter<>(mAppModule.provideAppContext(),
                                                              myListItemId,
                                                              android.R.id.text1,
                                                              createTargetGroupList());
                } else {
                    myAdapter = new ArrayAdapter<>(mAppModule.provideAppContext(),
                                                              android.R.layout.simple_list_item_single_choice,
                                                              android.R.id.text1,
                                                              createTargetGroupList());
                }
                this.mListView.setAdapter(myAdapter);
                // set initial position
                int myInitialPosition =  myAdapter.getPosition(mAppModule.provideLocalizationModule().getCurrentTargetGroup().getName());
                this.mListView.setItemChecked(myInitialPosition, true);
                this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Rows hold names only. The group is looked up again by name and compared
                        // by identifier, so tapping the current group changes nothing.
                        String myTargetGroupName = (String) mListView.getItemAtPosition(position);
                        TargetGroup selected = mAppModule.provideLocalizationModule()
                                                         .findTargetGroupByName(myTargetGroupName);
                        TargetGroup current = mAppModule.provideLocalizationModule().getCurrentTargetGroup();
                        if (selected != null && current != null) {
                            if (!selected.getIdentifier().equals(current.getIdentifier())) {
                                boolean mResult = mAppModule.provideLocalizationModule().setCurrentTargetGroup(selected);
                                // The checked row only moves when the localization module accepts
                                // the new group.
                                if (mResult) {
                                    mListView.setItemChecked(position, true);
                                }
                            }
                        }
                    }
                });
            } else {
                Log.w(TargetGroupFragment.LOG_TAG, "No target-groups found.");
            }
        }
    }

    /**
     * Returns the names in provider order. A null or empty provider list gives an empty list and
     * so an empty ListView.
     */
    private List<String> createTargetGroupList() {
        List<String> myResult = new ArrayList<>();
        List<TargetGroup> myCurrentGroups = mAppModule.provideLocalizationModule().provideCurrentTargetGroups();
        if (myCurrentGroups != null && myCurrentGroups.size() > 0) {
            for (TargetGroup myTemp: myCurrentGroups) {
                myResult.add(myTemp.getName());
            }
        }
        return myResult;
    }

    public boolean isWizardFragment() {
        return this.mIsWizardFragment;
    }
}
