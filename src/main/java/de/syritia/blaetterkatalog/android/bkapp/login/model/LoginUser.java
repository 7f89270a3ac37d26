/*
 * Holds a username and password fixed at construction; both fields are final, and the getters hand
 * them back exactly as given, null included.
 */
package de.syritia.blaetterkatalog.android.bkapp.login.model;

/**
 * A user with the password in plain text.
 */
public class LoginUser {

    private final String mUsername;
    private final String mPassword;

    public LoginUser(final String pUsername, final String pPassword) {
        mUsername = pUsername;
        mPassword = pPassword;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }
}
