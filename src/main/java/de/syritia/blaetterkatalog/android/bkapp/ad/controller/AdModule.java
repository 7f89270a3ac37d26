package de.syritia.blaetterkatalog.android.bkapp.ad.controller;

import android.support.v4.app.Fragment;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import de.syritia.blaetterkatalog.android.bkapp.ad.model.AdPlist;
import de.syritia.blaetterkatalog.android.bkapp.ad.view.AdFragment;
import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.app.exception.ModuleInitException;
import de.syritia.blaetterkatalog.android.bkapp.app.model.ILoaderCallback;
import de.syritia.blaetterkatalog.android.bkapp.app.model.ITaskExecutor;
import de.syritia.blaetterkatalog.android.bkapp.app.model.ZipDownloadTask;
import de.syritia.blaetterkatalog.android.bkapp.app.view.AbstractAppFragment;
import de.syritia.blaetterkatalog.android.bkapp.app.view.IOnFragmentCloseListener;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.login.controller.ILoginModule;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;

import java.io.File;
import java.io.IOException;

import org.velritor.nme.HaxeObject;

/**
 * The AdModule manages the ad-fragment to show.
 *
 */
public class AdModule implements IAdModule, IOnFragmentCloseListener {

	/**
	 * LOG_TAG also prefixes every ModuleInitException message, so renaming the class changes those
	 * messages.
	 */
	private static final String LOG_TAG = AdModule.class.getSimpleName();

	private final AppModule mAppModule;
	private final ISettingsModule mSettingsModule;
	private final ILocalizationModule mLocalizationModule;
	private final ILoginModule mLoginModule;

	/**
	 * HaxeObject for callback to Haxe
	 */
	private HaxeObject mHxCallback;

	/**
	 * Creates a new AdModule.
	 *
	 * @param pAppModule Reference to the application-module. Provides information about path's and
	 *   parameter to access remote sources.
	 * @param pSettingsModule Reference to the settings-module. Provides user-independent (static)
	 *   configuration information.
	 * @param pLocalizationModule reference to localization-module. Provides information about languages relevant for
	 *   file-paths.
	 * @param pLoginModule reference to the login-module. Provides information regarding the current remote-login-state.
	 * @throws ModuleInitException Thrown, if any dependency could not be resolved.
	 */
	public AdModule(AppModule pAppModule, ISettingsModule pSettingsModule, ILocalizationModule pLocalizationModule, ILoginModule pLoginModule) throws ModuleInitException {
		// Guard Clauses to prevent setting modules with null-values
		if (pAppModule == null) {
			// Each dependency is checked before any field is assigned, so a failed construction
			// never leaves a half-built module. Only the first missing dependency is named in the
			// message.
			throw new ModuleInitException(LOG_TAG + " missing dependency: 'AppModule'.");
		}

		if (pSettingsModule == null) {
			throw new ModuleInitException(LOG_TAG + " missing dependency: 'SettingsModule'.");
		}

		if (pLocalizationModule == null) {
			throw new ModuleInitException(LOG_TAG + " missing dependency: 'LocalizationModule'.");
		}

		if (pLoginModule == null) {
			throw new ModuleInitException(LOG_TAG + " missing dependency: 'LoginModule'.");
		}

		// The dependencies passed the test.
		mAppModule = pAppModule;
		mSettingsModule = pSettingsModule;
		mLocalizationModule = pLocalizationModule;
		mLoginModule = pLoginModule;
	}

	/**
	 * Loads an AdPlist from given source.<br>
	 *
	 * <b>This methods is called from Haxe.</b><br>
	 * The ad data of a remote Ad-Plist is downloaded asynchronously.
	 * Implements the {@link de.syritia.blaetterkatalog.android.bkapp.ad.controller.IAdModule#loadAdPlist(String, ILoaderCallback)} method.
	 *
	 * @param pAdListSource Source to load the Ad-Plist from. This is a full URL to a remote-resource or a filepath to a
	 *   local resource.
	 * @param pCallback Callback object, that is notified, if the loading finishes or fails.
	 */
	@Override
	public void loadAdPlist(String pAdListSource, final ILoaderCallback<AdPlist> pCallback) {
		// Start Loading
		final AdPlist result = AdPlist.createFromSource(this, pAdListSource);
		// A null result means no plist could be read at all. A plist read from a local path or
		// from the cache has isLocal set, so it skips the download. Only a freshly fetched remote
		// plist starts the ZIP download.
		if (result != null && !result.isLocal()) {
			// Load Zip from URL
			final String myDataDir = getAdDataSavepath();
			File myTmpFile = new File(myDataDir);
			if (myTmpFile.isDirectory()) {
				myTmpFile.delete();
			}
			// The executor reports the outcome of the download. pCallback gets exactly one call:
			// the plist on success, or null on failure. Progress updates are ignored.
			ZipDownloadTask myDownloadTask = new ZipDownloadTask(new ITaskExecutor() {
				@Override
				public void onTaskStart(String... pParams) {
					Log.d(LOG_TAG, "Started ZIP-Download Task with params: ");
					for (String myParam : pParams) {
						Log.d(LOG_TAG, "Param: '" + myParam + "'.");
					}
				}

				@Override
				public void onTaskProgress(Integer pProgress) {

				}

				@Override
				public void onTaskFinish(Boolean pSuccess) {
					Log.i(LOG_TAG, "ZIP-Download Task finished with result: " + pSuccess);
					if (pSuccess) {
						pCallback.onLoadSuccess(result);
					} else {
						pCallback.onLoadFailed(null);
					}
				}
			});

			// Parameters are the plist URL followed by the target directory. The directory comes
			// from getAdDataSavepath, which is the same base that getHtmlFilepath later builds on,
			// so the unpacked HTML can be found by provideAdFragment.
			myDownloadTask.execute(result.getUrl(), myDataDir);
		} else if (result != null) {
			// Local Ad-Plist. Nothing to do.
			pCallback.onLoadSuccess(result);
		} else {
			// Loading failed
			pCallback.onLoadFailed(null);
		}
	}

	@Override
	public AbstractAppFragment provideAdFragment() {
		// The path reflects login and localization state at the time of this call. It only matches
		// the downloaded data if that state is unchanged since the download.
		String myHtml = getHtmlFilepath();

		File myTmpFile = new File(myHtml);
		// A missing HTML file still yields a fragment, just without a URL.
		if (! myTmpFile.isFile()) {
			Log.w(LOG_TAG, "HTML-File: '" + myHtml + "' does not exist.");
			myHtml = null;
		}

		AdFragment myAdFragment = new AdFragment();
		// The fragment receives the current Haxe callback and this module as close listener. That
		// is how closing it reaches onFragmentClose.
		myAdFragment.setHxCallback(mHxCallback);
		myAdFragment.registerOnFragmentCloseListener(this);
		if (myHtml != null) {
			Log.i(LOG_TAG, "Opening url: 'file:///" + myHtml + "'.");
			myAdFragment.setUrl("file:///" + myHtml);
		}

		return myAdFragment;
	}

	/**
	 * Segments are concatenated without adding separators, so the base path and each directory
	 * setting must end in "/". For example, a base of "/ext/" with the defaults, identifier "de"
	 * and logged in gives "/ext/data/ad/html/de/loggedIn/index.html".
	 */
	private String getHtmlFilepath() {
		// Base savepath for resources
		String myHtmlFilepath = getAdDataSavepath();

		// add "Logged-IN-Path-Segment" if logged in, otherwise "Logged-OUT-Path-Segment"
		if (mLoginModule.isLoggedIn()) {
			myHtmlFilepath += mSettingsModule.getSetting("ad.data.loggedin.dirname", "loggedIn/");
		} else {
			myHtmlFilepath += mSettingsModule.getSetting("ad.data.loggedout.dirname", "loggedOut/");
		}

		// Add HTML filepath segment
		myHtmlFilepath += mSettingsModule.getSetting("ad.data.html.filename", "index.html");

		return myHtmlFilepath;
	}

	/**
	 * Gets the Save-path of the ad-plist. The path includes the transferred data-path,
	 * the provided subfolder for Ad-Plist and the filename for the Ad-Plist.<br>
	 *
	 * <b>This method is called by Haxe.</b><br>
	 * Implements the {@link de.syritia.blaetterkatalog.android.bkapp.ad.controller.IAdModule#getAdPlistCachePath()} method.
	 *
	 * @return The full path to store the ad-plist
	 */
	@Override
	public String getAdPlistCachePath() {
		// base directory
		String myPlistCacheFile = mAppModule.provideExternalSavepath();
		// add plist-path-segment
		myPlistCacheFile += mSettingsModule.getSetting("ad.plist.directory", "data/plist/");
		// add current language- or target-group-segment
		if (mLocalizationModule.getCurrentTargetGroup() != null) {
			// Precedence is target group, then catalog language, then display language. If none is
			// set, no segment is added and the file sits directly in the plist directory.
			myPlistCacheFile += mLocalizationModule.getCurrentTargetGroup().getIdentifier() + "/";
		} else if (mLocalizationModule.getCurrentCatalogLanguage() != null) {
			myPlistCacheFile += mLocalizationModule.getCurrentCatalogLanguage().getIdentifier() + "/";
		} else if (mLocalizationModule.getCurrentDisplayLanguage() != null) {
			myPlistCacheFile += mLocalizationModule.getCurrentDisplayLanguage().getIdentifier() + "/";
		}
		// add file-name
		myPlistCacheFile += mSettingsModule.getSetting("ad.plist.filename", "ad.plist");

		Log.d(LOG_TAG, "Create ad-plist cache file: '" + myPlistCacheFile + "'.");

		return myPlistCacheFile;
	}

	/**
	 * Uses the same segment precedence as getAdPlistCachePath. Without a localization segment the
	 * result is just the base path plus "ad.data.directory".
	 */
	private String getAdDataSavepath() {
		// base directory
		String myDataDir = mAppModule.provideExternalSavepath();
		// add data-path-segment
		myDataDir += mSettingsModule.getSetting("ad.data.directory", "data/ad/html/");
		// add current language- or target-group-segment
		if (mLocalizationModule.getCurrentTargetGroup() != null) {
			myDataDir += mLocalizationModule.getCurrentTargetGroup().getIdentifier() + "/";
		} else if (mLocalizationModule.getCurrentCatalogLanguage() != null) {
			myDataDir += mLocalizationModule.getCurrentCatalogLanguage().getIdentifier() + "/";
		} else if (mLocalizationModule.getCurrentDisplayLanguage() != null) {
			myDataDir += mLocalizationModule.getCurrentDisplayLanguage().getIdentifier() + "/";
		}

		Log.d(LOG_TAG, "Create data-dir: '" + myDataDir + "'.");

		return myDataDir;
	}

	/**
	 * Persists/caches an Ad-Plist on the local file-system.
	 *
	 * <b>This method is called from Haxe.</b><br>
	 * Implements the {@link de.syritia.blaetterkatalog.android.bkapp.ad.controller.IAdModule#persistAdPlist(AdPlist)} method.
	 *
	 * @param pAdPlist The Ad-Plist to store
	 * @return <code>true</code>, if the Ad-Plist could be successfully stored on the local file-system. <code>false</code> if
	 * an error occurred.
	 */
	@Override
	public boolean persistAdPlist(AdPlist pAdPlist) {
		boolean myResult = false;

		// Create plist as dict
		NSDictionary myRoot = new NSDictionary();
		// The version is written as a string because createFromInputStream casts it to NSString
		// and parses it with Integer.parseInt. Writing a number object here would make the cached
		// plist unreadable.
		myRoot.put("version", new NSString(String.valueOf(pAdPlist.getVersion())));
		// Keys must match the ones read in AdPlist.createFromInputStream.
		myRoot.put("type", pAdPlist.getType());
		myRoot.put("link", pAdPlist.getLink());
		myRoot.put("ad-graphic", pAdPlist.getAdGraphic());
		myRoot.put("url", pAdPlist.getUrl());
		myRoot.put("data", pAdPlist.getData());

		try {
			String myPlistCacheFile = getAdPlistCachePath();
			String myPlistCacheDir = myPlistCacheFile;

			// Strips the file name to get the directory to create. For example,
			// "/ext/data/plist/de/ad.plist" becomes "/ext/data/plist/de".
			if (myPlistCacheFile.indexOf('/') >= 0) {
				myPlistCacheDir = myPlistCacheFile.substring(0, myPlistCacheFile.lastIndexOf('/'));
			}

			File myTmpFile = new File(myPlistCacheDir);
			if (! myTmpFile.isDirectory()) {
				Log.d(LOG_TAG, myPlistCacheDir + " not created yet. creating it.");
				myTmpFile.mkdirs();
			}

			PropertyListParser.saveAsXML(myRoot, new File(myPlistCacheFile));
			// Only reached when saveAsXML returned without an IOException.
			myResult = true;
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error persisting Ad-Plist: '" + e.getMessage() + "'.", e);
		}

		return myResult;
	}

	/**
	 * <b>Implements the onFragmentClose from the
	 * {@link de.syritia.blaetterkatalog.android.bkapp.app.view.IOnFragmentCloseListener} interface.</b><br>
	 * The close-event-listener to recognize, if the ad fragment is closed and pass the event to haxe.
	 *
	 * @param closingFragment The actual close-notifying fragment
	 */
	@Override
	public void onFragmentClose(Fragment closingFragment) {
		// recognize, if our ad-fragment is closing
		if (closingFragment instanceof AdFragment) {
			// pass on the event to haxe, if a callback is available
			if (mHxCallback != null) {
				// The Haxe object must expose a member with exactly this name.
				mHxCallback.call0("onAdvertisementClose");
			}
		}
	}

	/**
	 * <b>Implements getHxCallback from IAdModule.</b><br/>
	 *
	 * <b>This method is called by Haxe.</b><br>
	 * This methods exposes the private instance-member hxCallback.
	 * @return The Callback-object for Haxe-communication.
	 */
	@Override
	public HaxeObject getHxCallback() {
		return mHxCallback;
	}

	/**
	 * <b>Implements setHxCallback from IAdModule.</b><br/>
	 *
	 * <b>This method is called by Haxe.</b><br>
	 * Callback to be called, if an advertisement-fragment closes.
	 *
	 * @param pHxCallback The callback-object, which is called back, if an advertisement-fragment closes.
	 */
	@Override
	public void setHxCallback(HaxeObject pHxCallback) {
		// provideAdFragment copies the callback when a fragment is created, so only fragments
		// created after this call receive it. onFragmentClose always reads the current value.
		mHxCallback = pHxCallback;
	}

}
