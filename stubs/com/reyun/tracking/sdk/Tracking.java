// Stands in for Reyun's tracking SDK, which no registry serves: each event is only logged.
package com.reyun.tracking.sdk;

import android.util.Log;

public class Tracking {
    public static void setEvent(String event) {
        Log.i("Tracking", "setEvent " + event);
    }
}
