/*
 * Carries the feedback app id and post URL through a Bundle as a Parcelable, so the form gets them
 * back after being recreated.
 */
package de.syritia.blaetterkatalog.android.bkapp.feedback.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The feedback form's arguments: the app id sent with the feedback and the URL it is posted to.
 */
public class FeedbackData implements Parcelable {

    public String appId;
    public String feedbackUrl;

    public FeedbackData(String pAppId, String pFeedbackUrl) {
        appId = pAppId;
        feedbackUrl = pFeedbackUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pDest, int pFlags) {
        // The write order must match the reads in createFromParcel: Java evaluates the
        // constructor's arguments left to right, so the first string read becomes appId.
        pDest.writeString(appId);
        pDest.writeString(feedbackUrl);
    }

    public static final Parcelable.Creator<FeedbackData> CREATOR = new Parcelable.Creator<FeedbackData>() {
        @Override
        public FeedbackData createFromParcel(Parcel pSource) {
            return new FeedbackData(pSource.readString(), pSource.readString());
        }

        @Override
        public FeedbackData[] newArray(int pSize) {
            return new FeedbackData[pSize];
        }
    };
}
