package com.ralrifen.slib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppRaterTest extends SlibTestBase
{
	/**
	 * Idle is needed because LaunchRater only posts to the UI thread; without running the main
	 * looper there would be no dialog to fetch.
	 */
	private static AlertDialog ShowRater()
	{
		Bridge.LaunchRater();
		Idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void RateButtonOpensOwnPlayPageAndTheOtherCloses()
	{
		MainActivity activity = Launch(null);

		AlertDialog dialog = ShowRater();
		// Assumes the app's label is Slots.
		assertEquals("Rate Slots", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=" + activity.getPackageName(), started.getDataString());

		dialog = ShowRater();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
