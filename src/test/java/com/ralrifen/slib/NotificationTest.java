/*
 * Fires the alarm through SlibTestBase.FireAlarm and checks what the scheduling service posts. The
 * notification takes its title and text from the container values kept in preferences, and a tap
 * opens MainActivity marked as a notification launch. Posting stamps both this package and the
 * rtag key in the map log. Other cases show when nothing is posted.
 */
package com.ralrifen.slib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.io.FileWriter;

import com.jaldavel.celebritySlotsFreeCasinoPokies.R;

import org.json.JSONObject;
import org.junit.Test;

public class NotificationTest extends SlibTestBase
{
	/**
	 * Overwrites the shared map log, replacing the entry Launch wrote there.
	 */
	private void WriteMapLog(JSONObject log) throws Exception
	{
		FileWriter writer = new FileWriter(MapLog());
		writer.write(log.toString());
		writer.close();
	}

	private int Posted()
	{
		return shadowOf((NotificationManager) App().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
	}

	@Test
	public void AlarmPostsContainerNotificationThatOpensNotificationLaunch() throws Exception
	{
		String pack = Launch(null).getPackageName();
		// Taken before firing, so the stamp written for this package must be at least this time.
		long before = System.currentTimeMillis();
		FireAlarm();

		Notification n = shadowOf((NotificationManager) App().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Your free coins are waiting", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back and claim your daily bonus!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.app_icon, n.getSmallIcon().getResId());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(MainActivity.EXTRA_MESSAGE_NTF, tap.getStringExtra(MainActivity.EXTRA_MESSAGE_LABEL));

		JSONObject log = MapLogNow();
		assertTrue(log.getLong(pack) >= before);
		assertEquals(log.getLong(pack), log.getLong("rtag"));
	}

	@Test
	public void NothingPostedWhenAnotherAppIsDueOrTheLogIsRecent() throws Exception
	{
		String pack = Launch(null).getPackageName();
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.puzzle";
		shadowOf(App().getPackageManager()).installPackage(other);
		// The other package is installed and has the lower stamp, 1000 against 2000, and the test
		// expects no notification from this app.
		WriteMapLog(new JSONObject().put(pack, 2000L).put("com.example.puzzle", 1000L));
		FireAlarm();
		assertEquals(0, Posted());

		// An rtag stamp one hour old blocks posting, while one three days old lets exactly one
		// notification through.
		WriteMapLog(new JSONObject().put(pack, 0L).put("rtag", System.currentTimeMillis() - 60 * 60 * 1000));
		FireAlarm();
		assertEquals(0, Posted());

		WriteMapLog(new JSONObject().put(pack, 0L).put("rtag", System.currentTimeMillis() - 3 * AlarmManager.INTERVAL_DAY));
		FireAlarm();
		assertEquals(1, Posted());
	}
}
