/*
 * Stand-in for the Haxe engine's object handle (the NME engine is not part of this project).
 * It does not reach any Haxe code: it logs and records every call, so a run can see which Haxe
 * callback fired.
 */
package org.velritor.nme;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HaxeObject implements Parcelable {

    private static final String LOG_TAG = "HaxeObject";

    /** Every call as "name" or "name(arg1, arg2)", in order. */
    public final List<String> calls = new ArrayList<String>();

    public HaxeObject() {
    }

    public Object call0(String function) {
        return record(function);
    }

    public Object call2(String function, Object arg0, Object arg1) {
        return record(function + Arrays.asList(arg0, arg1).toString().replace('[', '(').replace(']', ')'));
    }

    private Object record(String call) {
        Log.i(LOG_TAG, "Haxe call: " + call);
        System.out.println("Haxe call: " + call);
        calls.add(call);
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(calls);
    }

    public static final Parcelable.Creator<HaxeObject> CREATOR = new Parcelable.Creator<HaxeObject>() {
        @Override
        public HaxeObject createFromParcel(Parcel source) {
            HaxeObject result = new HaxeObject();
            source.readStringList(result.calls);
            return result;
        }

        @Override
        public HaxeObject[] newArray(int size) {
            return new HaxeObject[size];
        }
    };
}
