/*
 * Fetches a ZIP in one request, holds the whole body in memory and writes each entry under the
 * target directory, reporting through the ITaskExecutor. onTaskStart is called from
 * doInBackground, so it runs on the worker thread, while progress and the result reach the
 * executor on the UI thread through AsyncTask's callbacks. The result is true only when every
 * entry was written without an IOException.
 */
package de.syritia.blaetterkatalog.android.bkapp.app.model;

import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.syritia.blaetterkatalog.android.bkapp.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a ZIP (params: its URL, then the target directory) and unpacks it into the directory.
 * The executor is told of the start and, on the UI thread, of the progress in percent after each
 * entry and of the result.
 */
public class ZipDownloadTask extends AsyncTask<String, Integer, Boolean> {

    private static final String LOG_TAG = "ZipDownloadTask";

    private final ITaskExecutor mTaskExecutor;

    public ZipDownloadTask(ITaskExecutor pTaskExecutor) {
        mTaskExecutor = pTaskExecutor;
    }

    @Override
    protected Boolean doInBackground(String... pParams) {
        mTaskExecutor.onTaskStart(pParams);
        boolean myResult = false;
        try {
            Response myResponse = new OkHttpClient().newCall(new Request.Builder().url(pParams[0]).get().build()).execute();
            if (myResponse.isSuccessful()) {
                // The whole body is read into a byte array so progress can be measured against its
                // length.
                byte[] myBytes = myResponse.body().bytes();
                ByteArrayInputStream myIn = new ByteArrayInputStream(myBytes);
                ZipInputStream myZip = new ZipInputStream(myIn);
                byte[] myBuffer = new byte[8192];
                for (ZipEntry myEntry = myZip.getNextEntry(); myEntry != null; myEntry = myZip.getNextEntry()) {
                    File myFile = new File(pParams[1], myEntry.getName());
                    if (myEntry.isDirectory()) {
                        myFile.mkdirs();
                    } else {
                        // A file entry may come before any entry for its directory, so the parent
                        // directories are made for every file.
                        myFile.getParentFile().mkdirs();
                        OutputStream myOut = new FileOutputStream(myFile);
                        try {
                            // read returns -1 at the end of the current entry, which ends this
                            // loop and leaves the stream ready for getNextEntry.
                            for (int myRead = myZip.read(myBuffer); myRead > 0; myRead = myZip.read(myBuffer)) {
                                myOut.write(myBuffer, 0, myRead);
                            }
                        } finally {
                            IOUtil.close(myOut);
                        }
                    }
                    // Percent of the downloaded bytes the ZIP reader has taken from the array:
                    // with 1000 bytes and 250 still available this is 100 * 750 / 1000 = 75. An
                    // empty body yields no entry, so this division never sees zero.
                    publishProgress(100 * (myBytes.length - myIn.available()) / myBytes.length);
                }
                myResult = true;
            } else {
                Log.e(LOG_TAG, "ZIP download failed with status " + myResponse.code() + ".");
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "ZIP download failed: '" + e.getMessage() + "'.", e);
        }
        return myResult;
    }

    @Override
    protected void onProgressUpdate(Integer... pProgress) {
        mTaskExecutor.onTaskProgress(pProgress[0]);
    }

    @Override
    protected void onPostExecute(Boolean pSuccess) {
        mTaskExecutor.onTaskFinish(pSuccess);
    }
}
