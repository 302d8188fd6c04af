// Stand-in for the Google Maps add-on: the base of everything a MapView shows over the map.
package com.google.android.maps;

public abstract class Overlay {
}
