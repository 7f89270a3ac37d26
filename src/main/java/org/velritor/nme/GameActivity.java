package org.velritor.nme;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;
import de.syritia.haxe.android.gcm.ServerUtilities;

/**
 * The app's activity base. Its onCreate builds the AppModule with all feature modules and
 * registers for push messages when "feature.gcm" is true.
 */
public class GameActivity extends FragmentActivity {

	private static final String LOG_TAG = "GameActivity";

	private static GameActivity activity;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		activity = this;

		AppModule myAppModule = new AppModule(this);
		ISettingsModule mySettingsModule = myAppModule.provideSettingsModule();
		if (mySettingsModule != null && Boolean.parseBoolean(mySettingsModule.getSetting("feature.gcm", "false"))) {
			registerGCM();
		}
	}

	/**
	 * Registers with GCM; the id arrives at GCMIntentService.onRegistered. When already registered,
	 * the id is registered with the server again.
	 */
	public void registerGCM() {
		final String myRegId = GCMRegistrar.getRegistrationId(this);
		if (myRegId.isEmpty()) {
			GCMRegistrar.register(this, AppModule.getInstance().provideSettingsModule().getSetting("gcm.sender.id", ""));
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					ServerUtilities.register(GameActivity.this, myRegId);
				}
			}).start();
		}
	}

	/**
	 * Writes a user setting.
	 */
	public static void setUserPreference(String key, String value) {
		AppModule myAppModule = AppModule.getInstance();
		if (myAppModule != null && myAppModule.provideSettingsModule() != null) {
			myAppModule.provideSettingsModule().putString(key, value, ISettingsModule.PERSISTENCE_MUTABLE_PREFERENCES);
		} else {
			Log.e(LOG_TAG, "Can't set user preference '" + key + "': no settings.");
		}
	}

	/**
	 * Tells the running app about a push message.
	 */
	public static void onGCMMessage(final String message) {
		final GameActivity myActivity = activity;
		if (myActivity != null) {
			myActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(myActivity, message, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}
