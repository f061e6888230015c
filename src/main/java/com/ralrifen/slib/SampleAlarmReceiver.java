package com.ralrifen.slib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

/**
 * Woken by the repeating alarm; starts SampleSchedulingService under a wake lock, which the
 * service releases through completeWakefulIntent when it is done.
 */
public class SampleAlarmReceiver extends BroadcastReceiver
{
	private static final String EXTRA_WAKEFUL = "com.ralrifen.slib.wakeful";
	/**
	 * Static, so the service can release the same lock through completeWakefulIntent.
	 */
	private static PowerManager.WakeLock _WakeLock = null;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Guards the shared lock against completeWakefulIntent running on the service's thread.
		synchronized (SampleAlarmReceiver.class)
		{
			if (_WakeLock == null)
			{
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				_WakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "slib:SampleAlarmReceiver");
				// Not reference counted: any number of alarms give one hold, and one release frees
				// it.
				_WakeLock.setReferenceCounted(false);
			}
			// At most a minute, in case the service never completes.
			_WakeLock.acquire(60 * 1000);
		}
		Intent service = new Intent(context, SampleSchedulingService.class);
		// Only intents carrying this extra release the lock in completeWakefulIntent.
		service.putExtra(EXTRA_WAKEFUL, true);
		context.startService(service);
	}

	public static void completeWakefulIntent(Intent intent)
	{
		if (intent == null || !intent.getBooleanExtra(EXTRA_WAKEFUL, false))
		{
			return;
		}
		synchronized (SampleAlarmReceiver.class)
		{
			// The one-minute timeout may already have released it.
			if (_WakeLock != null && _WakeLock.isHeld())
			{
				_WakeLock.release();
			}
		}
	}

	/**
	 * Sets the daily alarm that wakes this receiver; setting it again replaces it.
	 */
	public static void SetAlarm(Context context)
	{
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The same request code and intent match the existing PendingIntent, so setting again
		// replaces the alarm rather than adding one.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, SampleAlarmReceiver.class), 0);
		// Wakes the device; first about twelve hours from now, then about every twelve hours,
		// shifted by Android as it batches inexact alarms.
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_DAY, AlarmManager.INTERVAL_HALF_DAY, alarmIntent);
	}
}
