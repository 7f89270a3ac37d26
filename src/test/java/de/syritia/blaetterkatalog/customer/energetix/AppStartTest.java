/*
 * Starts MainActivity and checks that the app module behind it holds this activity as its context
 * and provides each listed module. It then checks the device information string: it must parse as
 * JSON whose fields mirror the Build values, with systemVersion joining release, codename and
 * incremental by underscores.
 */
package de.syritia.blaetterkatalog.customer.energetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Build;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.haxe.android.DeviceInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startBuildsAllModulesWithTheShippedSettings() {
        MainActivity activity = TestApp.start();

        AppModule app = AppModule.getInstance();
        assertEquals(activity, app.provideAppContext());
        assertNotNull(app.provideSettingsModule());
        assertNotNull(app.provideLocalizationModule());
        assertNotNull(app.provideWizardModule());
        assertNotNull(app.provideLoginModule());
        assertNotNull(app.provideFeedbackModule());
        assertNotNull(app.provideAdModule());
        assertNotNull(app.provideArticleViewModule());
    }

    @Test
    public void deviceInfosAreJson() throws Exception {
        JSONObject infos = new JSONObject(DeviceInfo.getDeviceInfos());

        assertEquals(Build.MODEL, infos.getString("device"));
        assertEquals(Build.PRODUCT, infos.getString("product"));
        assertEquals(Build.VERSION.SDK_INT, infos.getInt("sdkVersion"));
        // For example, release 9, codename REL and incremental 123 must give 9_REL_123.
        assertEquals(Build.VERSION.RELEASE + "_" + Build.VERSION.CODENAME + "_" + Build.VERSION.INCREMENTAL, infos.getString("systemVersion"));
        assertEquals("2.0.0_200", infos.getString("version"));
    }
}
