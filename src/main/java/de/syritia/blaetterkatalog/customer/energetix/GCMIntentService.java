/*
 * Handles GCM push events. Each message becomes a notification that opens NotificationActivity;
 * its text is also kept in private shared preferences under GCM_MESSAGE and passed to
 * GameActivity.onGCMMessage. Registration stores the id as the deviceToken preference and passes
 * it to ServerUtilities.register. Unregistration clears the token and calls
 * ServerUtilities.unregister.
 */
package de.syritia.blaetterkatalog.customer.energetix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import de.syritia.haxe.android.gcm.NotificationActivity;
import de.syritia.haxe.android.gcm.ServerUtilities;

import org.velritor.nme.GameActivity;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String LOG_TAG = "Haxalog";
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final boolean debug = false;


	/**
	 * The base service is constructed with the sender id it registers for.
	 */
	public GCMIntentService() {
		super(SENDER_ID);

	}


	@Override protected void onError(Context context, String errorId) {}


	@Override protected void onMessage(Context context, Intent intent) {

		try {
			String message = intent.getStringExtra("message");
			// A missing or non-numeric message_id throws, and the outer catch only logs, so no
			// notification appears. The parsed value is also the notification id, so a repeated id
			// replaces the earlier notification.
			int message_id = Integer.parseInt(intent.getStringExtra("message_id"));

			// create the pending intent for the notification
			Intent resultIntent = new Intent(this, NotificationActivity.class);

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			stackBuilder.addNextIntent(resultIntent);
			// Request code 0 with FLAG_UPDATE_CURRENT makes every message reuse and update the
			// same PendingIntent.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

			builder.setContentIntent(resultPendingIntent)
						.setSmallIcon(R.drawable.icon)
						.setAutoCancel(true)
						.setContentTitle(getString(R.string.app_name))
						.setContentText(message);

			Notification notification = builder.build();
			nm.notify(message_id, notification);

			// save message in shared preferences to query from elsewhere
			SharedPreferences sharedPref = context.getSharedPreferences("de.syritia.blaetterkatalog.android.GCM", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("GCM_MESSAGE", message);
			// The key is fixed, so only the latest message is kept; commit() writes synchronously.
			editor.commit();

			// This call has its own catch, so its failure is logged separately and the
			// notification already posted stays.
			try { GameActivity.onGCMMessage(message); } catch (Exception e) { Log.e(LOG_TAG, "Exception calling GameActivity onGCMMessage: " + e.getMessage()); }
		} catch (Exception e) {
			Log.e(LOG_TAG, "Unable to notify: " + e.getMessage());
		}
	}


	@Override
	protected void onRegistered(Context context, String registrationId) {
		GameActivity.setUserPreference("deviceToken", registrationId);
		ServerUtilities.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		GameActivity.setUserPreference("deviceToken", "");
		ServerUtilities.unregister(context, registrationId);
	}


}
