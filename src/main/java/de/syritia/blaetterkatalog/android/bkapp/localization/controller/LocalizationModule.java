/*
 * Keeps the app's localization state: display languages, catalog languages (identified by country
 * codes) and per-catalog target groups, all parsed from the settings module, plus the current
 * choice of each. Choices are persisted as preferences, applied to the default Locale and the
 * Android resource configuration, and pushed to display-language listeners and, when enabled, to
 * GCM registration. translate resolves a key through a per-language chain of three translation
 * providers built lazily on first use. The provide*Fragment methods build selection screens, each
 * of which reports its own closing to the Haxe callback. Construction must parse the lists before
 * choosing a display language, then a catalog language and finally a target group, because each
 * choice looks up the earlier ones.
 */
package de.syritia.blaetterkatalog.android.bkapp.localization.controller;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.app.exception.ModuleInitException;
import de.syritia.blaetterkatalog.android.bkapp.app.view.IOnFragmentCloseListener;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.AbstractTranslationProvider;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.AndroidTranslationProvider;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.CatalogLanguage;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.DisplayLanguage;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.HxLanguageService;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.HxLocalizationTranslationProvider;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.HxTranslationProvider;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.IDisplayLanguageListener;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.TargetGroup;
import de.syritia.blaetterkatalog.android.bkapp.localization.view.CatalogLanguageFragment;
import de.syritia.blaetterkatalog.android.bkapp.localization.view.DisplayLanguageFragment;
import de.syritia.blaetterkatalog.android.bkapp.localization.view.TargetGroupFragment;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;
import de.syritia.haxe.android.gcm.ServerUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.velritor.nme.GameActivity;
import org.velritor.nme.HaxeObject;

/**
 * <p>
 * Module for handling localization.
 * </p>
 */
public class LocalizationModule implements ILocalizationModule {
	/**
	 * Used both as the Android log tag and as the prefix of the constructor's ModuleInitException
	 * messages.
	 */
	static final String LOG_TAG = LocalizationModule.class.getSimpleName();

	// TranslationProviders
	private final Map<String, List<AbstractTranslationProvider>> mTranslationProviders = new HashMap<String, List<AbstractTranslationProvider>>();

	// Unsorted Member
	private final List<IDisplayLanguageListener> mDisplayLanguageListeners = new ArrayList<IDisplayLanguageListener>();
	/**
	 * Filled only by updateLocalizationData, which clears and refills this same instance, so a
	 * list returned by provideCatalogLanguages reflects later reloads.
	 */
	private final List<CatalogLanguage> mCatalogLanguages = new ArrayList<CatalogLanguage>();
	/**
	 * Same in-place lifecycle as mCatalogLanguages; the list order decides the fallback choice,
	 * because updateCurrentDisplayLanguage takes element 0.
	 */
	private final List<DisplayLanguage> mDisplayLanguages = new ArrayList<DisplayLanguage>();
	/**
	 * Keyed by catalog language identifier; a catalog language without a target group list in the
	 * settings has no entry, so get returns null for it.
	 */
	private final Map<String, List<TargetGroup>> mTargetGroups = new HashMap<String, List<TargetGroup>>();
	/**
	 * Entries are split on this and then stripped of double quotes and trimmed, so "\"de\", en"
	 * yields "de" and "en".
	 */
	private final String PROPERTY_LIST_SEPARATOR = ",";
	/**
	 * These three are the persisted selections; each setter writes its identifier to the settings
	 * under "bkcataloglanguage", "bkdisplaylanguage" or "bktargetgroup".
	 */
	private CatalogLanguage mCurrentCatalogLanguage;
	private DisplayLanguage mCurrentDisplayLanguage;
	private TargetGroup mCurrentTargetGroup;
	/**
	 * Holds only the most recently created fragment of each kind; the close listeners compare
	 * against these fields by identity, so only the latest instance forwards its close event.
	 */
	private CatalogLanguageFragment mCurrentCatalogLanguageFragment;
	private DisplayLanguageFragment mCurrentDisplayLanguageFragment;
	private TargetGroupFragment mCurrentTargetGroupFragment;
	/**
	 * Null until setHxCallback is called; close events are dropped while it is null.
	 */
	private HaxeObject mHxCallback;

	// Modules
	private final AppModule mAppModule;
	private final ISettingsModule mSettingsModule;
	/**
	 * One instance is shared by every HxLocalizationTranslationProvider and HxTranslationProvider
	 * created in setupTranslationProviderListForLanguage.
	 */
	private final HxLanguageService mHxLanguageService;

	/**
	 * Both dependencies are checked before any state is touched, so a null argument fails with
	 * ModuleInitException and never reaches the settings lookups below.
	 */
	public LocalizationModule(final AppModule pAppModule, final ISettingsModule pSettingsModule) throws ModuleInitException {
		if (pAppModule == null) {
			throw new ModuleInitException(LocalizationModule.LOG_TAG + " missing dependency: 'AppModule'.");
		}

		if (pSettingsModule == null) {
			throw new ModuleInitException(LocalizationModule.LOG_TAG + " missing dependency: 'SettingsModule'.");
		}

		this.mAppModule = pAppModule;
		this.mSettingsModule = pSettingsModule;
		// Created before any translation provider exists, since the providers receive this service
		// when they are built.
		this.mHxLanguageService = new HxLanguageService(this);

		// The lists must be parsed first because every update method below resolves identifiers
		// against them.
		this.updateLocalizationData();
		// While the display language is being set, getLocale finds no catalog language and runs
		// updateCurrentCatalogLanguage itself, so the catalog language and its target group are
		// usually already chosen here. The next two calls then find nothing new to change.
		this.updateCurrentDisplayLanguage();
		this.updateCurrentCatalogLanguage();
		this.updateCurrentTargetGroup();
	}

	@Override
	public String translate(final String pLanguageKey) {
		// Passing a null default means an unknown key yields null.
		return this.translate(pLanguageKey, null);
	}

	@Override
	public String translate(final String pLanguageKey, final String pDefaultValue) {
		// Lazily picks a display language when none is set, for example after an earlier update
		// found no languages.
		if (this.mCurrentDisplayLanguage == null) {
			this.updateCurrentDisplayLanguage();
		}

		return this.translate(pLanguageKey, pDefaultValue, this.mCurrentDisplayLanguage.getIdentifier());
	}

	@Override
	public String translate(final String pLanguageKey, final String pDefaultValue, final String pDisplayLanguageIdentifier) {
		// The default is returned unchanged when the language identifier is unknown or when no
		// provider in its chain has the key.
		String myResult = pDefaultValue;
		if (this.findDisplayLanguageByIdentifier(pDisplayLanguageIdentifier) != null) {
			// The provider map is built once, on the first translation for a known language, and
			// only rebuilt if it becomes empty again.
			if (this.mTranslationProviders == null || this.mTranslationProviders.size() == 0) {
				this.setupTranslationMapping();
			}
			if (this.mTranslationProviders != null && this.mTranslationProviders.size() > 0) {
				final List<AbstractTranslationProvider> myProviders = this.mTranslationProviders.get(pDisplayLanguageIdentifier);
				// Providers are asked in the order built by
				// setupTranslationProviderListForLanguage, and the first that has the key wins. If
				// the Haxe localization provider knows the key, the Android provider is never
				// consulted.
				for (final AbstractTranslationProvider currentProvider : myProviders) {
					if (currentProvider.hasKey(pLanguageKey)) {
						myResult = currentProvider.getTranslation(pLanguageKey);
						break;
					}
				}
			}
		}

		return myResult;
	}

	@Override
	public DisplayLanguageFragment provideDisplayLanguageFragment() {
		return this.provideDisplayLanguageFragment(false);
	}

	@Override
	public DisplayLanguageFragment provideDisplayLanguageFragment(boolean asWizardFragment) {
		// Each call creates a new fragment and overwrites the remembered one, so earlier instances
		// stop forwarding their close events.
		this.mCurrentDisplayLanguageFragment = new DisplayLanguageFragment();
		Bundle myFragmentArgs = this.provideDisplayLanguageFragmentArguments();
		// setCurrentDisplayLanguage reads this back through isWizardFragment and removes the
		// fragment after a selection only when the flag is false.
		myFragmentArgs.putBoolean("argLocDispLangFragIsWizard", asWizardFragment);
		this.mCurrentDisplayLanguageFragment.setArguments(myFragmentArgs);
		this.mCurrentDisplayLanguageFragment.setFragmentTag("locFragmentDisplayLang");
		// The German title in the call is used only when no provider has the key.
		this.mCurrentDisplayLanguageFragment.setFragmentTitle(this.translate("localization.fragment.displaylanguage.title", "Sprachauswahl"));
		this.mCurrentDisplayLanguageFragment.registerOnFragmentCloseListener(new IOnFragmentCloseListener() {
			@Override
			public void onFragmentClose(final Fragment closingFragment) {
				// The identity check ignores close events from older fragment instances that were
				// replaced by a later provide call.
				if (closingFragment == LocalizationModule.this.mCurrentDisplayLanguageFragment && LocalizationModule.this.mHxCallback != null) {
					LocalizationModule.this.mHxCallback.call0("onFragmentClose");
				}
			}
		});

		return this.mCurrentDisplayLanguageFragment;
	}

	@Override
	public CatalogLanguageFragment provideCatalogLanguageFragment() {
		return this.provideCatalogLanguageFragment(false);
	}

	@Override
	public CatalogLanguageFragment provideCatalogLanguageFragment(boolean asWizardFragment) {
		// Mirrors provideDisplayLanguageFragment, with its own wizard argument key, fragment tag
		// and title key.
		this.mCurrentCatalogLanguageFragment = new CatalogLanguageFragment();
		Bundle myFragmentArgs = this.provideCatalogLanguageFragmentArguments();
		myFragmentArgs.putBoolean("argLocCatLangFragIsWizard", asWizardFragment);
		this.mCurrentCatalogLanguageFragment.setArguments(myFragmentArgs);
		this.mCurrentCatalogLanguageFragment.setFragmentTag("locFragmentCatalogLang");
		this.mCurrentCatalogLanguageFragment.setFragmentTitle(this.translate("localization.fragment.cataloglanguage.title", "L\u00e4nderauswahl"));
		this.mCurrentCatalogLanguageFragment.registerOnFragmentCloseListener(new IOnFragmentCloseListener() {
			@Override
			public void onFragmentClose(final Fragment closingFragment) {
				if (closingFragment == LocalizationModule.this.mCurrentCatalogLanguageFragment && LocalizationModule.this.mHxCallback != null) {
					LocalizationModule.this.mHxCallback.call0("onFragmentClose");
				}
			}
		});

		return this.mCurrentCatalogLanguageFragment;
	}

	@Override
	public TargetGroupFragment provideTargetGroupFragment() {
		return this.provideTargetGroupFragment(false);
	}

	@Override
	public TargetGroupFragment provideTargetGroupFragment(boolean asWizardFragment) {
		// Mirrors the other two provide methods; setCurrentTargetGroup uses the wizard flag set
		// below to decide whether to remove the fragment.
		this.mCurrentTargetGroupFragment = new TargetGroupFragment();
		Bundle myFragmentArgs = this.provideTargetGroupFragmentArguments();
		myFragmentArgs.putBoolean("argLocTrgtGrpFragIsWizard", asWizardFragment);
		this.mCurrentTargetGroupFragment.setArguments(myFragmentArgs);
		this.mCurrentTargetGroupFragment.setFragmentTag("locFragmentTrgtGrp");
		this.mCurrentTargetGroupFragment.setFragmentTitle(this.translate("localization.fragment.targetgroup.title", "Zielgruppenauswahl"));
		this.mCurrentTargetGroupFragment.registerOnFragmentCloseListener(new IOnFragmentCloseListener() {
			@Override
			public void onFragmentClose(final Fragment closingFragment) {
				if (closingFragment == LocalizationModule.this.mCurrentTargetGroupFragment && LocalizationModule.this.mHxCallback != null) {
					LocalizationModule.this.mHxCallback.call0("onFragmentClose");
				}
			}
		});

		return this.mCurrentTargetGroupFragment;
	}

	@Override
	public void registerDisplayLanguageListener(final IDisplayLanguageListener pDisplayLanguageListener) {
		// Duplicate registrations are ignored, so each listener is notified at most once per
		// change.
		if (!this.mDisplayLanguageListeners.contains(pDisplayLanguageListener)) {
			this.mDisplayLanguageListeners.add(pDisplayLanguageListener);
		}
	}

	@Override
	public void unregisterDisplayLanguageListener(final IDisplayLanguageListener pDisplayLanguageListener) {
		if (this.mDisplayLanguageListeners.contains(pDisplayLanguageListener)) {
			this.mDisplayLanguageListeners.remove(pDisplayLanguageListener);
		}
	}

	@Override
	public String getExternalIdentifier() {
		// Both selections are refreshed lazily so the identifier reflects the stored or fallback
		// choice even when no selection has been made yet.
		if (this.mCurrentDisplayLanguage == null) {
			this.updateCurrentDisplayLanguage();
		}
		if (this.mCurrentCatalogLanguage == null) {
			this.updateCurrentCatalogLanguage();
		}

		// Example: display "de" and catalog "AT" give "de_AT". Without a catalog language or its
		// identifier, only "de" is returned.
		String myResult = this.mCurrentDisplayLanguage.getIdentifier();
		if (myResult != null && this.mCurrentCatalogLanguage != null && this.mCurrentCatalogLanguage.getIdentifier() != null) {
			myResult += "_" + this.mCurrentCatalogLanguage.getIdentifier();
		}

		return myResult;
	}

	@Override
	public HaxeObject getHxCallback() {
		return this.mHxCallback;
	}

	@Override
	public void setHxCallback(final HaxeObject pHxCallback) {
		this.mHxCallback = pHxCallback;
	}

	@Override
	public Bundle provideDisplayLanguageFragmentArguments() {
		// A fresh Bundle on each call keeps the wizard flag put on it by one fragment from leaking
		// into another.
		return new Bundle();
	}

	public Bundle provideCatalogLanguageFragmentArguments() {
		return new Bundle();
	}

	@Override
	public Bundle provideTargetGroupFragmentArguments() {
		return new Bundle();
	}

	/*
	 * Getter/Setter Methods
	 */

	@Override
	public CatalogLanguage getCurrentCatalogLanguage() {
		return this.mCurrentCatalogLanguage;
	}

	@Override
	public boolean setCurrentCatalogLanguage(final CatalogLanguage pNewCatalogLanguage) {
		// Returns false for null or for a language whose identifier equals the current one; in
		// that case nothing is applied, persisted or removed.
		boolean myResult = false;
		if (pNewCatalogLanguage != null
				&& (this.mCurrentCatalogLanguage == null || !pNewCatalogLanguage.getIdentifier().equals(this.mCurrentCatalogLanguage.getIdentifier()))) {
			// The field is assigned before getLocale runs, so the new country goes into the
			// locale. Display "de" with new catalog "AT" gives Locale("de", "AT"), which becomes
			// both the JVM default and the resource configuration locale.
			final Resources res = this.mAppModule.provideAppContext().getResources();
			final Configuration config = res.getConfiguration();
			this.mCurrentCatalogLanguage = pNewCatalogLanguage;
			final Locale myNewLocale = this.getLocale();
			Locale.setDefault(myNewLocale);
			config.locale = myNewLocale;
			res.updateConfiguration(config, res.getDisplayMetrics());

			// Persisted under the key that updateCurrentCatalogLanguage reads first, so this
			// choice wins on the next start.
			this.mSettingsModule.putString("bkcataloglanguage", this.mCurrentCatalogLanguage.getIdentifier(), ISettingsModule.PERSISTENCE_MUTABLE_PREFERENCES);
			// Target groups are listed per catalog language, so the group is chosen again. The
			// stored group is kept if the new catalog lists it; otherwise the first group is used,
			// or the stored one is removed when the new catalog has no groups.
			this.updateCurrentTargetGroup();

			// A standalone selection screen closes itself once a choice is made, while a wizard
			// fragment stays for the wizard to advance.
			if (this.mCurrentCatalogLanguageFragment != null && this.mCurrentCatalogLanguageFragment.isAdded()) {
				if (!this.mCurrentCatalogLanguageFragment.isWizardFragment()) {
					this.mCurrentCatalogLanguageFragment.removeFromParent(true);
				}
			}

			myResult = true;
		}

		return myResult;
	}

	@Override
	public List<CatalogLanguage> provideCatalogLanguages() {
		return this.mCatalogLanguages;
	}

	@Override
	public CatalogLanguage findCatalogLanguageByIdentifier(final String identifier) {
		if (this.mCatalogLanguages.size() == 0) {
			this.updateLocalizationData();
		}

		CatalogLanguage result = null;
		if (identifier != null && !identifier.isEmpty()) {
			for (final CatalogLanguage myCurrent : this.mCatalogLanguages) {
				if (myCurrent.getIdentifier().equals(identifier)) {
					result = myCurrent;
					break;
				}
			}
		}

		return result;
	}

	@Override
	public CatalogLanguage findCatalogLanguageByName(final String pName) {
		CatalogLanguage result = null;
		if (pName != null) {
			for (final CatalogLanguage myCurrent : this.mCatalogLanguages) {
				if (pName.equals(myCurrent.getName())) {
					result = myCurrent;
					break;
				}
			}
		}

		return result;
	}

	@Override
	public DisplayLanguage getCurrentDisplayLanguage() {
		return this.mCurrentDisplayLanguage;
	}

	@Override
	public boolean setCurrentDisplayLanguage(final DisplayLanguage pNewDisplayLanguage) {
		boolean myResult = false;
		if (pNewDisplayLanguage != null
				&& (this.mCurrentDisplayLanguage == null || !pNewDisplayLanguage.getIdentifier().equals(this.mCurrentDisplayLanguage.getIdentifier()))) {
			final Resources res = this.mAppModule.provideAppContext().getResources();
			final Configuration config = res.getConfiguration();
			// The previous language is kept so its GCM registration can be withdrawn below; it is
			// null on the first selection.
			final DisplayLanguage myOldDisplayLanguage = this.mCurrentDisplayLanguage;
			this.mCurrentDisplayLanguage = pNewDisplayLanguage;
			final Locale myNewLocale = this.getLocale();
			Locale.setDefault(myNewLocale);
			config.locale = myNewLocale;
			res.updateConfiguration(config, res.getDisplayMetrics());

			this.mSettingsModule.putString("bkdisplaylanguage", this.mCurrentDisplayLanguage.getIdentifier(), ISettingsModule.PERSISTENCE_MUTABLE_PREFERENCES);

			// Listeners are told only after the locale and preference have been updated, so they
			// can read the new state through this module.
			if (this.mDisplayLanguageListeners != null) {
				for (final IDisplayLanguageListener curListener : this.mDisplayLanguageListeners) {
					curListener.onDisplayLanguageChanged(this.mCurrentDisplayLanguage);
				}
			}

			if (this.mCurrentDisplayLanguageFragment != null && this.mCurrentDisplayLanguageFragment.isAdded()) {
				if (!this.mCurrentDisplayLanguageFragment.isWizardFragment()) {
					this.mCurrentDisplayLanguageFragment.removeFromParent(true);
				}
			}

			// The whole push block runs only when the "feature.gcm" setting parses as true; a
			// missing setting defaults to "false".
			if (Boolean.parseBoolean(this.mSettingsModule.getSetting("feature.gcm", "false"))) {
				// The context must be a GameActivity, because the work is posted with
				// runOnUiThread and the first registration goes through its registerGCM.
				if (this.mAppModule != null && this.mAppModule.provideAppContext() instanceof GameActivity) {
					final String myDeviceToken = this.mSettingsModule.getSetting("deviceToken", null);
					// Without a stored device token nothing is registered or unregistered.
					if (myDeviceToken != null) {

						// When already registered, an unregister under the old identifier is
						// posted first and a register under the new one second; both run on the UI
						// thread in posting order.
						if (GCMRegistrar.isRegistered(this.mAppModule.provideAppContext())) {
							// Display Language was changed and registration has already taken place
							if (myOldDisplayLanguage != null) {
								// UnReg Old Language
								Log.d(LocalizationModule.LOG_TAG, "Display language has changed and GCM was already registered => reRegistering.");
								((GameActivity) this.mAppModule.provideAppContext()).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// myOldDisplayLanguage is final and captured, so the
										// unregister uses the identifier that was current before
										// this change.
										ServerUtilities.unregister(LocalizationModule.this.mAppModule.provideAppContext(), myDeviceToken,
												myOldDisplayLanguage.getIdentifier());
									}
								});
							}

							// (Re)Register GCM
							((GameActivity) this.mAppModule.provideAppContext()).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The identifier is read when the Runnable runs, not when it
									// is posted, so a later change made before it runs is the one
									// registered.
									ServerUtilities.register(LocalizationModule.this.mAppModule.provideAppContext(), myDeviceToken,
											LocalizationModule.this.mCurrentDisplayLanguage.getIdentifier());
								}
							});
						}
						else {
							// Display Language was changed and registration has not taken place yet
							Log.d(LocalizationModule.LOG_TAG, "Display language was set and GCM not yet registered => registering.");
							((GameActivity) this.mAppModule.provideAppContext()).runOnUiThread(new Runnable() {
								// On a first registration only registerGCM is triggered, with no
								// server call from this module.
								@Override
								public void run() {
									((GameActivity) LocalizationModule.this.mAppModule.provideAppContext()).registerGCM();
								}
							});
						}
					}
				}
			}

			myResult = true;
		}

		return myResult;
	}

	@Override
	public List<DisplayLanguage> provideDisplayLanguages() {
		return this.mDisplayLanguages;
	}

	@Override
	public DisplayLanguage findDisplayLanguageByIdentifier(final String identifier) {
		// An empty list triggers a full reparse, which also clears and rebuilds the catalog
		// languages and target groups.
		if (this.mDisplayLanguages.size() == 0) {
			this.updateLocalizationData();
		}
		DisplayLanguage result = null;
		if (identifier != null && !identifier.isEmpty()) {
			for (final DisplayLanguage myCurrent : this.mDisplayLanguages) {
				// Comparing from the argument side tolerates a DisplayLanguage whose identifier is
				// null.
				if (identifier.equals(myCurrent.getIdentifier())) {
					result = myCurrent;
					break;
				}
			}
		}

		return result;
	}

	@Override
	public DisplayLanguage findDisplayLanguageByName(final String pName) {
		DisplayLanguage result = null;
		if (pName != null) {
			for (final DisplayLanguage myCurrent : this.mDisplayLanguages) {
				if (pName.equals(myCurrent.getName())) {
					result = myCurrent;
					break;
				}
			}
		}

		return result;
	}

	@Override
	public TargetGroup getCurrentTargetGroup() {
		return this.mCurrentTargetGroup;
	}

	@Override
	public boolean setCurrentTargetGroup(final TargetGroup pTargetGroup) {
		boolean myResult = false;
		// Only a group listed for the current catalog language is accepted; a null group, no
		// catalog language or an unlisted group returns false and changes nothing.
		if (this.catalogLanguageHasTargetGroup(this.mCurrentCatalogLanguage, pTargetGroup)) {
			this.mCurrentTargetGroup = pTargetGroup;
			this.mSettingsModule.putString("bktargetgroup", this.mCurrentTargetGroup.getIdentifier(), ISettingsModule.PERSISTENCE_MUTABLE_PREFERENCES);
			myResult = true;

			if (this.mCurrentTargetGroupFragment != null && this.mCurrentTargetGroupFragment.isAdded()) {
				if (!this.mCurrentTargetGroupFragment.isWizardFragment()) {
					this.mCurrentTargetGroupFragment.removeFromParent(true);
				}
			}
		}

		return myResult;
	}

	@Override
	public Map<String, List<TargetGroup>> provideTargetGroups() {
		// An empty map triggers a reparse of every list, not only the target groups.
		if (this.mTargetGroups == null || this.mTargetGroups.size() == 0) {
			this.updateLocalizationData();
		}
		return this.mTargetGroups;
	}

	@Override
	public List<TargetGroup> provideCurrentTargetGroups() {
		if (this.mTargetGroups == null || this.mTargetGroups.size() == 0) {
			this.updateLocalizationData();
		}

		List<TargetGroup> result = null;
		if (this.mCurrentCatalogLanguage != null && this.mTargetGroups != null) {
			// Returns null when there is no current catalog language or no list is configured for
			// it.
			result = this.mTargetGroups.get(this.mCurrentCatalogLanguage.getIdentifier());
		}

		return result;
	}

	@Override
	public TargetGroup findTargetGroupByIdentifier(final String pCatalogLanguageIdentifier, final String pIdentifier) {
		if (this.mTargetGroups.size() == 0) {
			this.updateLocalizationData();
		}

		TargetGroup result = null;
		// Both identifiers must be non-empty and the catalog must have a list; otherwise the
		// result is null without searching.
		if (pCatalogLanguageIdentifier != null && !pCatalogLanguageIdentifier.isEmpty() && pIdentifier != null && !pIdentifier.isEmpty()
				&& this.mTargetGroups.get(pCatalogLanguageIdentifier) != null) {
			for (final TargetGroup myCurrent : this.mTargetGroups.get(pCatalogLanguageIdentifier)) {
				if (myCurrent.getIdentifier().equals(pIdentifier)) {
					result = myCurrent;
					break;
				}
			}
		}

		return result;
	}

	@Override
	public TargetGroup findTargetGroupByName(final String pName) {
		TargetGroup myResult = null;
		if (pName != null && this.mTargetGroups != null && this.mCurrentCatalogLanguage != null) {
			// Only the current catalog language's groups are searched, so a name configured under
			// another catalog is not found.
			if (this.mTargetGroups.containsKey(this.mCurrentCatalogLanguage.getIdentifier())) {
				for (final TargetGroup myCurrent : this.mTargetGroups.get(this.mCurrentCatalogLanguage.getIdentifier())) {
					if (pName.equals(myCurrent.getName())) {
						myResult = myCurrent;
						break;
					}
				}

			}
		}

		return myResult;
	}

	@Override
	public Locale getLocale() {
		Locale result = null;
		// Both selections are filled lazily before building the locale, the same way
		// getExternalIdentifier fills them.
		if (this.mCurrentDisplayLanguage == null) {
			this.updateCurrentDisplayLanguage();
		}
		if (this.mCurrentCatalogLanguage == null) {
			this.updateCurrentCatalogLanguage();
		}

		// Display "de" with catalog "AT" gives Locale("de", "AT"); with no catalog language it is
		// Locale("de"); with no display language the result is null.
		if (this.mCurrentDisplayLanguage != null && this.mCurrentCatalogLanguage != null) {
			result = new Locale(this.mCurrentDisplayLanguage.getIdentifier(), this.mCurrentCatalogLanguage.getIdentifier());
		}
		else if (this.mCurrentDisplayLanguage != null) {
			result = new Locale(this.mCurrentDisplayLanguage.getIdentifier());
		}

		return result;
	}

	/*
	 * Private Methods
	 */

	/**
	 * <p>
	 * Updates all mappings.
	 * </p>
	 */
	private void updateLocalizationData() {
		// The final collections are cleared in place, so callers holding them see the new contents
		// rather than stale copies.
		this.mCatalogLanguages.clear();
		this.mDisplayLanguages.clear();
		this.mTargetGroups.clear();

		String myProperty;
		String myListProperty;
		String[] myListValues;

		/*
		 * Parse display language and catalog language list.
		 * Check first for separate definitions, if there is no display language list,
		 * fall back to the combined language list.
		 */
		myListProperty = this.mSettingsModule.getSetting("language.gui.list");
		// With the separate lists, "language.gui.list" = "de,en" adds display languages "de" and
		// "en", whose names come from "language.gui.de.name" and "language.gui.en.name",
		// defaulting to null.
		if (myListProperty != null) {
			myListValues = myListProperty.split(PROPERTY_LIST_SEPARATOR);
			for (String currentValue : myListValues) {
				currentValue = currentValue.replace("\"", "").trim();
				this.mDisplayLanguages.add(new DisplayLanguage(currentValue, this.mSettingsModule.getSetting("language.gui." + currentValue + ".name",
						null)));
			}
		}
		// The catalog list is read whether or not the display list exists, so it can add to the
		// catalog languages produced by the combined list below.
		myProperty = this.mSettingsModule.getSetting("language.catalog.list");
		if (myProperty != null) {
			myListValues = myProperty.split(PROPERTY_LIST_SEPARATOR);
			for (String currentValue : myListValues) {
				currentValue = currentValue.replace("\"", "").trim();
				this.mCatalogLanguages.add(new CatalogLanguage(currentValue, this.mSettingsModule.getSetting("language.catalog." + currentValue
						+ ".name", null)));
			}
		}

		/*
		 * Parse Combined languages.
		 */
		if (myListProperty == null) {
			// The combined list is read only when "language.gui.list" is absent. "de_AT" adds
			// display "de" and catalog "AT", both named from "language.de_AT.name", while an entry
			// without "_" adds only a display language. "de_AT,de_CH" therefore yields two display
			// languages "de", and lookups return the first.
			myListProperty = this.mSettingsModule.getSetting("language.list");
			if (myListProperty != null) {
				myListValues = myListProperty.split(PROPERTY_LIST_SEPARATOR);
				for (String currentValue : myListValues) {
					currentValue = currentValue.replace("\"", "").trim();
					if (currentValue.contains("_")) {
						final String[] mySplit = currentValue.split("_");
						final String language = mySplit[0];
						final String country = mySplit[1];
						this.mDisplayLanguages.add(new DisplayLanguage(language, this.mSettingsModule.getSetting("language." + currentValue + ".name")));
						this.mCatalogLanguages.add(new CatalogLanguage(country, this.mSettingsModule.getSetting("language." + currentValue + ".name")));
					}
					else {
						this.mDisplayLanguages.add(new DisplayLanguage(currentValue, this.mSettingsModule.getSetting("language." + currentValue + ".name")));
					}
				}
			}
		}

		/*
		 * Parsing Target group mapping to catalogue languages
		 */
		if (this.mCatalogLanguages.size() > 0) {
			for (final CatalogLanguage catalogLanguage : this.mCatalogLanguages) {
				// For catalog "AT" the groups come from "language.catalog.AT.targetgroup.list",
				// and each group's name from "language.catalog.AT.targetgroup.<id>.name". The
				// parsed list replaces any earlier entry for that identifier.
				myProperty = this.mSettingsModule.getSetting("language." + "catalog." + catalogLanguage.getIdentifier() + ".targetgroup.list");
				if (myProperty != null) {
					myListValues = myProperty.split(this.PROPERTY_LIST_SEPARATOR);
					final List<TargetGroup> myParsedTargetGroups = new ArrayList<TargetGroup>();

					for (String currentTargetGroupIdentifier : myListValues) {
						currentTargetGroupIdentifier = currentTargetGroupIdentifier.replace("\"", "").trim();
						String targetGroupName = this.mSettingsModule.getSetting("language." + "catalog." + catalogLanguage.getIdentifier()
								+ ".targetgroup." + currentTargetGroupIdentifier + ".name");
						myParsedTargetGroups.add(new TargetGroup(currentTargetGroupIdentifier, targetGroupName));
					}

					this.mTargetGroups.put(catalogLanguage.getIdentifier(), myParsedTargetGroups);
				}
			}
		}

	}

	/**
	 * Precedence is the stored "bkdisplaylanguage", then the device default language such as "de",
	 * then the first configured display language. If none match, the selection and the stored
	 * preference are cleared.
	 */
	private void updateCurrentDisplayLanguage() {
		DisplayLanguage myDisplayLanguage = this.findDisplayLanguageByIdentifier(this.mSettingsModule.getSetting("bkdisplaylanguage"));
		if (myDisplayLanguage == null) {
			myDisplayLanguage = this.findDisplayLanguageByIdentifier(Locale.getDefault().getLanguage());
		}
		if (myDisplayLanguage == null && this.mDisplayLanguages.size() > 0) {
			myDisplayLanguage = this.mDisplayLanguages.get(0); // select first language
		}

		if (myDisplayLanguage == null) {
			this.mCurrentDisplayLanguage = null;
			this.mSettingsModule.removeString("bkdisplaylanguage", ISettingsModule.PERSISTENCE_MUTABLE_PREFERENCES);
		}
		else if (this.mCurrentDisplayLanguage == null || !myDisplayLanguage.getIdentifier().equals(this.mCurrentDisplayLanguage.getIdentifier())) {
			// setCurrentDisplayLanguage is reached only when the choice differs from the current
			// one, so an unchanged language does not reapply the locale, renotify listeners or
			// touch GCM.
			this.setCurrentDisplayLanguage(myDisplayLanguage);
		}
	}

	/**
	 * Same precedence as for display languages, but the device fallback is
	 * Locale.getDefault().getCountry(), matching catalog identifiers that are country codes, for
	 * example "AT".
	 */
	private void updateCurrentCatalogLanguage() {
		CatalogLanguage myCatalogLanguage = this.findCatalogLanguageByIdentifier(this.mSettingsModule.getSetting("bkcataloglanguage"));
		if (myCatalogLanguage == null) {
			myCatalogLanguage = this.findCatalogLanguageByIdentifier(Locale.getDefault().getCountry());
		}
		if (myCatalogLanguage == null && this.mCatalogLanguages.size() > 0) {
			myCatalogLanguage = this.mCatalogLanguages.get(0); // select first language
		}

		if (myCatalogLanguage == null) {
			this.mCurrentCatalogLanguage = null;
			this.mSettingsModule.removeString("bkcataloglanguage", ISettingsModule.PERSISTENCE_MUTABLE_PREFERENCES);
		}
		else if (this.mCurrentCatalogLanguage == null || !myCatalogLanguage.getIdentifier().equals(this.mCurrentCatalogLanguage.getIdentifier())) {
			this.setCurrentCatalogLanguage(myCatalogLanguage);
		}
	}

	/**
	 * A catalog language is chosen first if none is set, since groups are looked up under its
	 * identifier.
	 */
	private void updateCurrentTargetGroup() {
		if (this.mCurrentCatalogLanguage == null) {
			this.updateCurrentCatalogLanguage();
		}

		TargetGroup myCurrentGroup = null;
		if (this.mCurrentCatalogLanguage != null) {
			myCurrentGroup = this.findTargetGroupByIdentifier(this.mCurrentCatalogLanguage.getIdentifier(),
					this.mSettingsModule.getSetting("bktargetgroup"));
			// Falls back to the first configured group of the current catalog language when the
			// stored "bktargetgroup" is missing or not listed there.
			if (myCurrentGroup == null && this.mTargetGroups.get(this.mCurrentCatalogLanguage.getIdentifier()) != null
					&& this.mTargetGroups.get(this.mCurrentCatalogLanguage.getIdentifier()).size() > 0) {
				myCurrentGroup = this.mTargetGroups.get(this.mCurrentCatalogLanguage.getIdentifier()).get(0); // select first target group
			}
		}

		// Unlike the setters, this assigns directly: no fragment is removed. The preference is
		// rewritten to match, or removed when no group applies.
		this.mCurrentTargetGroup = myCurrentGroup;
		if (this.mCurrentTargetGroup != null) {
			this.mSettingsModule.putString("bktargetgroup", this.mCurrentTargetGroup.getIdentifier(), ISettingsModule.PERSISTENCE_MUTABLE_PREFERENCES);
		}
		else {
			this.mSettingsModule.removeString("bktargetgroup", ISettingsModule.PERSISTENCE_MUTABLE_PREFERENCES);
		}
	}

	/**
	 * <p>
	 * Creates mapping for each display language to TranslationProvider. Normally those should be once per run and not often repeated.
	 * </p>
	 */
	private void setupTranslationMapping() {
		// One provider chain is built per configured display language; an identifier missing from
		// mDisplayLanguages gets no chain.
		this.mTranslationProviders.clear();
		for (final DisplayLanguage currentDisplayLanguage : this.mDisplayLanguages) {
			this.mTranslationProviders.put(currentDisplayLanguage.getIdentifier(),
					this.setupTranslationProviderListForLanguage(currentDisplayLanguage.getIdentifier()));
		}
	}

	/**
	 * <p>
	 * List of all available translation methods.
	 * </p>
	 */
	private List<AbstractTranslationProvider> setupTranslationProviderListForLanguage(final String pLanguageIdentifier) {
		// The add order below sets translation priority: Haxe localization first, Android
		// resources second and the Haxe provider that also takes the settings module last.
		final List<AbstractTranslationProvider> providers = new ArrayList<AbstractTranslationProvider>();

		providers.add(new HxLocalizationTranslationProvider(pLanguageIdentifier, this.mAppModule, this.mHxLanguageService));
		providers.add(new AndroidTranslationProvider(pLanguageIdentifier, this.mAppModule));
		providers.add(new HxTranslationProvider(pLanguageIdentifier, this.mAppModule, this.mSettingsModule, this.mHxLanguageService));

		return providers;
	}

	/**
	 * Checks if the specified combination of catalog language and target group is valid
	 * 
	 * @param pCatalogLanguage
	 * @param pTargetGroup
	 * @return true if is valid combination, else false
	 */
	@SuppressWarnings("SimplifiableIfStatement")
	private boolean catalogLanguageHasTargetGroup(final CatalogLanguage pCatalogLanguage, final TargetGroup pTargetGroup) {
		// Any null argument yields false, so setCurrentTargetGroup rejects a selection when no
		// catalog language is set.
		if (pCatalogLanguage == null || pTargetGroup == null || this.mTargetGroups == null) {
			return false;
		}
		// List.contains compares with TargetGroup.equals, so the group must be equal to an entry
		// parsed for that catalog language.
		return this.mTargetGroups.containsKey(pCatalogLanguage.getIdentifier()) && this.mTargetGroups.get(pCatalogLanguage.getIdentifier()).contains(pTargetGroup);
	}
}
