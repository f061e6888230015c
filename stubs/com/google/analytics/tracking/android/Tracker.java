// Stand-in for the analytics tracker: there is no analytics server here, so each hit is logged
// (android.util.Log, tag "GAv3") with the fields it was built from.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker
{
	public static final String LOG_TAG = "GAv3";

	public void send(Map<String, String> hit)
	{
		Log.i(LOG_TAG, "hit " + new TreeMap<String, String>(hit));
	}
}
