/*
 * Declares the localization service: text lookup by key, plus the lists, current selection and
 * lookups for display languages, catalog languages and target groups. It also provides the
 * fragments and argument bundles used to choose among them. FeedbackFragment calls translate(key)
 * for its form error texts and sends getExternalIdentifier as the app_language field of its
 * payload.
 */
package de.syritia.blaetterkatalog.android.bkapp.localization.controller;

import android.os.Bundle;

import de.syritia.blaetterkatalog.android.bkapp.localization.model.CatalogLanguage;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.DisplayLanguage;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.IDisplayLanguageListener;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.TargetGroup;
import de.syritia.blaetterkatalog.android.bkapp.localization.view.CatalogLanguageFragment;
import de.syritia.blaetterkatalog.android.bkapp.localization.view.DisplayLanguageFragment;
import de.syritia.blaetterkatalog.android.bkapp.localization.view.TargetGroupFragment;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.velritor.nme.HaxeObject;

public interface ILocalizationModule {
    /**
     * Bundle keys for the wizard flag, one for each of the three selection fragments.
     */
    String LOCALIZATION_ARGUMENT_DISPLAYLANG_FRAGMENT_ISWIZARD = "argLocDispLangFragIsWizard";
    String LOCALIZATION_ARGUMENT_CATALOGLANG_FRAGMENT_ISWIZARD = "argLocCatLangFragIsWizard";
    String LOCALIZATION_ARGUMENT_TARGETGROUP_FRAGMENT_ISWIZARD = "argLocTrgtGrpFragIsWizard";

    /**
     * Setting identifiers, one each for the display language, the catalog language and the target
     * group.
     */
    String LOCALIZATION_SETTING_DISPLAYLANG_IDENTIFIER = "bkdisplaylanguage";
    String LOCALIZATION_SETTING_CATALOGLANG_IDENTIFIER = "bkcataloglanguage";
    String LOCALIZATION_SETTING_TARGETGROUP_IDENTIFIER = "bktargetgroup";

    /**
     * Getter and setter pair for the HaxeObject callback held by the module.
     */
    HaxeObject getHxCallback();
    void setHxCallback(HaxeObject hxCallback);

    /**
     * Finds the text identified by key in the currently activated translation
     * (see setCurrentDisplayLanguage).
     */
    String translate(String key);


    /**
     * Same as translate(String key), except that defaultValue is returned when no translation
     * has the key.
     * @see #translate(String)
     */
    String translate(String key, String defaultValue);

    /**
     * Same as translate(String key, String defaultValue), but in the display language with the
     * given identifier instead of the current one.
     * @see #translate(String)
     */
    String translate(String key, String defaultValue, String displayLanguageIdentifier);

    /*
    Displaylanguages
     */

    List<DisplayLanguage> provideDisplayLanguages();

    DisplayLanguage getCurrentDisplayLanguage();

    boolean setCurrentDisplayLanguage(DisplayLanguage language);

    CatalogLanguageFragment provideCatalogLanguageFragment();

    CatalogLanguageFragment provideCatalogLanguageFragment(boolean isWizard);

    Bundle provideDisplayLanguageFragmentArguments();

    /**
     * Listeners are added and removed by passing the same IDisplayLanguageListener instance to
     * each method.
     */
    void registerDisplayLanguageListener(IDisplayLanguageListener listener);
    void unregisterDisplayLanguageListener(IDisplayLanguageListener listener);

    DisplayLanguage findDisplayLanguageByIdentifier(String identifier);

    DisplayLanguage findDisplayLanguageByName(String name);

    DisplayLanguageFragment provideDisplayLanguageFragment();

    DisplayLanguageFragment provideDisplayLanguageFragment(boolean isWizard);


    /*
    Cataloglanguages
     */
    List<CatalogLanguage> provideCatalogLanguages();

    CatalogLanguage getCurrentCatalogLanguage();

    boolean setCurrentCatalogLanguage(CatalogLanguage language);

    CatalogLanguage findCatalogLanguageByIdentifier(String identifier);
    CatalogLanguage findCatalogLanguageByName(String name);

    TargetGroupFragment provideTargetGroupFragment();

    TargetGroupFragment provideTargetGroupFragment(boolean isWizard);

    Bundle provideTargetGroupFragmentArguments();



    /*
    Targetgroups
     */
    Map<String, List<TargetGroup>> provideTargetGroups();

    /**
     * Returns a list of groups, alongside getCurrentTargetGroup, which returns a single selected
     * group.
     */
    List<TargetGroup> provideCurrentTargetGroups();

    /**
     * Looking up a target group by identifier needs its parent identifier as well, while lookup by
     * name takes the name alone.
     */
    TargetGroup findTargetGroupByIdentifier(String identifier, String parentIdentifier);

    TargetGroup findTargetGroupByName(String name);

    TargetGroup getCurrentTargetGroup();

    boolean setCurrentTargetGroup(TargetGroup targetGroup);
    Locale getLocale();



    /*
    Other stuff
     */

    String getExternalIdentifier();
}
