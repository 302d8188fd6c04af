// Stand-in for the Google Maps add-on: the overlay that would show the phone's own position.
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {
	public MyLocationOverlay(Context context, MapView mapView) {
	}

	/**
	 * Always true; the add-on returns false without providers.
	 */
	public boolean enableMyLocation() {
		return true;
	}

	public void disableMyLocation() {
	}
}
