/*
 * The wizard's welcome page: it inflates the welcome layout, found by name in mPackageName, and
 * fills the layout's text view with the translation of "wizard.welcome.text". Both the layout and
 * the text id are resolved by name each time the view is created, and the text is translated again
 * each time as well.
 */
package de.syritia.blaetterkatalog.android.bkapp.wizard.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.app.exception.InvalidFragmentArgumentsException;
import de.syritia.blaetterkatalog.android.bkapp.wizard.model.AbstractWizardFragment;

/**
 * The wizard's first page: a translated welcome text.
 */
public class WizardWelcomeFragment extends AbstractWizardFragment {

    static final String VIEW_ID = "wizard_fragment_welcome";
    static final String VIEW_TEXT_ID = "wizard_fragment_welcome_text";

    @Override
    protected void validateArguments() throws InvalidFragmentArgumentsException {
        // no arguments to check
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container, so the fragment machinery
        // adds it to its parent.
        View result = inflater.inflate(getResources().getIdentifier(VIEW_ID, "layout", mPackageName), container, false);
        View myText = result.findViewById(getResources().getIdentifier(VIEW_TEXT_ID, "id", mPackageName));
        // instanceof also rejects null, so a missing id or a view that is not a TextView keeps the
        // layout's own text.
        if (myText instanceof TextView) {
            ((TextView) myText).setText(AppModule.getInstance().provideLocalizationModule().translate("wizard.welcome.text"));
        }
        return result;
    }
}
