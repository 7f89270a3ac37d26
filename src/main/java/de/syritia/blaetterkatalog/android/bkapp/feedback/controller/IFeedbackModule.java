/*
 * Declares the provider of the feedback form and carries the task that sends its feedback. A
 * FeedbackTask is run with the URL and the JSON; the post runs off the UI thread and the result
 * goes back to the form's finishFeedback on the UI thread.
 */
package de.syritia.blaetterkatalog.android.bkapp.feedback.controller;

import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.feedback.view.FeedbackFragment;

import java.io.IOException;

/**
 * Provides the feedback form and sends its feedback.
 */
public interface IFeedbackModule {

    FeedbackFragment provideFeedbackFragment();

    /**
     * Posts the feedback JSON (params: the feedback URL, then the JSON) and ends in the fragment's
     * finishFeedback: closing it with the translated success text, or keeping it with the error
     * text.
     */
    class FeedbackTask extends AsyncTask<String, Void, Boolean> {

        private static final String LOG_TAG = "FeedbackTask";

        private final FeedbackFragment mFeedbackFragment;

        public FeedbackTask(FeedbackFragment pFeedbackFragment) {
            mFeedbackFragment = pFeedbackFragment;
        }

        @Override
        protected Boolean doInBackground(String... pParams) {
            boolean myResult = false;
            try {
                // The second parameter is sent as the UTF-8 JSON body.
                RequestBody myBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), pParams[1]);
                // Success means an HTTP status from 200 to 299; the response body is not read. An
                // IOException leaves the result false.
                myResult = new OkHttpClient().newCall(new Request.Builder().url(pParams[0]).post(myBody).build()).execute().isSuccessful();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error sending feedback: '" + e.getMessage() + "'.", e);
            }
            return myResult;
        }

        @Override
        protected void onPostExecute(Boolean pSuccess) {
            // Runs on the UI thread, so finishFeedback is called there; the texts are looked up
            // through the app module's localization at this moment.
            if (pSuccess) {
                mFeedbackFragment.finishFeedback(true, AppModule.getInstance().provideLocalizationModule().translate("feedback.success.send"));
            } else {
                mFeedbackFragment.finishFeedback(false, AppModule.getInstance().provideLocalizationModule().translate("feedback.error.send"));
            }
        }
    }
}
