package com.ralrifen.slib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.google.tagmanager.TagManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Android's and the game engine's part: launches MainActivity as Android would and plays the
 * sync WebView (page loads, map.html's script) where Robolectric's WebView loads nothing.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SlibTestBase
{
	ActivityController<MainActivity> controller;

	/** Each test is a fresh process: the static state of the library and the tag service starts over. */
	@Before
	public void NewProcess() throws Exception
	{
		// Reflection resets the statics. Finals are skipped, since setting them throws.
		for (Class<?> c : new Class<?>[] { Bridge.class, MainActivity.class, ContainerHolder.class, TagManager.class,
				SampleAlarmReceiver.class })
		{
			for (Field f : c.getDeclaredFields())
			{
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
				{
					f.setAccessible(true);
					// Only int, boolean and String get typed values. A static of another primitive
					// type, e.g. long, would throw on null and needs a case here.
					f.set(null, f.getType() == int.class ? (Object) 0 : f.getType() == boolean.class ? (Object) false
							: f.getType() == String.class ? "" : null);
				}
			}
		}
		// MEDIA_MOUNTED so the map log is written; a test may override it before Launch.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	MainActivity Launch(String exmsg)
	{
		// A null exmsg stores a null extra, so getStringExtra gives null.
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(MainActivity.EXTRA_MESSAGE_LABEL, exmsg);
		// setup() takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		Idle();
		return controller.get();
	}

	static File MapLog()
	{
		// Must match StateManager.MAP_LOG_PATH.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.proactive/files/ncl.json");
	}

	static JSONObject MapLogNow() throws Exception
	{
		// Unlike StateManager.ReadMapLog, this throws when the file is missing.
		Scanner s = new Scanner(MapLog(), "UTF-8").useDelimiter("\\A");
		JSONObject log = new JSONObject(s.next());
		s.close();
		return log;
	}

	static void Idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static WebView SyncView() throws Exception
	{
		// Fields named by string: renaming _syncManager or _SyncView breaks these tests only at
		// run time.
		Field manager = Bridge.class.getDeclaredField("_syncManager");
		manager.setAccessible(true);
		Field view = SyncManager.class.getDeclaredField("_SyncView");
		view.setAccessible(true);
		return (WebView) view.get(manager.get(null));
	}

	/** Bridge.PreloadSync(), the map page loading, and its script's call; returns the URL then loaded. */
	static String PreloadToImpression() throws Exception
	{
		Bridge.PreloadSync();
		Idle();
		ShadowWebView web = shadowOf(SyncView());
		assertEquals("file:///android_asset/map.html", web.getLastLoadedUrl());
		// Robolectric's WebView loads nothing, so the page event and the script's call to SYNC_Int
		// are played by hand.
		web.getWebViewClient().onPageFinished(SyncView(), web.getLastLoadedUrl());
		assertEquals("javascript:AAPS_ProcessMap()", web.getLastLoadedUrl());
		((SyncViewJS_Interface) web.getJavascriptInterface("SYNC_Int")).OnMapLoad(MapEventId());
		Idle();
		return web.getLastLoadedUrl();
	}

	// The event id that map.html's AAPS_ProcessMap() hands to SYNC_Int.
	static String MapEventId() throws Exception
	{
		Scanner s = new Scanner(Bridge.GetContext().getAssets().open("map.html"), "UTF-8").useDelimiter("\\A");
		Matcher m = Pattern.compile("SYNC_Int\\.OnMapLoad\\(\"(\\w+)\"\\)").matcher(s.next());
		s.close();
		// Null when the script holds no call with a double-quoted word id.
		return m.find() ? m.group(1) : null;
	}

	static Application App()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** The alarm goes off: Android delivers its broadcast, then runs the service it started. */
	static void FireAlarm()
	{
		AlarmManager alarms = (AlarmManager) App().getSystemService(Context.ALARM_SERVICE);
		// The intent saved in the alarm's PendingIntent becomes the broadcast.
		Intent broadcast = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
		new SampleAlarmReceiver().onReceive(App(), broadcast);
		Intent service = shadowOf(App()).getNextStartedService();
		// The lock must be held between the receive and the service, and released once
		// onHandleIntent returns.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// onHandleIntent is called directly, on the test thread.
		Robolectric.buildService(SampleSchedulingService.class, service).create().get().onHandleIntent(service);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** The page leads to a Play link, which the WebView offers its client. */
	static boolean OfferLink(String url) throws Exception
	{
		// True when the client kept the link from loading.
		return shadowOf(SyncView()).getWebViewClient().shouldOverrideUrlLoading(SyncView(), url);
	}
}
