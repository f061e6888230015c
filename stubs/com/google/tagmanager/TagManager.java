// Stand-in for the tag service's client: opens a container from the default container file that the
// app ships in its assets (tagmanager/<container id>.json) and keeps the data layer that fires its tags.
// There is no tag server here.
package com.google.tagmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class TagManager
{
	private static TagManager _instance = null;

	private final Context _context;
	private final List<Container> _containers = new ArrayList<Container>();
	private final DataLayer _dataLayer = new DataLayer(_containers);

	private TagManager(Context context)
	{
		_context = context.getApplicationContext();
	}

	public static synchronized TagManager getInstance(Context context)
	{
		if (_instance == null)
		{
			_instance = new TagManager(context);
		}
		return _instance;
	}

	public DataLayer getDataLayer()
	{
		return _dataLayer;
	}

	/**
	 * Reads the saved (default) container and reports it on the main thread, after the caller has
	 * returned; without a saved container the callback hears NO_SAVED_CONTAINER.
	 */
	public Container openContainer(String containerId, final Container.Callback callback)
	{
		String json = null;
		try
		{
			InputStream in = _context.getAssets().open("tagmanager/" + containerId + ".json");
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			json = scanner.hasNext() ? scanner.next() : "";
			scanner.close();
		}
		catch (Exception e)
		{
			json = null;
		}
		final Container container = new Container(json, callback);
		_containers.add(container);
		final boolean saved = json != null;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (saved)
				{
					callback.containerRefreshSuccess(container, Container.RefreshType.SAVED);
				}
				else
				{
					callback.containerRefreshFailure(container, Container.RefreshType.SAVED,
							Container.RefreshFailure.NO_SAVED_CONTAINER);
				}
			}
		});
		return container;
	}
}
