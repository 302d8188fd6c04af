/*
 * Application-wide flags recording whether each tracking dialog was shown.
 */
package com.dravazo;

import android.app.Application;

public class GPSApplication extends Application {

    boolean mTrackingMeDialogShown = false;
    boolean mImTrackingDialogShown = false;
}
