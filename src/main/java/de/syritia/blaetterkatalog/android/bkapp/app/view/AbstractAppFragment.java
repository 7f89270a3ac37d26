package de.syritia.blaetterkatalog.android.bkapp.app.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import de.syritia.blaetterkatalog.android.bkapp.app.exception.InvalidFragmentArgumentsException;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every fragment of the app. Its onCreate fills the package name and the arguments and
 * runs the argument check; a failed check sets mHasError. Removing the fragment tells every
 * registered close listener.
 */
public abstract class AbstractAppFragment extends Fragment {

    private static final String LOG_TAG = "AbstractAppFragment";

    protected boolean mHasError = false;
    protected String mPackageName;
    protected Bundle mFragmentSettings;
    protected String mFragmentTitle;

    private String mFragmentTag;
    private final List<IOnFragmentCloseListener> mOnFragmentCloseListeners = new ArrayList<IOnFragmentCloseListener>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPackageName = getActivity().getPackageName();
        mFragmentSettings = (getArguments() != null) ? getArguments() : new Bundle();
        try {
            validateArguments();
        } catch (InvalidFragmentArgumentsException e) {
            Log.e(LOG_TAG, "Invalid fragment arguments: '" + e.getMessage() + "'.");
            mHasError = true;
        }
    }

    /**
     * Checks mFragmentSettings, throwing if the fragment can't work with them.
     */
    protected abstract void validateArguments() throws InvalidFragmentArgumentsException;

    /**
     * Removes this fragment from its FragmentManager without animation.
     */
    public void removeFromParent() {
        removeFromParent(false);
    }

    /**
     * Removes this fragment from its FragmentManager, faded when animated is true, and tells every
     * close listener.
     */
    public void removeFromParent(boolean animated) {
        FragmentManager myFragmentManager = getFragmentManager();
        if (myFragmentManager != null) {
            FragmentTransaction myTransaction = myFragmentManager.beginTransaction();
            if (animated) {
                myTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            myTransaction.remove(this).commitAllowingStateLoss();
        }

        for (IOnFragmentCloseListener myListener : new ArrayList<IOnFragmentCloseListener>(mOnFragmentCloseListeners)) {
            myListener.onFragmentClose(this);
        }
    }

    public void registerOnFragmentCloseListener(IOnFragmentCloseListener pListener) {
        if (!mOnFragmentCloseListeners.contains(pListener)) {
            mOnFragmentCloseListeners.add(pListener);
        }
    }

    /**
     * The tag the host adds this fragment under.
     */
    public String getFragmentTag() {
        return mFragmentTag;
    }

    public void setFragmentTag(String pFragmentTag) {
        mFragmentTag = pFragmentTag;
    }

    public String getFragmentTitle() {
        return mFragmentTitle;
    }

    public void setFragmentTitle(String pFragmentTitle) {
        mFragmentTitle = pFragmentTitle;
    }
}
