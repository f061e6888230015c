/*
 * Starts MainActivity through SlibTestBase.Launch and checks what the Bridge statics report
 * afterwards. This covers whether the launch came from a notification, the test string and int,
 * the tag container's config and extra item data, the notification text stored in preferences, and
 * the analytics hits logged by the tracker stub.
 */
package com.ralrifen.slib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class MainActivityTest extends SlibTestBase
{
	@Test
	public void StartMarksNotificationLaunchAndBridgeAnswers()
	{
		Launch(null);
		assertEquals(0, Bridge.IsNotificationSync());
		Launch(MainActivity.EXTRA_MESSAGE_NTF);
		assertEquals(1, Bridge.IsNotificationSync());

		assertEquals("Launching webview", Bridge.ReturnString());
		Bridge.SetString("from game");
		assertEquals("from game", Bridge.ReturnString());
		assertEquals(5, Bridge.ReturnInt());
	}

	@Test
	public void ContainerReadyFiresSyncUrlTagAndFeedsBridge() throws Exception
	{
		MainActivity activity = Launch(null);

		assertEquals(1, Bridge.IsGTMReady());
		JSONObject config = new JSONObject(Bridge.GetConfig());
		assertEquals("com.example.puzzle", config.getJSONArray("splash").getJSONObject(0).getString("package"));
		assertEquals("Puzzle: 100 free hints", Bridge.GetAdditionalSyncItemData("com.example.puzzle"));
		assertEquals("", Bridge.GetAdditionalSyncItemData("com.example.unknown"));
		// The file name is the package plus _slib, the same name StateManager opens, so this reads
		// what setNotificationData stored from the container.
		SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_slib", 0);
		assertEquals("Your free coins are waiting", prefs.getString("notification_ttl", null));
		assertEquals("Come back and claim your daily bonus!", prefs.getString("notification_msg", null));
	}

	/**
	 * Gathers the messages logged under the tracker's log tag, one per hit sent.
	 */
	private static List<String> Hits()
	{
		List<String> hits = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Tracker.LOG_TAG))
			hits.add(item.msg);
		return hits;
	}

	/**
	 * Matches by substring, so a short fragment such as &ea=first_launch counts matching hits from
	 * every launch.
	 */
	private static int Count(String part)
	{
		int n = 0;
		for (String hit : Hits())
			n += hit.contains(part) ? 1 : 0;
		return n;
	}

	@Test
	public void AnalyticsSendsFirstLaunchOnceAndEventsOnlyWhileStarted()
	{
		Launch(null);
		assertEquals(1, Count("&ea=first_launch, &ec=Launch No 1"));
		assertEquals(1, Count("&ea=onstart, &ec=Launch No 1"));
		assertTrue(Count("&t=timing, &utc=Launch No 1") >= 2);

		// The second Launch reads the same preferences, so it becomes launch 2, and the stored
		// mark keeps first_launch at one hit.
		controller.pause().stop().destroy();
		Launch(null);
		assertEquals(1, Count("&ea=onstart, &ec=Launch No 2"));
		assertEquals(1, Count("&ea=first_launch"));

		Bridge.SendEvent("bet", 25);
		assertEquals(1, Count("&ea=bet, &ec=Launch No 2, &el=25, &ev=25"));
		// Once the activity is paused and stopped, an event sent through Bridge must leave no hit;
		// the whole hit list is searched for its action.
		controller.pause().stop();
		Bridge.SendEvent("late", 1);
		assertFalse(Hits().toString().contains("&ea=late"));
	}
}
