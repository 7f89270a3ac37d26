/*
 * Builds the feedback form once both the app module and the localization module are given. Each
 * provideFeedbackFragment call reads the app id and URL from the settings module, packs them into
 * a FeedbackData argument under "argFeedbackData", and sets the tag and a translated title.
 */
package de.syritia.blaetterkatalog.android.bkapp.feedback.controller;

import android.os.Bundle;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.app.exception.ModuleInitException;
import de.syritia.blaetterkatalog.android.bkapp.feedback.model.FeedbackData;
import de.syritia.blaetterkatalog.android.bkapp.feedback.view.FeedbackFragment;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;

/**
 * Module for the feedback form. Its app id and URL come from the settings "feedback.appid" and
 * "feedback.url".
 */
public class FeedbackModule implements IFeedbackModule {

    private static final String LOG_TAG = FeedbackModule.class.getSimpleName();

    private final AppModule mAppModule;
    private final ILocalizationModule mLocalizationModule;

    public FeedbackModule(AppModule pAppModule, ILocalizationModule pLocalizationModule) throws ModuleInitException {
        // Both dependencies are checked here, so the module is never built with a null one.
        if (pAppModule == null) {
            throw new ModuleInitException(LOG_TAG + " missing dependency: 'AppModule'.");
        }
        if (pLocalizationModule == null) {
            throw new ModuleInitException(LOG_TAG + " missing dependency: 'LocalizationModule'.");
        }

        mAppModule = pAppModule;
        mLocalizationModule = pLocalizationModule;
    }

    @Override
    public FeedbackFragment provideFeedbackFragment() {
        FeedbackFragment myFeedbackFragment = new FeedbackFragment();
        Bundle myArguments = new Bundle();
        // The settings are read at each call, so a changed setting reaches the next form.
        myArguments.putParcelable("argFeedbackData", new FeedbackData(mAppModule.provideSettingsModule().getSetting("feedback.appid"),
                mAppModule.provideSettingsModule().getSetting("feedback.url")));
        myFeedbackFragment.setArguments(myArguments);
        myFeedbackFragment.setFragmentTag("feedback");
        // The title is translated when the fragment is built; a later language change does not
        // retitle a fragment already made.
        myFeedbackFragment.setFragmentTitle(mLocalizationModule.translate("feedback.fragment.title", "Feedback"));
        return myFeedbackFragment;
    }
}
