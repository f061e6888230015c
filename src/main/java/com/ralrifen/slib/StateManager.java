package com.ralrifen.slib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's state. Counters and the notification text live in the "<package>_slib"
 * preferences, which SampleSchedulingService reads too; the map log on external storage is shared
 * with the other apps built on this library (package -> stamp of its last notification, 0 = never).
 */
public class StateManager
{
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String LAUNCH_MARKED = "launch_marked";
	private static final String SYNC_LAUNCH_COUNT = "sync_launch_count";
	private static final String MAP_LOG_PATH = "Android/data/com.proactive/files/ncl.json";

	private SharedPreferences _Prefs = null;

	public boolean _ExtStorage = false;
	public JSONObject _CurrentlySyncingItem = null;

	/**
	 * Counts the launch, puts this app in the map log, so the scheduling service can pick it, and
	 * sets the alarm that starts that service.
	 */
	public StateManager(Activity activity)
	{
		// One file per app, e.g. "com.example.game_slib".
		_Prefs = activity.getSharedPreferences(activity.getPackageName() + "_slib", Context.MODE_PRIVATE);
		// Each StateManager counts one launch: the first reads 0 and stores 1.
		_Prefs.edit().putInt(LAUNCH_COUNT, GetLaunchCount() + 1).apply();
		// Read once. While false, AddToMapLog writes nothing, even if storage mounts later.
		_ExtStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		// The app's own package enters at stamp 0, so GetSyncItem never picks this app.
		AddToMapLog(activity.getPackageName());
		SampleAlarmReceiver.SetAlarm(activity);
	}

	public int GetLaunchCount()
	{
		return _Prefs.getInt(LAUNCH_COUNT, 0);
	}

	public boolean IsLaunchMarked()
	{
		return _Prefs.getBoolean(LAUNCH_MARKED, false);
	}

	public void MarkLaunch()
	{
		_Prefs.edit().putBoolean(LAUNCH_MARKED, true).apply();
	}

	public String GetMarkLaunchString()
	{
		return "first_launch";
	}

	public int GetSyncLaunchCount()
	{
		return _Prefs.getInt(SYNC_LAUNCH_COUNT, 0);
	}

	public void IncrementSyncLaunch()
	{
		_Prefs.edit().putInt(SYNC_LAUNCH_COUNT, GetSyncLaunchCount() + 1).apply();
	}

	/**
	 * An empty value (a key the container lacks) keeps the notification's default text.
	 */
	public void setNotificationData(String ttl, String msg)
	{
		SharedPreferences.Editor editor = _Prefs.edit();
		// TextUtils.isEmpty is true for null as well as "".
		if (!TextUtils.isEmpty(ttl))
			editor.putString("notification_ttl", ttl);
		if (!TextUtils.isEmpty(msg))
			editor.putString("notification_msg", msg);
		editor.apply();
	}

	/**
	 * Picks the first item that the config lists for the event and whose package is not in the map
	 * log yet; null when there is none.
	 */
	public void GetSyncItem(String eventId, int syncMode)
	{
		// Reset first, so a failed search leaves null rather than the last item.
		_CurrentlySyncingItem = null;
		// A missing or unreadable log reads as empty, so every listed item qualifies.
		JSONObject mapLog = ReadMapLog();
		try
		{
			// Config that is not JSON, or lacks eventId, throws here and leaves null. An item
			// without "package" also throws and ends the search.
			JSONArray items = new JSONObject(Bridge.GetConfig()).getJSONArray(eventId);
			// Stops at the first match, so config order is priority order.
			for (int i = 0; i < items.length() && _CurrentlySyncingItem == null; i++)
			{
				if (!mapLog.has(items.getJSONObject(i).getString("package")))
					_CurrentlySyncingItem = items.getJSONObject(i);
			}
		}
		catch (JSONException e)
		{
			// No config, or no items for this event: nothing to sync.
		}
	}

	/**
	 * Throws NullPointerException when GetSyncItem found nothing; a missing key gives "".
	 */
	public String GetCurrentlySyncingItemPackage()
	{
		return _CurrentlySyncingItem.optString("package");
	}

	public String GetCurrentlySyncingItemId()
	{
		return _CurrentlySyncingItem.optString("id");
	}

	public void RecordToMapLog()
	{
		if (_CurrentlySyncingItem != null)
			AddToMapLog(GetCurrentlySyncingItemPackage());
	}

	// Adds a package that is not in the map log yet with stamp 0; a stamp already there stays.
	private void AddToMapLog(String pack)
	{
		if (!_ExtStorage)
			return;
		JSONObject mapLog = ReadMapLog();
		if (mapLog.has(pack))
			return;
		try
		{
			// 0 means never notified.
			mapLog.put(pack, 0L);
			File file = MapLogFile();
			// The folder may not exist yet; a failure here shows up when FileWriter opens the
			// file.
			file.getParentFile().mkdirs();
			try (FileWriter writer = new FileWriter(file))
			{
				writer.write(mapLog.toString());
			}
		}
		catch (Exception e)
		{
			// The log stays as it was; the next launch tries again.
		}
	}

	private File MapLogFile()
	{
		// The shared storage root, so every app resolves the same file.
		return new File(Environment.getExternalStorageDirectory(), MAP_LOG_PATH);
	}

	private JSONObject ReadMapLog()
	{
		try (Scanner scanner = new Scanner(MapLogFile(), "UTF-8"))
		{
			// "\\A" makes the whole file one token; an empty file throws and reads as an empty
			// log.
			return new JSONObject(scanner.useDelimiter("\\A").next());
		}
		catch (Exception e)
		{
			return new JSONObject();
		}
	}

	// Preferences are saved as they change and the map log is read when it is used, so the
	// activity's lifecycle needs nothing kept or released here.
	public void onStart()
	{
	}

	public void onStop()
	{
	}

	public void onPause()
	{
	}

	public void onResume()
	{
	}

	public void onDestroy()
	{
	}
}
