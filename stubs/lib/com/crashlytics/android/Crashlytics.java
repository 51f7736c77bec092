// Stand-in for Fabric Crashlytics (com.crashlytics.android.Crashlytics): logs what it is given.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void setUserIdentifier(String identifier) {
        Log.i("Crashlytics", "user identifier: " + identifier);
    }
}
