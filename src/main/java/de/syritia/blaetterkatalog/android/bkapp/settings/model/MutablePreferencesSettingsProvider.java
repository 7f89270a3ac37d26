package de.syritia.blaetterkatalog.android.bkapp.settings.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.SettingsModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of {@link ISettingsProvider} and {@link ISettingsPersistence} backed by a
 * mutable shared-preferences file.
 * <p>
 * Values can be added, updated, removed and retrieved during app runtime. Values changed through
 * this provider are also kept in memory until they are found in the shared preferences.
 * </p>
 */
@SuppressWarnings({"BooleanMethodIsAlwaysInverted", "unused"})
public class MutablePreferencesSettingsProvider
    implements ISettingsProvider, ISettingsPersistence {

  //==============================================
  // Constants
  //==============================================

  private static final String LOG_TAG = "DefaultSettingsProvider";

  /**
   * Default shared preference instance identifier.
   */
  private static final String SHARED_PREF_IDENTIFIER = "bkAppMutablePrefs";

  //==============================================
  // Fields
  //==============================================

  /**
   * Identifier of the mutable shared-preferences file.
   */
  private final String mMutablePrefIdentifier;

  /**
   * Shared-preferences instance.
   */
  private SharedPreferences mMutablePreferences;

  /**
   * Current editor instance.
   */
  private SharedPreferences.Editor mCurrentEditor;

  /**
   * Settings values have been changed within application.
   */
  private Map<String, String> mChangedEntries = new HashMap<>();

  /**
   * Application framework instance.
   */
  private final AppModule mAppModule;

  /**
   * Settings module instance.
   */
  private final SettingsModule mSettingsModule;

  //==============================================
  // Constructors
  //==============================================

  /**
   * Standard constructor.
   */
  public MutablePreferencesSettingsProvider(final AppModule pAppModule,
                                            final SettingsModule pSettingsModule) {
    mAppModule = pAppModule;
    mSettingsModule = pSettingsModule;

    // An application setting can override the file name. Without one, "bkAppMutablePrefs" is used.
    mMutablePrefIdentifier = mSettingsModule.getApplicationSetting("settings.provider.mutable.prefidentifier", SHARED_PREF_IDENTIFIER);

    // The preferences are loaded at construction so the provider can be used right away. update()
    // reloads them later.
    update();
  }

  //==============================================
  // Methods
  //==============================================

  /**
   * Reloads the mutable shared-preferences instance.
   */
  @Override
  public void update() {
    // MODE_PRIVATE keeps the file readable by this app only.
    mMutablePreferences = mAppModule.provideAppContext().getSharedPreferences(mMutablePrefIdentifier, Context.MODE_PRIVATE);
  }

  /**
   * Persists string value into shared-preferences with specific key.
   * <p>
   * <b>Note:</b> When this method is called, a value will be persisted, added or updated regardless
   * if it exists already or not.
   * </p>
   *
   * @param pKey   Key to store value
   * @param pValue Value to be stored
   *
   * @see SharedPreferences#edit()
   * @see SharedPreferences.Editor
   */
  @Override
  public void putString(final String pKey, final String pValue) {
    if (mMutablePreferences != null) {

      // The value is kept in memory before the write, so reads return it even before the
      // asynchronous apply() reaches the preferences. It is recorded even if the editor cannot be
      // fetched.
      mChangedEntries.put(pKey, pValue);

      SharedPreferences.Editor editor = fetchEditor();
      if (editor != null) {
        editor.putString(pKey, pValue);
        // commit() fetches the same cached editor and applies everything queued on it.
        commit();
      } else {
        Log.e(LOG_TAG, "Can't persist: '" + pKey + "'. Editor can't be retrieved.");
      }
    } else {
      Log.e(LOG_TAG, "Can't persist: '" + pKey + "'. Preference instance is null.");
    }
  }

  /**
   * Removes a value persisted in shared preferences with specific key.
   *
   * @param pKey Key to delete value.
   *
   * @see SharedPreferences#edit()
   * @see SharedPreferences.Editor
   */
  @Override
  public void removeString(final String pKey) {
    // The pending entry is dropped too, so a later getAsString can't write the removed value back.
    mChangedEntries.remove(pKey);
    if (mMutablePreferences != null) {
      SharedPreferences.Editor editor = fetchEditor();
      if (editor != null) {
        editor.remove(pKey);
        commit();
      } else {
        Log.e(LOG_TAG, "Can't remove: '" + pKey + "'. Editor can't be retrieved.");
      }
    } else {
      Log.e(LOG_TAG, "Can't remove: '" + pKey + "'. SharedPreference-Instance is null.");

    }
  }

  /**
   * Checks if passed settings key exists in mutable preferences.
   *
   * @param pKey Key to lookup for in mutable preferences.
   *
   * @return {@code true} if key exists, {@code false} otherwise
   */
  @Override
  public boolean hasSettingsKey(String pKey) {
    // A key counts as present if it is stored or still pending in memory. The result is always
    // false while the preferences are null, even when entries are pending.
    return mMutablePreferences != null && (mMutablePreferences.contains(pKey) || mChangedEntries.containsKey(pKey));
  }

  /**
   * Retrieves settings value for given key as String.<br/>
   * If a value for specific key is not existing, the method returns {@code null}.
   *
   * @param pKey Key to fetch value
   *
   * @return Value for given key
   *
   * @see ISettingsProvider#getAsString(String, String)
   */
  @Override
  public String getAsString(String pKey) {
    return getAsString(pKey, null);
  }

  /**
   * Retrieves value from shared-preferences for given key, if exists -
   * or else default-value.
   *
   * @param pKey          Key to fetch value
   * @param pDefaultValue Default value, if key does not exist
   *
   * @return Value for given key
   */
  @Override
  public String getAsString(String pKey, String pDefaultValue) {
    if (hasSettingsKey(pKey)) {
      String myExistingValue = mMutablePreferences.getString(pKey, pDefaultValue);

      // If the stored value already equals the pending one, the pending entry is dropped and the
      // stored value is returned. If they differ, the pending value is written again and returned.
      // For example, putString("a", "1") followed by a read before the file holds "1" returns "1"
      // and rewrites it. Once the file holds "1", the entry is removed. A pending null differs from
      // any stored value.
      if (mChangedEntries.containsKey(pKey) && myExistingValue != null && myExistingValue.equals(mChangedEntries.get(pKey))) {
        mChangedEntries.remove(pKey);
        pDefaultValue = mMutablePreferences.getString(pKey, pDefaultValue);
      } else if (mChangedEntries.containsKey(pKey)) {
        // changed value not yet in the preferences: persist it again
        SharedPreferences.Editor editor = fetchEditor();
        if (editor != null) {
          editor.putString(pKey, mChangedEntries.get(pKey));
          commit();
        } else {
          Log.e(LOG_TAG, "Can't persist: '" + pKey + "'. Editor can't be retrieved.");
        }

        pDefaultValue = mChangedEntries.get(pKey);
      } else {
        pDefaultValue = mMutablePreferences.getString(pKey, pDefaultValue);
      }
    }

    // For an unknown key, the caller's default comes back unchanged. The one-argument overload
    // passes null.
    return pDefaultValue;
  }

  /**
   * Commits all current changes in this preference-file.
   *
   * @see SharedPreferences.Editor#apply()
   * @see SharedPreferences.Editor
   * @see SharedPreferences#edit()
   */
  @Override
  public void commit() {
    SharedPreferences.Editor editor = fetchEditor();
    if (editor != null) {
      // apply() updates the in-memory preferences at once and writes to disk asynchronously,
      // without reporting failure.
      editor.apply();
    } else {
      Log.e(LOG_TAG, "Can't execute commit on Preferences: Editor can't be retrieved.");
    }
  }

  /**
   * Returns the preferences editor instance, creating it on first use.
   *
   * @return Preferences editor instance or {@code null} if current preferences are {@code null}.
   */
  @SuppressLint("CommitPrefEdits")
  private SharedPreferences.Editor fetchEditor() {
    // A single editor is created lazily and reused for every write. It is applied in commit(), not
    // where it is created, which is why the lint check is suppressed.
    if (mMutablePreferences == null) {
      return null;
    } else {
      if (mCurrentEditor == null) {
        mCurrentEditor = mMutablePreferences.edit();
      }

      return mCurrentEditor;
    }
  }
}
