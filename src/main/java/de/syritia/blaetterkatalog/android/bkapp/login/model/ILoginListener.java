package de.syritia.blaetterkatalog.android.bkapp.login.model;

/**
 * The interface for every component that is interested in the result of the login.
 */
public interface ILoginListener {

    /** Is being called if the login was not successful. */
    public void onLoginFailure(final int pErrorCode);

    /** Is being called if the login was successfully. */
    public void onLoginSuccess();

    /** Is being called if the logout was not successful. */
    public void onLogoutFailure(final int pErrorCode);

    /** Is being called if the logout was successfully. */
    public void onLogoutSuccess();

}
