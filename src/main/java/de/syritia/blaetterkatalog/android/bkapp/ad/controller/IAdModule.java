/*
 * Declares an ad module: it loads an AdPlist from a source and reports through the callback, names
 * its cache path, persists a plist with a boolean result, provides the ad fragment and holds a
 * Haxe callback object.
 */
package de.syritia.blaetterkatalog.android.bkapp.ad.controller;

import de.syritia.blaetterkatalog.android.bkapp.ad.model.AdPlist;
import de.syritia.blaetterkatalog.android.bkapp.app.model.ILoaderCallback;
import de.syritia.blaetterkatalog.android.bkapp.app.view.AbstractAppFragment;

import org.velritor.nme.HaxeObject;

/**
 * Loads the ad plist and its data and provides the ad fragment.
 */
public interface IAdModule {

	void loadAdPlist(String pAdListSource, ILoaderCallback<AdPlist> pCallback);

	AbstractAppFragment provideAdFragment();

	String getAdPlistCachePath();

	boolean persistAdPlist(AdPlist pAdPlist);

	HaxeObject getHxCallback();

	void setHxCallback(HaxeObject pHxCallback);
}
