/*
 * Checks the settings module the app builds at start. A value put as a mutable preference
 * overrides the shipped application setting for getSetting, while getApplicationSetting still
 * returns the shipped value. After the activity is started again, both that stored value and a
 * preference set through GameActivity are still read back. Removing the stored value brings the
 * shipped value back, and a key that is not there reads as null, or as the fallback when one is
 * given.
 */
package de.syritia.blaetterkatalog.android.bkapp.settings.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.customer.energetix.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.velritor.nme.GameActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsModuleTest {

    @Test
    public void userSettingsWinOverTheAssetAndSurviveARestart() {
        TestApp.start();
        ISettingsModule settings = AppModule.getInstance().provideSettingsModule();
        assertEquals("energetix", settings.getSetting("feedback.appid"));

        settings.putString("feedback.appid", "user-app", ISettingsModule.PERSISTENCE_MUTABLE_PREFERENCES);
        GameActivity.setUserPreference("bkudid", "device-7");
        assertEquals("user-app", settings.getSetting("feedback.appid"));
        assertEquals("energetix", settings.getApplicationSetting("feedback.appid", null));

        // The second start builds the activity anew, so the module is fetched again below instead
        // of reusing the old reference, and the reads after it see what survived the restart.
        TestApp.start();
        settings = AppModule.getInstance().provideSettingsModule();
        assertEquals("user-app", settings.getSetting("feedback.appid"));
        assertEquals("device-7", settings.getSetting("bkudid"));

        settings.removeString("feedback.appid", ISettingsModule.PERSISTENCE_MUTABLE_PREFERENCES);
        assertEquals("energetix", settings.getSetting("feedback.appid"));

        // the asset's "" for a missing key counts as unset
        assertNull(settings.getSetting("no.such.key"));
        assertEquals("fallback", settings.getSetting("no.such.key", "fallback"));
    }

    @Test
    public void aRemovedValueStaysRemovedEvenIfNeverReadAndANullValueReadsAsNull() {
        TestApp.start();
        ISettingsModule settings = AppModule.getInstance().provideSettingsModule();

        settings.putString("loginUsername", "anna", ISettingsModule.PERSISTENCE_MUTABLE_PREFERENCES);
        // The remove follows the put with no read in between, and the key must still read as unset
        // afterwards.
        settings.removeString("loginUsername", ISettingsModule.PERSISTENCE_MUTABLE_PREFERENCES);

        assertNull(settings.getSetting("loginUsername"));

        GameActivity.setUserPreference("bkudid", null);
        // A preference set to null reads as null even though a fallback is given, unlike a key
        // that is absent, which gets the fallback.
        assertNull(settings.getSetting("bkudid", "fallback"));
    }
}
