package de.syritia.blaetterkatalog.android.bkapp.wizard.model;

import android.support.v7.widget.Toolbar;

import de.syritia.blaetterkatalog.android.bkapp.app.view.AbstractAppFragment;

/**
 * A fragment that can be a page of the setup wizard; its title is the page's tab title.
 */
public abstract class AbstractWizardFragment extends AbstractAppFragment {

    protected Toolbar mToolbar;
}
