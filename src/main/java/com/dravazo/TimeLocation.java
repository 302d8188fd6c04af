/*
 * Plain holder pairing a Location with a Calendar time; both start null.
 */
package com.dravazo;

import android.location.Location;

import java.util.Calendar;

public class TimeLocation {
	public Location mLocation;
	public Calendar mTime;
	
	public TimeLocation()
	{	
		mLocation = null;
		mTime = null;
	}
}
