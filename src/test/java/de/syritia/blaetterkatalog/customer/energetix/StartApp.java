/*
 * Starts the app once in Robolectric with native graphics and wires one HaxeObject as the callback
 * of the localization, login and ad modules. It then shows the wizard fragment in the activity's
 * content and idles the main looper, so the wizard's queued UI work has run before anything is
 * printed or drawn. Finally it prints the modules and the current languages, target group, locale
 * and login state, and renders the window into a 480 by 800 PNG.
 */
package de.syritia.blaetterkatalog.customer.energetix;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.wizard.view.WizardFragment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.velritor.nme.GameActivity;
import org.velritor.nme.HaxeObject;

/**
 * The README's start: Android (Robolectric) starts MainActivity; this class then plays the Haxe
 * side's part: it sets the device id, hands over a HaxeObject and shows the wizard. It prints what
 * the started app holds and saves the screen as target/start.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // setup takes the activity through create, start, resume and visible, as TestApp.start
        // does.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // the Haxe side's part
        AppModule app = AppModule.getInstance();
        GameActivity.setUserPreference("bkudid", "readme-device-1");
        HaxeObject haxe = new HaxeObject();
        app.provideLocalizationModule().setHxCallback(haxe);
        app.provideLoginModule().setHxCallback(haxe);
        app.provideAdModule().setHxCallback(haxe);
        WizardFragment wizard = app.provideWizardModule().provideWizardFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, wizard, wizard.getFragmentTag()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        ILocalizationModule loc = app.provideLocalizationModule();
        System.out.println("modules: settings=" + app.provideSettingsModule() + " localization=" + loc + " wizard=" + app.provideWizardModule()
                + " login=" + app.provideLoginModule() + " feedback=" + app.provideFeedbackModule() + " ad=" + app.provideAdModule()
                + " articleview=" + app.provideArticleViewModule());
        // Each getCurrent call feeds straight into getName, so a display language, a catalog
        // language and a target group must already be set once the app has started.
        System.out.println("display language: " + loc.getCurrentDisplayLanguage().getName() + ", catalog language: "
                + loc.getCurrentCatalogLanguage().getName() + ", target group: " + loc.getCurrentTargetGroup().getName()
                + ", locale: " + loc.getLocale() + ", logged in: " + app.provideLoginModule().isLoggedIn());

        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out by hand at exactly the bitmap's 480 by 800
        // pixels, so the drawn view fills the image.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, so target must exist there, as it does
        // when Maven runs the test from the project root. The quality value 100 has no effect for
        // PNG, which is lossless.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/start.png");
    }
}
