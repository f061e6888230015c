package com.ralrifen.slib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class AppRater
{
	private Activity _activity = null;
	private Context _context = null;

	public AppRater(Activity activity, Context context)
	{
		_activity = activity;
		_context = context;
	}

	/**
	 * Asks on the UI thread to rate the app; the rate button opens the app's own Play page.
	 */
	public void LaunchRater()
	{
		// The dialog is built and shown inside this Runnable, so it appears only once the main
		// looper runs it, whatever thread LaunchRater was called on.
		_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The label comes from the application info, so the dialog shows the app's display
				// name rather than its package name.
				CharSequence appName = _context.getApplicationInfo().loadLabel(_context.getPackageManager());
				new AlertDialog.Builder(_activity)
					.setTitle("Rate " + appName)
					.setMessage("If you enjoy playing " + appName + ", please take a moment to rate it. Thanks for your support!")
					.setPositiveButton("Rate " + appName, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							OpenStorePage();
						}
					})
					.setNegativeButton("No, thanks", null)
					.show();
			}
		});
	}

	private void OpenStorePage()
	{
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + _context.getPackageName()));
		// The store is started in its own task rather than on top of the game's activity stack.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		_activity.startActivity(i);
	}
}
