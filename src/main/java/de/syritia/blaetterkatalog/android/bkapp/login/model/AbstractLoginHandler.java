package de.syritia.blaetterkatalog.android.bkapp.login.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The abstract login-handler. The login-handler won't do much. You have to implement this class and its abstract
 * methods, because every loginhandler works differently.
 */
public abstract class AbstractLoginHandler {

    private static final String LOG_TAG = "AbstractLoginHandler";

    /** The list of all registered login-listener. */
    protected final List<ILoginListener> loginListener = new ArrayList<ILoginListener>();
    /** The login-Uri. */
    protected String loginUri = null;
    /** The logout-Uri. */
    protected String logoutUri = null;

    /**
     * Adds a login-listener to the list.
     *
     * @param pLoginListener
     *            The login-listener.
     * @return True, if the login-listener has been added successfully, false otherwise.
     * @see java.util.List#add(Object)
     */
    public boolean addLoginListener(final ILoginListener pLoginListener) {
        // Duplicates are rejected, so each listener is notified at most once per event. New
        // listeners are appended, so notification follows registration order.
        return !loginListener.contains(pLoginListener) ? loginListener.add(pLoginListener) : false;
    }

    /**
     * Removes the given login-listener from the list.
     *
     * @param pLoginListener
     *            The login-listener to remove.
     * @return True, if the login-listener has been removed successfully, false otherwise.
     * @see java.util.List#remove(Object)
     */
    public boolean removeLoginListener(final ILoginListener pLoginListener) {
        // Returns false and changes nothing if the listener was never registered.
        return loginListener.contains(pLoginListener) ? loginListener.remove(pLoginListener) : false;
    }

    /**
     * Login the user with the given username and password.
     *
     * @param pUsername
     *            The name of the user.
     * @param pPassword
     *            The password of the user.
     * @param pAdditional
     *            Varargs for additional parameters needed.
     */
    public abstract void login(final String pUsername, final String pPassword, final String... pAdditional);

    /**
     * Logout the current user.
     *
     * @param pAdditional
     *            Varargs for additional parameters needed.
     */
    public abstract void logout(final String... pAdditional);

    /**
     * Is being called if the login was not successful.
     *
     * @param pErrorCode
     *            The error-code received from the server.
     * @param pErrorMessage
     *            The error-message received from the server.
     */
    protected void handleLoginFailure(final int pErrorCode, final String pErrorMessage) {
        // Only the code reaches the listeners; the server message goes to the log and nowhere
        // else. Subclasses pass -1 for failures detected before or outside the server's reply.
        Log.e(LOG_TAG, "Login failure with code: '" + pErrorCode + "' and message: '" + pErrorMessage + "'.");
        // Listeners must not add or remove listeners from inside a callback, or the for-each over
        // the ArrayList throws ConcurrentModificationException. Callbacks run on whichever thread
        // calls this method, which may be a background thread.
        for (ILoginListener curLoginListener : loginListener) {
            curLoginListener.onLoginFailure(pErrorCode);
        }
    }

    /** Is being called if the login was successfully. */
    protected void handleLoginSuccess() {
        Log.i(LOG_TAG, "Login success.");
        for (ILoginListener curLoginListener : loginListener) {
            curLoginListener.onLoginSuccess();
        }
    }

    /**
     * Is being called if the logout was not successful.
     *
     * @param pErrorCode
     *            The error-code received from the server.
     * @param pErrorMessage
     *            The error-message received from the server.
     */
    protected void handleLogoutFailure(final int pErrorCode, final String pErrorMessage) {
        Log.e(LOG_TAG, "Logout failure with code: '" + pErrorCode + "' and message: '" + pErrorMessage + "'.");
        // Same rules as for login: registration order, and no listener changes during the loop.
        for (ILoginListener curLogoutListener : loginListener) {
            curLogoutListener.onLogoutFailure(pErrorCode);
        }
    }

    /** Is being called if the logout was successfully. */
    protected void handleLogoutSuccess() {
        Log.i(LOG_TAG, "Logout success.");
        for (ILoginListener curLogoutListener : loginListener) {
            curLogoutListener.onLogoutSuccess();
        }
    }

    /**
     * @return The login-uri.
     */
    public String getLoginUri() {
        return loginUri;
    }

    /**
     * Sets the login-uri of this loginhandler.
     *
     * @param pLoginUri
     *            The login-uri.
     */
    public void setLoginUri(final String pLoginUri) {
        // Subclasses may append query parameters to this field during login, so the value read
        // back can differ from the one set here.
        loginUri = pLoginUri;
    }

    /**
     * @return The logout-uri.
     */
    public String getLogoutUri() {
        return logoutUri;
    }

    /**
     * Sets the logout-uri of this loginhandler.
     *
     * @param logoutUri
     *            The logout-uri.
     */
    public void setLogoutUri(final String logoutUri) {
        // logout() may likewise append udid and name to this field.
        this.logoutUri = logoutUri;
    }
}
