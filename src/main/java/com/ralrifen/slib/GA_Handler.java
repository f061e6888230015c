/*
 * Sends analytics events for activity lifecycle steps, with the launch count from the shared
 * StateManager as their category. onStart turns tracking on before it records anything, and onStop
 * turns it off, so events requested outside that window are dropped. Each event is followed by a
 * timing hit that measures the milliseconds since the first tracked event.
 */
package com.ralrifen.slib;

import android.app.Activity;
import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class GA_Handler 
{
	 private Activity _activity = null;
	 private StateManager _StateManager = null;
	 
	 /**
	  * Gates both event and timing hits; it is true only between onStart and onStop.
	  */
	 private boolean _GA_Tracking = false;
	 /**
	  * Wall-clock time of the first timing hit; 0 means it has not been set yet.
	  */
	 private long _startTime = 0;
	 
	 public GA_Handler(Activity activity, Context context, StateManager stateManager)
	 {
		 _activity = activity;
		 _StateManager = stateManager;
	 }
	 
	
	 /**
	  * Tracking is enabled before MarkLaunch and the start event, because sendActivityEvent drops
	  * everything while the flag is false.
	  */
	 public void onStart()
	 {
		 EasyTracker.getInstance(_activity).activityStart(_activity);
		 _GA_Tracking = true;
		 MarkLaunch();
		 sendActivityEvent("onstart", 0);
	 }


	 public void onDestroy()
	 {
		 
	 }

	 public void onPause() 
	 {
		 sendActivityEvent("onpause", 0);
	 }

	
	 public void onResume() 
	 {
		 sendActivityEvent("onresume", 0);
	 }
	 
	 protected void onStop() 
	 {
		 StopGATracking();
		 EasyTracker.getInstance(_activity).activityStop(_activity); 
	 }
	 
	 private void StopGATracking()
	 {
		 _GA_Tracking = false;
	 }
	 
	 /**
	  * Sends the state manager's launch string with value 1 only while the launch is unmarked,
	  * then marks it so later starts skip it.
	  */
	 private void MarkLaunch()
	 {
		if(!_StateManager.IsLaunchMarked())
		{
			sendActivityEvent(_StateManager.GetMarkLaunchString(), 1);		
			_StateManager.MarkLaunch();
		}
	 }

	/**
	 * The category is "Launch No " plus the count, for example "Launch No 3". optInfo is sent both
	 * as the label text and as the numeric value.
	 */
	public void sendActivityEvent(String event_name, long optInfo)
	{
		 if(_GA_Tracking)
		 {		
			Tracker tr = EasyTracker.getInstance(_activity);
			
			String event_category = GetLaunchCountLabel();

			tr.send(MapBuilder.createEvent(event_category, event_name, String.valueOf(optInfo), optInfo).build());

			BenchmarkEvent(event_category, event_name, String.valueOf(optInfo));
		 }
	}
	 
	private void BenchmarkEvent(String event_category, String event_name, String event_label)
	{
		 if(_GA_Tracking)
		 {
				Tracker tr = EasyTracker.getInstance(_activity);
			
				// The first timing hit sets the start time, so its period is 0; later hits report
				// the milliseconds elapsed since then.
				if(0 == _startTime)
				{
					_startTime = System.currentTimeMillis();
				}
				
				long period = System.currentTimeMillis() - _startTime;			
				
				tr.send(MapBuilder.createTiming(event_category, period, event_name, event_label).build());
		 }
	}
	
	private String GetLaunchCountLabel()
	{
		return "Launch No " + _StateManager.GetLaunchCount();
	}
}
