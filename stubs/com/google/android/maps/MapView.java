// Stand-in for the Google Maps add-on: a view that would render map tiles. It renders nothing; it
// keeps its overlays, display mode and controller so a run can read them back.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController();
	private boolean mSatellite;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public void setSatellite(boolean on) {
		mSatellite = on;
	}

	public boolean isSatellite() {
		return mSatellite;
	}

	/**
	 * Lays out no children, unlike the add-on's MapView.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
}
