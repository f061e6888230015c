/*
 * Drives the sync flow through SlibTestBase.PreloadToImpression. The first config item whose
 * package is not yet in the map log gets its impression URL loaded, and the first Play link
 * offered makes the sync ready. LaunchSync then opens that link and records the package. Other
 * cases cover the lobby URL once items run out or storage is missing, the notification marker and
 * launching after destroy.
 */
package com.ralrifen.slib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class SyncTest extends SlibTestBase
{
	private static final String PLAY_LINK = "market://details?id=com.example.puzzle";

	private static Intent NextStarted()
	{
		return shadowOf(App()).getNextStartedActivity();
	}

	@Test
	public void PreloadLoadsItemImpressionThenLaunchOpensPlayLink() throws Exception
	{
		MainActivity activity = Launch(null);
		String pack = activity.getPackageName();
		assertEquals(0L, MapLogNow().getLong(pack));

		String url = PreloadToImpression();
		// The keywords carry the item plus the SDK level and manufacturer of the Robolectric
		// device, so the expected URL is assembled from Build.
		assertEquals("http://localhost:8080/sync/i/" + pack + "?keywords=gl_1,item_puzzle,buildv_" + Build.VERSION.SDK_INT
				+ ",spl_0,tablet_false,vendor_" + Build.MANUFACTURER, url);
		assertEquals(0, Bridge.IsSyncReady());

		assertFalse(OfferLink("http://localhost:8080/redirect"));
		assertTrue(OfferLink(PLAY_LINK));
		assertTrue(OfferLink("https://play.google.com/store/apps/details?id=com.example.other"));
		assertEquals(1, Bridge.IsSyncReady());
		assertEquals("Puzzle: 100 free hints", Bridge.GetAdditionalSyncInfo());

		Bridge.LaunchSync();
		Intent started = NextStarted();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(PLAY_LINK, started.getDataString());
		assertEquals(0, Bridge.IsSyncReady());
		// LaunchSync records the item with stamp 0, so the next preload skips it.
		assertEquals(0L, MapLogNow().getLong("com.example.puzzle"));
	}

	@Test
	public void RecordedItemsAreSkippedThenErrorSyncLoadsLobby() throws Exception
	{
		Launch(null);
		PreloadToImpression();
		OfferLink(PLAY_LINK);
		Bridge.LaunchSync();

		// With puzzle recorded, the next config item, racing, is picked.
		assertTrue(PreloadToImpression().contains(",item_racing,"));
		OfferLink("market://details?id=com.example.racing");
		Bridge.LaunchSync();

		// Once both items are recorded no item is left, so the lobby URL with different keywords
		// is loaded, and its Play link is never recorded.
		String lobby = PreloadToImpression();
		assertTrue(lobby, lobby.endsWith("?keywords=gamel_1,buildv_" + Build.VERSION.SDK_INT + ",splashl_2,tablet_false,vendor_"
				+ Build.MANUFACTURER));
		OfferLink("market://details?id=com.example.lobby");
		Bridge.LaunchSync();
		assertFalse(MapLogNow().has("com.example.lobby"));
	}

	@Test
	public void NotificationLaunchMarksOnlyTheFirstSync() throws Exception
	{
		Launch(MainActivity.EXTRA_MESSAGE_NTF);
		assertTrue(PreloadToImpression().contains(",spl_0,mode_inct,tablet_"));
		assertFalse(PreloadToImpression().contains("mode_inct"));
	}

	@Test
	public void WithoutExternalStorageTheLobbyIsLoaded() throws Exception
	{
		// With storage not mounted, StateManager writes no map log and the lobby page is loaded.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Launch(null);
		assertTrue(PreloadToImpression().contains("?keywords=gamel_1,"));
		assertFalse(MapLog().exists());
	}

	@Test
	public void NothingLaunchesAfterDestroyUntilResume() throws Exception
	{
		Launch(null);
		PreloadToImpression();
		OfferLink(PLAY_LINK);
		controller.pause().stop().destroy();

		// After destroy, LaunchSync starts nothing but keeps the sync ready, and after
		// Bridge.onResume the same link launches.
		Bridge.LaunchSync();
		assertNull(NextStarted());
		assertEquals(1, Bridge.IsSyncReady());

		Bridge.onResume();
		Bridge.LaunchSync();
		assertEquals(PLAY_LINK, NextStarted().getDataString());
	}
}
