package de.syritia.blaetterkatalog.customer.energetix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.syritia.blaetterkatalog.android.bkapp.app.view.AbstractAppFragment;

import java.time.Duration;

import org.robolectric.Robolectric;

/**
 * Starts the app as Android does and shows fragments as the Haxe side does.
 */
public final class TestApp {

    private TestApp() {
    }

    /** Starts MainActivity: a new AppModule. */
    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Adds the fragment into the activity's content, under its tag. */
    public static void show(MainActivity pActivity, AbstractAppFragment pFragment) {
        pActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pFragment, pFragment.getFragmentTag()).commitNow();
        idle();
    }

    /** Runs what is queued on the UI thread, animations included. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
