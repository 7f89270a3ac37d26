package de.syritia.blaetterkatalog.customer.energetix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;

import de.syritia.blaetterkatalog.android.bkapp.app.view.AbstractAppFragment;

import java.time.Duration;
import java.util.concurrent.Callable;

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

    /** Touches the toolbar's navigation (close) icon. */
    public static void clickNavigation(Toolbar pToolbar) {
        for (int i = 0; i < pToolbar.getChildCount(); i++) {
            if (pToolbar.getChildAt(i) instanceof ImageButton) {
                pToolbar.getChildAt(i).performClick();
            }
        }
        idle();
    }

    /** Waits up to 5 s for the condition, running what the UI thread is given meanwhile. */
    public static void await(Callable<Boolean> pCondition) throws Exception {
        for (int i = 0; i < 500 && !pCondition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
    }

    /** Runs what is queued on the UI thread, animations included. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
