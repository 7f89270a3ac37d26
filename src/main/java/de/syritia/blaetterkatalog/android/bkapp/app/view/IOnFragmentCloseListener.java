package de.syritia.blaetterkatalog.android.bkapp.app.view;

import android.support.v4.app.Fragment;

/**
 * The interface for every component that wants to know when a fragment removes itself.
 */
public interface IOnFragmentCloseListener {

    /** Is being called when the fragment is removed from its parent. */
    public void onFragmentClose(final Fragment closingFragment);
}
