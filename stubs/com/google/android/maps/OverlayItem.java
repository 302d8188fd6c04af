// Stand-in for the Google Maps add-on: one marked point on the map.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint mPoint;
	private Drawable mMarker;

	/**
	 * Drops title and snippet, which the add-on keeps.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	public Drawable getMarker(int stateBitset) {
		return mMarker;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}
}
