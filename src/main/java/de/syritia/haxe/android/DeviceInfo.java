/*
 * Builds a JSON string describing the running device: model, product, SDK level, a
 * RELEASE_CODENAME_INCREMENTAL system version and a fixed version value. A JSONException from put
 * is logged, and the object built up to that point is still returned.
 */
package de.syritia.haxe.android;

import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo 
{
	public static String getDeviceInfos()
	{
		StringBuilder systemVersion = new StringBuilder();
		systemVersion.append(Build.VERSION.RELEASE);
		systemVersion.append('_');
		systemVersion.append(Build.VERSION.CODENAME);
		systemVersion.append('_');
		systemVersion.append(Build.VERSION.INCREMENTAL);
		JSONObject myJson = new JSONObject();
		try {
			myJson.put("device", Build.MODEL);
			myJson.put("product", Build.PRODUCT);
			myJson.put("sdkVersion", Build.VERSION.SDK_INT);
			myJson.put("systemVersion",systemVersion.toString());
			myJson.put("version", "2.0.0_200");
		} catch (JSONException e) {
			Log.e(DeviceInfo.class.getName(), "JSON error", e);
		}
		
		return myJson.toString();
	}
}
