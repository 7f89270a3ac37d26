/*
 * Checks how the localization module chooses, stores and translates the display language, the
 * catalog language (a country) and the target group. start launches a fresh app and takes the
 * module from AppModule with the Haxe callback set; calling it again later shows what was
 * persisted. pick attaches a selection screen and clicks the row whose item equals the given name.
 * Tests also clear the shared preferences and change the default locale to check the fallback
 * order, and build modules directly from a MapSettings map to see how one language list feeds both
 * lists.
 */
package de.syritia.blaetterkatalog.android.bkapp.localization.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ListView;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.TargetGroup;
import de.syritia.blaetterkatalog.android.bkapp.localization.view.AbstractSelectionFragment;
import de.syritia.blaetterkatalog.android.bkapp.localization.view.TargetGroupFragment;
import de.syritia.blaetterkatalog.customer.energetix.MainActivity;
import de.syritia.blaetterkatalog.customer.energetix.MapSettings;
import de.syritia.blaetterkatalog.customer.energetix.R;
import de.syritia.blaetterkatalog.customer.energetix.TestApp;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.velritor.nme.HaxeObject;

@RunWith(RobolectricTestRunner.class)
public class LocalizationModuleTest {

    private MainActivity mActivity;
    /**
     * Haxe call recorder; tests expect onFragmentClose in it after a pick.
     */
    private final HaxeObject mHaxe = new HaxeObject();

    /**
     * Each call replaces mActivity with a newly started app, so later asserts on it see persisted
     * state only.
     */
    private ILocalizationModule start() {
        mActivity = TestApp.start();
        ILocalizationModule localization = AppModule.getInstance().provideLocalizationModule();
        localization.setHxCallback(mHaxe);
        return localization;
    }

    /** Shows the screen standalone and touches the row with the name. */
    private ListView pick(android.support.v4.app.Fragment pScreen, int pListId, String pRowName) {
        // The screen is cast to AbstractAppFragment for TestApp.show; a screen of another type
        // fails here with a ClassCastException.
        TestApp.show(mActivity, (de.syritia.blaetterkatalog.android.bkapp.app.view.AbstractAppFragment) pScreen);
        ListView list = (ListView) mActivity.findViewById(pListId);
        // Every row equal to the name is clicked; a name with no matching row clicks nothing.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(pRowName)) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Lets posted work such as closing the screen run before the caller asserts.
        TestApp.idle();
        return list;
    }

    @Test
    public void displayLanguageScreenSwitchesTheLanguageAndCloses() {
        ILocalizationModule localization = start();
        assertEquals("Login", localization.translate("login.fragment.title"));
        AbstractSelectionFragment screen = localization.provideDisplayLanguageFragment();

        // Picking Deutsch sets display language de; translations follow, the screen closes, and a
        // restarted app still has de.
        pick(screen, R.id.localization_fragment_displaylanguage_listview, "Deutsch");

        assertEquals("de", localization.getCurrentDisplayLanguage().getIdentifier());
        assertEquals("Anmeldung", localization.translate("login.fragment.title"));
        assertFalse(screen.isAdded());
        assertTrue(mHaxe.calls.contains("onFragmentClose"));
        assertEquals("de", start().getCurrentDisplayLanguage().getIdentifier());
    }

    @Test
    public void catalogLanguageScreenSwitchesTheCountryAndItsTargetGroups() {
        ILocalizationModule localization = start();
        AbstractSelectionFragment screen = localization.provideCatalogLanguageFragment();

        // Picking the Austrian row sets country AT and target group retailer, and the external
        // identifier joins display language en with AT.
        pick(screen, R.id.localization_fragment_cataloglanguage_listview, "\u00d6sterreich");

        assertEquals("AT", localization.getCurrentCatalogLanguage().getIdentifier());
        assertEquals("retailer", localization.getCurrentTargetGroup().getIdentifier());
        assertEquals("en_AT", localization.getExternalIdentifier());
        assertFalse(screen.isAdded());
        assertTrue(mHaxe.calls.contains("onFragmentClose"));
        assertEquals("AT", start().getCurrentCatalogLanguage().getIdentifier());
    }

    @Test
    public void targetGroupScreenMovesTheCheckMarkAndRefusesOtherCountriesGroups() {
        ILocalizationModule localization = start();
        TargetGroupFragment screen = localization.provideTargetGroupFragment();

        ListView list = pick(screen, R.id.localization_fragment_targetgroup_listview, "Berater");

        // Berater sits at index 1 and takes the check mark, making consultant current.
        assertEquals(1, list.getCheckedItemPosition());
        assertEquals("consultant", localization.getCurrentTargetGroup().getIdentifier());
        assertFalse(screen.isAdded());
        // Setting a retailer group here returns false, and consultant stays current even after a
        // restart.
        assertFalse(localization.setCurrentTargetGroup(new TargetGroup("retailer", "H\u00e4ndler")));
        assertEquals("consultant", start().getCurrentTargetGroup().getIdentifier());
    }

    @Test
    public void selectionOrderIsStoredThenSystemLocaleThenFirstConfigured() {
        // nothing stored: the system locale's language (en) and the first catalog language
        ILocalizationModule localization = start();
        // With nothing stored, the system language en and the first catalog language DE give the
        // locale en_DE.
        assertEquals("en", localization.getCurrentDisplayLanguage().getIdentifier());
        assertEquals("DE", localization.getCurrentCatalogLanguage().getIdentifier());
        assertEquals(new Locale("en", "DE"), localization.getLocale());

        // no system match: the first configured
        mActivity.getSharedPreferences("bkAppMutablePrefs", Context.MODE_PRIVATE).edit().clear().commit();
        Locale.setDefault(Locale.FRANCE);
        assertEquals("de", start().getCurrentDisplayLanguage().getIdentifier());

        // the stored choice wins, the system country (AT) picks the catalog language
        mActivity.getSharedPreferences("bkAppMutablePrefs", Context.MODE_PRIVATE).edit().clear().putString("bkdisplaylanguage", "da").commit();
        Locale.setDefault(new Locale("de", "AT"));
        localization = start();
        assertEquals("da", localization.getCurrentDisplayLanguage().getIdentifier());
        assertEquals("da_AT", localization.getExternalIdentifier());
    }

    @Test
    public void translateFallsThroughTheProvidersToTheDefaultLanguage() {
        ILocalizationModule localization = start();

        assertEquals("Catalogue", localization.translate("catalog.title"));
        assertEquals("Next", localization.translate("wizard.menu.btn.next"));
        assertEquals("Impressum", localization.translate("catalog.menu.imprint"));
        // A missing key returns the supplied default, or null when none is given.
        assertEquals("fallback", localization.translate("no.such.key", "fallback"));
        assertNull(localization.translate("no.such.key"));
    }

    @Test
    public void combinedLanguageListFeedsBothLists() throws Exception {
        start();
        final Map<String, String> values = new HashMap<String, String>();
        // One list mixes a quoted de_AT and a bare en: de_AT feeds both lists (display language
        // de, catalog country AT), while en feeds only the display list.
        values.put("language.list", "\"de_AT\", en");
        values.put("language.de_AT.name", "Deutsch (\u00d6sterreich)");
        values.put("language.en.name", "English");

        // Built directly from MapSettings, so these map values are this module's settings instead
        // of the app's.
        LocalizationModule localization = new LocalizationModule(AppModule.getInstance(), new MapSettings(values));

        assertEquals(2, localization.provideDisplayLanguages().size());
        assertEquals("de", localization.provideDisplayLanguages().get(0).getIdentifier());
        assertEquals("en", localization.provideDisplayLanguages().get(1).getIdentifier());
        assertEquals(1, localization.provideCatalogLanguages().size());
        assertEquals("AT", localization.provideCatalogLanguages().get(0).getIdentifier());
        // The catalog language takes its name from language.de_AT.name, and the external
        // identifier joins en with AT.
        assertEquals("Deutsch (\u00d6sterreich)", localization.provideCatalogLanguages().get(0).getName());
        assertEquals("en_AT", localization.getExternalIdentifier());

        // without countries there is no catalog language: the display language alone
        values.put("language.list", "de, en");
        assertEquals("en", new LocalizationModule(AppModule.getInstance(), new MapSettings(values)).getExternalIdentifier());
    }
}
