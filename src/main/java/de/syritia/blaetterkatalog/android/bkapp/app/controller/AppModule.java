/*
 * Builds each feature module of the app once, in a fixed order, and hands them out through the
 * provide methods; the constructor also stores itself as the instance that getInstance returns.
 * Later modules take earlier ones as constructor arguments, so the order settings, localization,
 * wizard, login, feedback, ad, article view has to be kept. A module whose constructor throws
 * ModuleInitException is stored as null and passed on as null, so the provide methods for these
 * modules may return null. The class also works out an external storage path for app files and
 * creates new web view fragments.
 */
package de.syritia.blaetterkatalog.android.bkapp.app.controller;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import de.syritia.blaetterkatalog.android.bkapp.ad.controller.AdModule;
import de.syritia.blaetterkatalog.android.bkapp.ad.controller.IAdModule;
import de.syritia.blaetterkatalog.android.bkapp.app.exception.ModuleInitException;
import de.syritia.blaetterkatalog.android.bkapp.app.view.BKWebviewFragment;
import de.syritia.blaetterkatalog.android.bkapp.articleview.controller.ArticleViewModule;
import de.syritia.blaetterkatalog.android.bkapp.articleview.controller.IArticleViewModule;
import de.syritia.blaetterkatalog.android.bkapp.feedback.controller.FeedbackModule;
import de.syritia.blaetterkatalog.android.bkapp.feedback.controller.IFeedbackModule;
import de.syritia.blaetterkatalog.android.bkapp.haxe.model.HxCompatCryption;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.LocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.login.controller.ILoginModule;
import de.syritia.blaetterkatalog.android.bkapp.login.controller.LoginModule;
import de.syritia.blaetterkatalog.android.bkapp.login.model.BkboLoginHandler;
import de.syritia.blaetterkatalog.android.bkapp.login.model.ShelfmanagerLoginHandler;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.SettingsModule;
import de.syritia.blaetterkatalog.android.bkapp.wizard.controller.IWizardModule;
import de.syritia.blaetterkatalog.android.bkapp.wizard.controller.WizardModule;

import java.io.File;
import java.io.IOException;

public class AppModule
{
	static final String				LOG_TAG	= "AppModule";
	/**
	 * Set by the most recent constructor call; it is null until an AppModule has been built and is
	 * replaced if another one is built.
	 */
	private static AppModule		mInstance;

	protected final Context			mAppContext;
	private final HxCompatCryption	mHxCompatCryption;
	private final ISettingsModule	mSettingsModule;
	private final ILoginModule		mLoginModule;
	private final ILocalizationModule	mLocalizationModule;
	private final IFeedbackModule	mFeedbackModule;
	private final IAdModule			mAdModule;
	private final IWizardModule		mWizardModule;
	private final IArticleViewModule	mArticleViewModule;

	public AppModule(Context ctx)
	{
		mAppContext = ctx;
		// The instance is published before the modules are built, so code run during their
		// construction can already reach it through getInstance, but it will read fields that are
		// not yet assigned as null.
		AppModule.mInstance = this;
		mHxCompatCryption = new HxCompatCryption();

		// Temporaries are needed because each final field must be assigned exactly once; each
		// finally block assigns the field whether the constructor succeeded or threw.
		ISettingsModule mySettingsTmp = null;
		ILocalizationModule myLocalizationTmp = null;
		IWizardModule myWizardTmp = null;
		ILoginModule myLoginTmp = null;
		IFeedbackModule myFeedbackTmp = null;
		IAdModule myAdTmp = null;
		IArticleViewModule myArticleTmp = null;
		try
		{
			mySettingsTmp = new SettingsModule(this);
		}
		catch (ModuleInitException e)
		{
			mySettingsTmp = null;
		}
		finally
		{
			mSettingsModule = mySettingsTmp;
		}

		try
		{
			// Receives mSettingsModule even when settings init failed and it is null.
			myLocalizationTmp = new LocalizationModule(this, mSettingsModule);
		}
		catch (ModuleInitException e)
		{
			myLocalizationTmp = null;
		}
		finally
		{
			mLocalizationModule = myLocalizationTmp;
		}

		try
		{
			myWizardTmp = new WizardModule(this, mLocalizationModule);
		}
		catch (ModuleInitException e)
		{
			myWizardTmp = null;
		}
		finally
		{
			mWizardModule = myWizardTmp;
		}

		try
		{
			// Without settings no login module is built and mLoginModule stays null. The setting
			// is parsed as text, so any value other than "true" (in any case) selects
			// BkboLoginHandler.
			if (mSettingsModule != null)
			{
				if (Boolean.parseBoolean(mSettingsModule.getSetting("feature.login.mode.shelfmanager", "false")))
				{
					myLoginTmp = new LoginModule(this, mSettingsModule, mLocalizationModule, new ShelfmanagerLoginHandler(mSettingsModule));
				}
				else
				{
					myLoginTmp = new LoginModule(this, mSettingsModule, mLocalizationModule, new BkboLoginHandler(mSettingsModule));
				}
			}
		}
		catch (ModuleInitException e)
		{
			myLoginTmp = null;
		}
		finally
		{
			mLoginModule = myLoginTmp;
		}

		try
		{
			myFeedbackTmp = new FeedbackModule(this, mLocalizationModule);
		}
		catch (ModuleInitException e)
		{
			myFeedbackTmp = null;
		}
		finally
		{
			mFeedbackModule = myFeedbackTmp;
		}

		try
		{
			// mLoginModule is passed here even when it is null, which happens when settings failed
			// or login init threw.
			myAdTmp = new AdModule(this, mSettingsModule, mLocalizationModule, mLoginModule);
		}
		catch (ModuleInitException e)
		{
			myAdTmp = null;
		}
		finally
		{
			mAdModule = myAdTmp;
		}

		try
		{
			// Takes no other module, so whether it succeeds does not depend on the modules above.
			myArticleTmp = new ArticleViewModule();
		}
		catch (ModuleInitException e)
		{
			myArticleTmp = null;
		}
		finally
		{
			mArticleViewModule = myArticleTmp;
		}
	}

	public ISettingsModule provideSettingsModule()
	{
		return mSettingsModule;
	}

	public IWizardModule provideWizardModule()
	{
		return mWizardModule;
	}

	public ILoginModule provideLoginModule()
	{
		return mLoginModule;
	}

	public IFeedbackModule provideFeedbackModule()
	{
		return mFeedbackModule;
	}

	public HxCompatCryption provideHxCompatCryption()
	{
		return mHxCompatCryption;
	}

	public ILocalizationModule provideLocalizationModule()
	{
		return mLocalizationModule;
	}

	public IAdModule provideAdModule()
	{
		return mAdModule;
	}

	public IArticleViewModule provideArticleViewModule()
	{
		return mArticleViewModule;
	}

	public static AppModule getInstance()
	{
		return mInstance;
	}

	public Context provideAppContext()
	{
		return mAppContext;
	}

	/**
	 * Returns the files folder under the app's Android/data directory on external storage, or null
	 * when no storage directory can be resolved.
	 */
	public String provideExternalSavepath()
	{
		String myStoragePath = "";

		try
		{
			File myExtStorageDir = Environment.getExternalStorageDirectory();

			// Replaces "/0" in the canonical path with "/legacy": for /storage/emulated/0 it
			// checks /storage/emulated/legacy, and prefers that folder when it exists.
			File myLegacyCheck = new File(myExtStorageDir.getCanonicalPath().replace("/0", "/legacy"));
			if (myLegacyCheck.exists() && myLegacyCheck.isDirectory())
			{
				// 'legacy' has higher priority than the '0' folder.
				myStoragePath = myLegacyCheck.getCanonicalPath();
			}
			else if (myExtStorageDir.exists() && myExtStorageDir.isDirectory())
			{
				myStoragePath = myExtStorageDir.getCanonicalPath();
			}
		}
		catch (IOException e)
		{
			Log.e(AppModule.LOG_TAG, "Can't resolve external storage Directory.", e);
			myStoragePath = "";
		}

		// Example: with storage at /storage/emulated/0 and package com.example.app, the result is
		// /storage/emulated/0/Android/data/com.example.app/files/, ending in a slash.
		if (!myStoragePath.equals(""))
		{
			String myAppName = mAppContext.getPackageName();
			Log.d(AppModule.LOG_TAG, "Returning external savepath: '" + myStoragePath + "/Android/data/" + myAppName + "/files/'.");
			return myStoragePath + "/Android/data/" + myAppName + "/files/";
		}
		else
		{
			return null;
		}
	}

	/**
	 * Each call creates a new fragment; nothing is kept here.
	 */
	public BKWebviewFragment provideWebviewFragment()
	{
		return new BKWebviewFragment();
	}

}
