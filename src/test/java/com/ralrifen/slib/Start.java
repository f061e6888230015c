/*
 * Runs one scripted session and prints each result instead of asserting. The session covers Bridge
 * queries and game calls, a sync preload followed by a Play link and LaunchSync, the rate dialog,
 * and an alarm-driven notification. It then starts a fresh process from that notification's intent
 * and ends with a filtered dump of the log.
 */
package com.ralrifen.slib;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.analytics.tracking.android.Tracker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (mvn test -Dtest=Start): Android launches MainActivity under Robolectric; this class
 * then plays the host's part only (the game engine's Bridge calls, the WebView's page events and
 * map.html's script, the alarm) and prints what comes back.
 */
public class Start extends SlibTestBase
{
	private static void Print(String what, Object value)
	{
		System.out.println(what + ": " + value);
	}

	/**
	 * Gives an intent's action and data, or nothing when no activity was started.
	 */
	private static String Started(Intent intent)
	{
		return intent == null ? "nothing" : intent.getAction() + " " + intent.getDataString();
	}

	@Test
	public void Run() throws Exception
	{
		MainActivity activity = Launch(null);
		Print("IsGTMReady", Bridge.IsGTMReady());
		Print("GetConfig", Bridge.GetConfig());
		Print("GetAdditionalSyncItemData(com.example.puzzle)", Bridge.GetAdditionalSyncItemData("com.example.puzzle"));
		Print("ReturnString", Bridge.ReturnString());
		Bridge.SetString("stored by the game");
		Print("ReturnString", Bridge.ReturnString());
		Print("ReturnInt", Bridge.ReturnInt());
		// The instance methods need a Bridge object, unlike the static calls around them.
		Print("ReturnInstanceString", new Bridge().ReturnInstanceString());
		Print("ReturnInstanceInt", new Bridge().ReturnInstanceInt());
		activity.initCloudMessage("sender-1");
		Bridge.ClickCube();
		Bridge.ClickCylindr();
		Bridge.SendEvent("spin", 10);

		Print("impression loaded", PreloadToImpression());
		// SyncWebViewClient hands only the first Play link to SyncManager until ReinitSync clears
		// its flag, so this link is what LaunchSync later opens.
		OfferLink("market://details?id=com.example.puzzle");
		Print("IsSyncReady", Bridge.IsSyncReady());
		Print("GetAdditionalSyncInfo", Bridge.GetAdditionalSyncInfo());
		Bridge.LaunchSync();
		Print("LaunchSync started", Started(shadowOf(App()).getNextStartedActivity()));
		Print("IsSyncReady", Bridge.IsSyncReady());

		Bridge.LaunchRater();
		Idle();
		AlertDialog rater = ShadowAlertDialog.getLatestAlertDialog();
		Print("rater", shadowOf(rater).getTitle() + " / " + shadowOf(rater).getMessage());
		// The rate button starts its intent through the activity, so it is read from the
		// activity's shadow rather than the application's.
		rater.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Idle();
		Print("rate button started", Started(shadowOf(activity).getNextStartedActivity()));

		FireAlarm();
		Notification n = shadowOf((NotificationManager) App().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		Print("notification", n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		Print("notification tap", tap.getComponent().getClassName() + " EXMSG=" + tap.getStringExtra(MainActivity.EXTRA_MESSAGE_LABEL));
		Print("map log", MapLogNow());
		controller.pause().stop().destroy();

		// The game was closed when the notification is tapped: Android starts a new process.
		NewProcess();
		// Launched with the notification's saved intent, so MainActivity receives
		// EXTRA_MESSAGE_NTF just as it would on a real tap.
		controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
		Idle();
		Print("notification launch: IsNotificationSync", Bridge.IsNotificationSync());
		Print("impression loaded", PreloadToImpression());
		controller.pause().stop().destroy();

		// Prints only the analytics stub's hits, the engine stub's log lines and messages
		// beginning with Click.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.tag.equals(Tracker.LOG_TAG) || item.tag.equals("AndroidNativeBridge") || item.msg.startsWith("Click"))
				Print("log " + item.tag, item.msg);
	}
}
