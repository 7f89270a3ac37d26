/*
 * Null-tolerant helpers that flush a Writer or OutputStream or close any Closeable. Each one
 * catches and logs every exception instead of throwing, so callers can use them in finally blocks
 * without a try/catch of their own.
 */
package de.syritia.blaetterkatalog.android.bkapp.util;

import android.util.Log;

import java.io.Closeable;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Utility-Klasse für IO.
 */
public final class IOUtil {

    private static final String LOG_TAG = "IOUtil";

    /**
     * The private constructor stops instantiation, because the class offers only static methods.
     */
    private IOUtil() {

    }

    public static void flush(Writer aWriter) {
        if (null != aWriter) {
            try {
                aWriter.flush();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception while flushing writer", e);
            }
        }
    }

    public static void flush(OutputStream aOutputStream) {
        if (null != aOutputStream) {
            try {
                aOutputStream.flush();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception while flushing outputstream", e);
            }
        }
    }

    /**
     * Any Closeable is accepted, so streams, readers and writers all share this path. A null
     * argument does nothing.
     */
    public static void close(Closeable aClosable) {
        if (null != aClosable) {
            try {
                aClosable.close();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception while closing", e);
            }
        }
    }
}
