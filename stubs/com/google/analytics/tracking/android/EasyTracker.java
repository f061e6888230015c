// Stand-in for the analytics library's activity tracker: one tracker per process; activityStart
// and activityStop send the screen hits of the activity's visible span (logged, see Tracker).
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class EasyTracker extends Tracker
{
	private static EasyTracker _instance = null;

	public static synchronized EasyTracker getInstance(Context context)
	{
		if (_instance == null)
		{
			_instance = new EasyTracker();
		}
		return _instance;
	}

	public void activityStart(Activity activity)
	{
		send(ScreenHit(activity, "start"));
	}

	public void activityStop(Activity activity)
	{
		send(ScreenHit(activity, "end"));
	}

	private static Map<String, String> ScreenHit(Activity activity, String sessionControl)
	{
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("&t", "appview");
		hit.put("&cd", activity.getClass().getName());
		hit.put("&sc", sessionControl);
		return hit;
	}
}
