package de.syritia.blaetterkatalog.android.bkapp.app.model;

/**
 * Told once when a load ends.
 */
public interface ILoaderCallback<T> {

    void onLoadSuccess(T pResult);

    /** pError may be null. */
    void onLoadFailed(Exception pError);
}
