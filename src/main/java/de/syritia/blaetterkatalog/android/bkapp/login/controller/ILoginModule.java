package de.syritia.blaetterkatalog.android.bkapp.login.controller;

import android.os.Bundle;

import de.syritia.blaetterkatalog.android.bkapp.login.model.ILoginListener;
import de.syritia.blaetterkatalog.android.bkapp.login.model.LoginUser;
import de.syritia.blaetterkatalog.android.bkapp.login.view.LoginFragment;

import org.velritor.nme.HaxeObject;

/**
 * Login and logout of the current user, the login form and the Haxe callback told of the results.
 */
public interface ILoginModule extends ILoginListener {

    LoginFragment provideLoginFragment(boolean asWizardFragment);

    LoginFragment provideLoginFragment();

    Bundle provideLoginFragmentArguments();

    void login(String pUsername, String pPassword);

    void logout(String... pLogoutData);

    boolean isLoggedIn();

    LoginUser getCurrentUser();

    HaxeObject getHxCallback();

    void setHxCallback(HaxeObject pHxCallback);
}
