package com.dravazo;

import android.app.Application;

public class GPSApplication extends Application {

    boolean mTrackingMeDialgoShown = false;
    boolean mIMtackingDialogShown = false;
}
