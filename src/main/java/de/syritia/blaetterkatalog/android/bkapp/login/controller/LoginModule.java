package de.syritia.blaetterkatalog.android.bkapp.login.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.app.exception.ModuleInitException;
import de.syritia.blaetterkatalog.android.bkapp.app.view.IOnFragmentCloseListener;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.CatalogLanguage;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.TargetGroup;
import de.syritia.blaetterkatalog.android.bkapp.login.model.AbstractLoginHandler;
import de.syritia.blaetterkatalog.android.bkapp.login.model.LoginUser;
import de.syritia.blaetterkatalog.android.bkapp.login.view.LoginFragment;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;

import java.io.UnsupportedEncodingException;

import org.velritor.nme.HaxeObject;

/**
 * Connects the login handler with the UI, the stored credentials in settings and the optional Haxe
 * callback.
 */
public class LoginModule implements ILoginModule, IOnFragmentCloseListener {

	private static final String LOG_TAG = LoginModule.class.getSimpleName();
	
	protected final AppModule mAppModule;
	protected final ISettingsModule mSettingsModule;
	protected final ILocalizationModule mLocalizationModule;
	protected final AbstractLoginHandler mLoginHandler;

	private LoginFragment mCurrentLoginFragment;
	private LoginUser mCurrentUser;
	private HaxeObject mHxCallback;
	private ProgressDialog mProgressDialog;
	
	//Temporary username/password data of the user currently logging in
	private String mTmpUsername, mTmpPassword;
	
	/**
	 * Every dependency except the Haxe callback is required; a missing one raises
	 * ModuleInitException.
	 */
	public LoginModule(AppModule pAppModule, ISettingsModule pSettingsModule, ILocalizationModule pLocalizationModule, AbstractLoginHandler pLoginHandler, HaxeObject pHxCallback) throws ModuleInitException {
		
		//Check for initial settings
		if( pAppModule == null )
			throw new ModuleInitException(LOG_TAG + " missing dependency: 'AppModule'.");
		if( pSettingsModule == null )
			throw new ModuleInitException(LOG_TAG + " missing dependency: 'SettingsModule'.");
		if( pLocalizationModule == null )
			throw new ModuleInitException(LOG_TAG + " missing dependency: 'LocalizationModule'.");
		if( pLoginHandler == null )
			throw new ModuleInitException(LOG_TAG + " missing handler: 'LoginHandler'.");
		
		
		mAppModule = pAppModule;
		mSettingsModule = pSettingsModule;
		mLocalizationModule = pLocalizationModule;
		mLoginHandler = pLoginHandler;
		// Registers this module so the handler's success and failure callbacks arrive here.
		mLoginHandler.addLoginListener(this);
		
		//Create the current user instance from settings
		if( mSettingsModule.getSetting("loginUsername") != null && mSettingsModule.getSetting("loginPassword") != null ) {
			
			String myDecryptedPw = null;
		
			//Get the encrypted password out of the settings
			String myEncryptedPw = mSettingsModule.getSetting("loginPassword");
			
			//Decrypt the encrypted password bytes to get a readable representation for the user again
			try {
				// Stays null if the UTF-8 conversion throws, which leaves mCurrentUser null.
				myDecryptedPw = new String(mAppModule.provideHxCompatCryption().decrypt(myEncryptedPw.getBytes("UTF-8")), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e(LOG_TAG, "Can't fetch 'UTF-8'-Bytes from Encrypted Bytes: '" + myEncryptedPw + "'.");
			}
			
			if( myDecryptedPw != null )
				mCurrentUser = new LoginUser(mSettingsModule.getSetting("loginUsername"), myDecryptedPw);
			else {
				mCurrentUser = null;
				Log.e(LOG_TAG, "Error decrypting password.");
			}
		} else
			mCurrentUser = null;
		
		mHxCallback = pHxCallback;
		
		//Initialize the LoadingComponent
		if( mAppModule.provideAppContext() instanceof Activity ) {
			((Activity)mAppModule.provideAppContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The dialog is built on the UI thread and only when the context is an
					// Activity. login() and logout() show it, and the callbacks hide it.
					mProgressDialog = new ProgressDialog(mAppModule.provideAppContext());
					mProgressDialog.setCancelable(false);
				}
			});
		}
	}
	
	/**
	 * Same as the main constructor, with no Haxe callback.
	 */
	public LoginModule(AppModule pAppModule, ISettingsModule pSettingsModule, ILocalizationModule pLocalizationModule, AbstractLoginHandler pLoginHandler) throws ModuleInitException {
			this(pAppModule, pSettingsModule, pLocalizationModule, pLoginHandler, null);
	}
	
	/**
	 * Creates a Fragment which contains a login form.
	 */
	@Override
	public LoginFragment provideLoginFragment(boolean asWizardFragment){
		
		//Create the instance of the LoginFragment
		mCurrentLoginFragment = new LoginFragment();
		mCurrentLoginFragment.setFragmentTag("login");
		mCurrentLoginFragment.setFragmentTitle(mLocalizationModule.translate("login.fragment.title", "Login"));
		mCurrentLoginFragment.registerOnFragmentCloseListener(this);
		
		//Generate the base arguments
		Bundle fragmentArgs = provideLoginFragmentArguments();

		//Append wizard arguments to the bundle
		fragmentArgs.putBoolean("argLoginIsWizard", asWizardFragment);
		
		//Pass the created arguments to the fragment
		mCurrentLoginFragment.setArguments(fragmentArgs);
		
		return mCurrentLoginFragment;
	}
	
	@Override
	public LoginFragment provideLoginFragment() {
		return this.provideLoginFragment(false);
	}
	
	@Override
	public void login(final String pUsername, final String pPassword) {
		
		//show loading component
		if( mAppModule.provideAppContext() instanceof Activity ) {
			((Activity)mAppModule.provideAppContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressDialog.setMessage(mLocalizationModule.translate("login.loadingcomponent.title", "Logging on..."));
					mProgressDialog.show();
				}
			});
		}

		//Save the user currently logging in for later use
		mTmpUsername = pUsername;
		// Kept until the handler reports back, so onLoginSuccess can store and broadcast them.
		// Every callback except onLogoutSuccess's storage step clears them.
		mTmpPassword = pPassword;
		
		//Start login request in an extra thread
		Thread myLoginThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The URL is resolved on the worker thread just before each request, so it follows
				// the catalog language, target group and locale current at that moment.
				final String loginUrl = createLoginUriFromSettings();
				mLoginHandler.setLoginUri(loginUrl);
				mLoginHandler.login(pUsername, pPassword, mSettingsModule.getSetting("bkudid"));
			}
		});
		
		//Start the login thread
		myLoginThread.start();
	}

	@Override
	public void logout(final String... pLogoutData) {
		
		//show loading component
		if( mAppModule.provideAppContext() instanceof Activity ) {
			((Activity)mAppModule.provideAppContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressDialog.setMessage(mLocalizationModule.translate("login.msg.logout", "Logging off..."));
					mProgressDialog.show();
				}
			});
		}

		//Start logout request in an extra thread
		Thread myLogoffThread = new Thread(new Runnable() {
			@Override
			public void run() {
				final String logoutUrl = createLogoutUriFromSettings();
				mLoginHandler.setLogoutUri(logoutUrl);
				// With two or more values, only the first two are passed on and any extra are
				// ignored. With fewer, including none, the handler's no-argument logout is used.
				if( pLogoutData.length >= 2 )
					mLoginHandler.logout(pLogoutData[0], pLogoutData[1]);
				else
					mLoginHandler.logout();
			}
		});
		
		//Start the logout thread
		myLogoffThread.start();
		
	}
	
	@Override
	public Bundle provideLoginFragmentArguments() {
		
		//Generate the base arguments
		Bundle loginFragmentArguments = new Bundle();
		
		//If there is already a user logged in, append its username & password to the arguments
		if( mCurrentUser != null ) {
			loginFragmentArguments.putString("loginUsername", mCurrentUser.getUsername());
			// The password is placed into the arguments in decrypted form.
			loginFragmentArguments.putString("loginPassword", mCurrentUser.getPassword());
		}
		
		if( mHxCallback != null )
			loginFragmentArguments.putParcelable("argLoginHxCallback", mHxCallback);
		
		return loginFragmentArguments;
	}
	
	@Override
	public LoginUser getCurrentUser() {
		return mCurrentUser;
	}

	@Override
	public HaxeObject getHxCallback() {
		return mHxCallback;
	}
	
	@Override
	public void setHxCallback(HaxeObject pHxCallback) {
		mHxCallback = pHxCallback;
	}
	
	@Override
	public boolean isLoggedIn() {
		// Lazy reload: when no user is held, a stored username and password are decrypted and
		// cached in mCurrentUser. So this check can change state, and a decryption error leaves it
		// false.
		if( mCurrentUser == null ) {
			
			//Check for stored username & password
			if( mSettingsModule.getSetting("loginUsername") != null && mSettingsModule.getSetting("loginPassword") != null ) {
				
				String myDecryptedPw = null;
				
				//Get the encrypted password out of the settings
				String myEncryptedPw = mSettingsModule.getSetting("loginPassword");
				
				//Decrypt the encrypted password bytes to get a readable representation for the user again
				try {
					myDecryptedPw = new String(mAppModule.provideHxCompatCryption().decrypt(myEncryptedPw.getBytes("UTF-8")), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Log.e(LOG_TAG, "Can't fetch 'UTF-8'-Bytes from Encrypted Bytes: '" + myEncryptedPw + "'.");
				}
				
				if( myDecryptedPw != null ) {
					mCurrentUser = new LoginUser(mSettingsModule.getSetting("loginUsername"), myDecryptedPw);
					return true;
				} else {
					Log.e(LOG_TAG, "Error decrypting password.");
					mCurrentUser = null;
					return false;
				}
			}
			return false;

		} else {
			// An empty password still counts as logged in, but an empty username does not.
			if( mCurrentUser.getUsername() != null && !mCurrentUser.getUsername().isEmpty() && mCurrentUser.getPassword() != null )
				return true;
			else
				return false;
		}
	}
	
	@Override
	public void onLoginSuccess() {
		
		// All work happens on the UI thread of the Activity. With any other context, a successful
		// login is neither stored nor reported.
		if( mAppModule.provideAppContext() instanceof Activity ) {
			
			((Activity)mAppModule.provideAppContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					//Hide the loading component
					mProgressDialog.hide();
					
					//break up if failure
					if( mTmpPassword == null || mTmpUsername == null || mTmpUsername.isEmpty() )
						return;
					
					//Generate the raw password bytes of the given password
					byte[] myPasswordBytes = null;
					try {
						myPasswordBytes = mTmpPassword.getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						Log.e(LOG_TAG, "Can't fetch 'UTF-8'-Bytes from Password.");
					}
					
					if( myPasswordBytes == null )
						return;
					
					//Encrypt the password for safe storage
					byte[] myCryptedPwd = mAppModule.provideHxCompatCryption().encrypt(myPasswordBytes);

					if( myCryptedPwd != null ) {
						// The encrypted bytes become a string with every line break and space
						// removed, so the settings value is one unbroken token. The constructor
						// and isLoggedIn() read it back through its UTF-8 bytes.
						String myEncryptedPw = new String(myCryptedPwd);
						myEncryptedPw = myEncryptedPw.replaceAll("\r\n", "");
						myEncryptedPw = myEncryptedPw.replaceAll("\r", "");
						myEncryptedPw = myEncryptedPw.replaceAll("\n", "");
						myEncryptedPw = myEncryptedPw.replaceAll(" ", "");
						
						//Save username & password to remember the user
						mSettingsModule.putString("loginUsername", mTmpUsername, ISettingsModule.PERSISTENCE_MUTABLE_PREFERENCES);
						mSettingsModule.putString("loginPassword", myEncryptedPw, ISettingsModule.PERSISTENCE_MUTABLE_PREFERENCES);
						
						//Set the current user variable
						mCurrentUser = new LoginUser(mTmpUsername, mTmpPassword);
						
						//Broadcast the successful login
						if( mHxCallback != null) {
							Log.i(LOG_TAG, "Calling HxCb");
							// This has to run before resetTemporaryData(), because the callback
							// receives the temporary username and password.
							mHxCallback.call2("onLoginSuccess", mTmpUsername, mTmpPassword);
						} else
							Log.w(LOG_TAG, "HxCb is null.");
						
						//Delete temporary username/password data
						resetTemporaryData();
						
						// Only the fragment most recently created by provideLoginFragment is
						// updated. A non-wizard fragment is removed only while it is added.
						if( mCurrentLoginFragment != null ) {
							
							//Update the fragment (to show the new status or do other things in it)
							mCurrentLoginFragment.update();
							
							//Remove the fragment if it was launched standalone
							if( !mCurrentLoginFragment.mIsWizardFragment ) {
								if( mCurrentLoginFragment.isAdded() )
									mCurrentLoginFragment.removeFromParent();
							}
						} else
							Log.w(LOG_TAG, "Can't update LoginFragment because it's null (and should not be).");
						
						//Notify the user of the login success
						Toast.makeText(mAppModule.provideAppContext(), mLocalizationModule.translate("login.loginrequest.success", "Login success"), Toast.LENGTH_SHORT).show();
						
					} else {
						Log.e(LOG_TAG, "Error encrypting password.");
					}
				}
			});	
		}
	}

	@Override
	public void onLoginFailure(int pErrorCode) {
		
		if( mAppModule.provideAppContext() instanceof Activity ) {
			
			((Activity)mAppModule.provideAppContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					//Hide the loading component
					mProgressDialog.hide();
					
					//Set the current user variable
					mCurrentUser = null;
					
					//on code failure broadcast failure
					if( mHxCallback != null)
						mHxCallback.call0("onLoginFailure");
					
					//Delete temporary username/password data
					resetTemporaryData();
					
					//Message the user for failed login
					Toast.makeText(mAppModule.provideAppContext(), mLocalizationModule.translate("login.loginrequest.failure", "Login failure"), Toast.LENGTH_SHORT).show();
				}
			});	
		}
	}	
	
	@Override
	public void onLogoutSuccess() {
		
		if( mAppModule.provideAppContext() instanceof Activity ) {
			
			((Activity)mAppModule.provideAppContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//Hide the loading component
					mProgressDialog.hide();
					
					//Set the current user variable
					mCurrentUser = null;
					
					//Delete temporary username/password data
					resetTemporaryData();
					
					//Remove the current user
					mSettingsModule.removeString("loginUsername", ISettingsModule.PERSISTENCE_MUTABLE_PREFERENCES);
					mSettingsModule.removeString("loginPassword", ISettingsModule.PERSISTENCE_MUTABLE_PREFERENCES);
					
					//broadcast success
					if( mHxCallback != null) {
						Log.d(LOG_TAG, "Logout success. Calling HxCb.");
						mHxCallback.call0("onLogoutSuccess");
					}
					
					//Update the fragment (or close if it was launched standalone)
					if( mCurrentLoginFragment != null && mCurrentLoginFragment.isAdded() ) {
						mCurrentLoginFragment.update();
						if( !mCurrentLoginFragment.mIsWizardFragment )
							mCurrentLoginFragment.removeFromParent();
					}
				}
			});	
		}
	}
	
	@Override
	public void onLogoutFailure(int pErrorCode) {
		
		if( mAppModule.provideAppContext() instanceof Activity ) {
			
			((Activity)mAppModule.provideAppContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					//Hide the loading component
					mProgressDialog.hide();
					
					//on code failure broadcast failure
					if( mHxCallback != null)
						mHxCallback.call0("onLogoutFailure");
					
					//Delete temporary username/password data
					resetTemporaryData();
					
					//Message for user failed logout
					Toast.makeText(mAppModule.provideAppContext(), mLocalizationModule.translate("login.logoutrequest.failure", "Logout failure"), Toast.LENGTH_SHORT).show();
				}
			});	
		}

	}

	@Override
	public void onFragmentClose(Fragment closingFragment) {
		// Other fragments reporting a close are ignored.
		if( closingFragment == mCurrentLoginFragment ) {

			//Hide loading dialog (there is none unless the context is an Activity)
			if( mProgressDialog != null )
				mProgressDialog.hide();
			
			InputMethodManager myImm = (InputMethodManager)mAppModule.provideAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			
			if(myImm != null) {
				
				View myFragmentView = closingFragment.getView();

			    if( myFragmentView != null ) {
					// Hides the soft keyboard. This is skipped when the fragment has no view.
					myImm.hideSoftInputFromWindow(myFragmentView.getWindowToken(), 0);
			    }
			}
			
			if( mHxCallback != null )
				mHxCallback.call0("onLoginClose");
		}
	}
	
	/**
	 * Clears the credentials held between login() and the handler's response.
	 */
	private void resetTemporaryData() {
		mTmpUsername = null;
		mTmpPassword = null;
	}
	
	/**
	 * Creates a complete login-url using the configuration matching
	 * for the current application settings, to send a login request to the server.
	 * <br/>
	 * <br/>
	 * It will try to use the following settings in order:<br/>
	 * 1&#046; <code>language.catalog.&lt;catalog&gt;.targetgroup.&lt;targetgroup&gt;.login.url</code><br/>
	 * 2&#046; <code>language.catalog.&lt;catalog&gt;.login.url</code><br/>
	 * 3&#046; <code>language.&lt;locale&gt;.login.url</code><br/>
	 * 4&#046; <code>login.url</code><br/>
	 * @return A complete login url to use for login, retrieved from settings.
	 */
	private String createLoginUriFromSettings() {
		
		String myResult = null;
		String mySettingsString = null;
		TargetGroup myCurrentTargetGrp = mLocalizationModule.getCurrentTargetGroup();
		CatalogLanguage myCurrentCatLang = mLocalizationModule.getCurrentCatalogLanguage();
		String myLocale = mLocalizationModule.getExternalIdentifier();
		
		if( myCurrentTargetGrp != null && myCurrentCatLang != null ) {
			mySettingsString = "language.catalog."+ myCurrentCatLang.getIdentifier();
			mySettingsString += ".targetgroup." + myCurrentTargetGrp.getIdentifier() + ".login.url";
		}
		
		// Fallback chain, tested with getSetting(key, null). A catalog "de" and target group "b2b"
		// try "language.catalog.de.targetgroup.b2b.login.url", then
		// "language.catalog.de.login.url", then "language.<locale>.login.url". If a level has no
		// catalog or locale, the previous key is kept and tested again.
		if( mySettingsString == null || mSettingsModule.getSetting(mySettingsString, null) == null ) {
			if( myCurrentCatLang != null )
				mySettingsString = "language.catalog."+ myCurrentCatLang.getIdentifier() + ".login.url";
		}
		
		if( mySettingsString == null || mSettingsModule.getSetting(mySettingsString, null) == null ) {
			if( myLocale != null )
				mySettingsString = "language." + myLocale + ".login.url";
		}
		
		// The last step always sets "login.url", so the null check below always passes, and the
		// result is whatever that key holds.
		if( mySettingsString == null || mSettingsModule.getSetting(mySettingsString, null) == null ) {
			mySettingsString = "login.url";
		}
		
		if( mySettingsString != null )
			myResult = mSettingsModule.getSetting(mySettingsString);
		
		return myResult;
	}
	
	/**
	 * Creates a complete logout-url using the configuration matching
	 * for the current application settings, to send a logout request to the server.
	 * <br/>
	 * <br/>
	 * It will try to use the following settings in order:<br/>
	 * 1&#046; <code>language.catalog.&lt;catalog&gt;.targetgroup.&lt;targetgroup&gt;.logout.url</code><br/>
	 * 2&#046; <code>language.catalog.&lt;catalog&gt;.logout.url</code><br/>
	 * 3&#046; <code>language.&lt;locale&gt;.logout.url</code><br/>
	 * 4&#046; <code>logout.url</code><br/>
	 * @return A complete logout url to use for logout, retrieved from settings.
	 */
	private String createLogoutUriFromSettings() {
		
		String myResult = null;
		String mySettingsString = null;
		TargetGroup myCurrentTargetGrp = mLocalizationModule.getCurrentTargetGroup();
		CatalogLanguage myCurrentCatLang = mLocalizationModule.getCurrentCatalogLanguage();
		String myLocale = mLocalizationModule.getExternalIdentifier();
		
		if( myCurrentTargetGrp != null && myCurrentCatLang != null ) {
			mySettingsString = "language.catalog."+ myCurrentCatLang.getIdentifier();
			mySettingsString += ".targetgroup." + myCurrentTargetGrp.getIdentifier() + ".logout.url";
		}
		
		// Same fallback chain as the login URL, using ".logout.url" keys.
		if( mySettingsString == null || mSettingsModule.getSetting(mySettingsString, null) == null ) {
			if( myCurrentCatLang != null )
				mySettingsString = "language.catalog."+ myCurrentCatLang.getIdentifier() + ".logout.url";
		}
		
		if( mySettingsString == null || mSettingsModule.getSetting(mySettingsString, null) == null ) {
			if( myLocale != null )
				mySettingsString = "language." + myLocale + ".logout.url";
		}
		
		if( mySettingsString == null || mSettingsModule.getSetting(mySettingsString, null) == null ) {
			mySettingsString = "logout.url";
		}
		
		if( mySettingsString != null )
			myResult = mSettingsModule.getSetting(mySettingsString);
		
		return myResult;
	}
	
}
