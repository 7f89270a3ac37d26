package de.syritia.blaetterkatalog.android.bkapp.app.exception;

/**
 * Thrown by a module's constructor when a dependency or a resource it needs is missing.
 */
public class ModuleInitException extends Exception {

    public ModuleInitException(String pMessage) {
        super(pMessage);
    }
}
