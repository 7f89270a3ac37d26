/*
 * Loads a bundled properties asset into a single lazily created instance and answers string
 * lookups from it; read failures are logged, not thrown.
 */
package org.velritor.nme;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ApplicationProperties {
	private static ApplicationProperties cInstance = null;
	
	private Properties _bkProperties;
	
	private ApplicationProperties (Context context) {
		try {
			AssetManager mgr = context.getAssets();
			// Created before the asset is opened, so a failed open or read still leaves a
			// non-null, possibly empty table.
			_bkProperties = new Properties();
			InputStream stream = mgr.open("assets_energetix_relaunch_bk_properties");
			try {
				_bkProperties.load(stream);
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			Log.e("ApplicationProperties", "Couldn't load/read bk.properties.");
		}
	}
	
	public static ApplicationProperties getInstance (Context context) {
		if (cInstance == null) {
			// With a null context and no instance yet, null is returned; once built, later
			// contexts are ignored.
			if (context != null) {
				cInstance = new ApplicationProperties(context);
			}
		}
		
		return cInstance;
	}
	
	public String getProperty (String key) {
		String result = null;
		if (_bkProperties != null) {
			// Absent keys give an empty string, not null.
			result = _bkProperties.getProperty(key, "");
		} else {
			Log.e("ApplicationProperties", "Trying to access property while bk.properties have not been initialized correctly.");
		}
		
		return result;
	}
}
