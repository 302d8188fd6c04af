// Stand-in for the Google Maps add-on: moves and zooms a MapView; keeps where it was sent.
package com.google.android.maps;

public class MapController {
	private GeoPoint mCenter;
	private int mLatitudeSpanE6;

	/**
	 * lonSpanE6 is ignored here, unlike the add-on.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mLatitudeSpanE6 = latSpanE6;
	}

	public void animateTo(GeoPoint point) {
		mCenter = point;
	}

	public GeoPoint getCenter() {
		return mCenter;
	}

	public int getLatitudeSpan() {
		return mLatitudeSpanE6;
	}
}
