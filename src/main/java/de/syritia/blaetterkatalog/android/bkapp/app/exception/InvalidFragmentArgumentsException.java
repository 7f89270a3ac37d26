package de.syritia.blaetterkatalog.android.bkapp.app.exception;

/**
 * Thrown by a fragment's argument check when its arguments are missing or invalid.
 */
public class InvalidFragmentArgumentsException extends Exception {

    public InvalidFragmentArgumentsException(String pMessage) {
        super(pMessage);
    }
}
