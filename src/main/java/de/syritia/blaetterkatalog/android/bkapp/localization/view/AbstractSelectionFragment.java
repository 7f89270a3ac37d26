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
 * Lets the user pick one entry of a list by its name, either inside the wizard or standalone with
 * its own toolbar, like TargetGroupFragment. The layouts are "localization_fragment_&lt;name&gt;"
 * (with the ids "..._toolbar" and "..._listview") and "wizard_fragment_&lt;name&gt;".
 */
public abstract class AbstractSelectionFragment extends AbstractWizardFragment {

    private static final String LOG_TAG = "AbstractSelectionFragment";

    protected final AppModule mAppModule;
    private final String mViewName;
    private final String mIsWizardArgument;
    private boolean mIsWizardFragment;
    private int mViewId;
    private int mListviewId;
    private int mViewToolbarId;
    private int mImageCloseId;
    private ListView mListView;


    protected AbstractSelectionFragment(String pViewName, String pIsWizardArgument) {
        this.mAppModule = AppModule.getInstance();
        this.mViewName = pViewName;
        this.mIsWizardArgument = pIsWizardArgument;
    }

    /** The names of the entries, in list order. */
    protected abstract List<String> createItemList();

    /** The name of the current entry. */
    protected abstract String getCurrentItemName();

    /** Makes the named entry the current one; false if it is refused or already current. */
    protected abstract boolean selectItemByName(String pName);

    @Override
    protected void validateArguments() throws InvalidFragmentArgumentsException {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!mHasError) {
            mIsWizardFragment = mFragmentSettings.getBoolean(this.mIsWizardArgument, false);
            if (mIsWizardFragment) {
                this.mViewId = getResources().getIdentifier("wizard_fragment_" + this.mViewName, "layout", mPackageName);
            } else {
                this.mViewId = getResources().getIdentifier("localization_fragment_" + this.mViewName, "layout", mPackageName);
                this.mViewToolbarId = getResources().getIdentifier("localization_fragment_" + this.mViewName + "_toolbar", "id", mPackageName);
            }
            this.mListviewId = getResources().getIdentifier("localization_fragment_" + this.mViewName + "_listview", "id", mPackageName);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View result = null;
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
            if (!this.mIsWizardFragment && this.mViewToolbarId > 0) {
                View tmpView = view.findViewById(this.mViewToolbarId);
                if (tmpView instanceof Toolbar) {
                    this.mToolbar = (Toolbar) tmpView;
                    this.mImageCloseId = getResources().getIdentifier("close", "drawable", mPackageName);
                    Drawable myToolbarIcon;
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
            View tmpView = view.findViewById(this.mListviewId);
            if (tmpView instanceof ListView) {
                this.mListView = (ListView) tmpView;
                ArrayAdapter<String> myAdapter;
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
                int myInitialPosition =  myAdapter.getPosition(getCurrentItemName());
                this.mListView.setItemChecked(myInitialPosition, true);
                this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (selectItemByName((String) mListView.getItemAtPosition(position))) {
                            mListView.setItemChecked(position, true);
                        }
                    }
                });
            } else {
                Log.w(AbstractSelectionFragment.LOG_TAG, "No entries found.");
            }
        }
    }

    public boolean isWizardFragment() {
        return this.mIsWizardFragment;
    }
}
