// Stand-in for Fabric Crashlytics (com.crashlytics.android.core.CrashlyticsCore): logs what it is given.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
    private static final CrashlyticsCore INSTANCE = new CrashlyticsCore();

    public static CrashlyticsCore getInstance() {
        return INSTANCE;
    }

    public void log(String msg) {
        Log.i("CrashlyticsCore", msg);
    }
}
