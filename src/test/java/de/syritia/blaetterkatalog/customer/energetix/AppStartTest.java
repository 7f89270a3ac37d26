package de.syritia.blaetterkatalog.customer.energetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startBuildsAllModules() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppModule app = AppModule.getInstance();
        assertEquals(activity, app.provideAppContext());
        assertNotNull(app.provideSettingsModule());
        assertNotNull(app.provideLocalizationModule());
        assertNotNull(app.provideWizardModule());
        assertNotNull(app.provideLoginModule());
        assertNotNull(app.provideFeedbackModule());
        assertNotNull(app.provideAdModule());
        assertNotNull(app.provideArticleViewModule());
        System.out.println(app.provideLocalizationModule().getLocale() + " " + app.provideLocalizationModule().translate("login.fragment.title"));
    }
}
