package com.ralrifen.slib;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * The SYNC_Int object of the sync WebView: map.html's AAPS_ProcessMap() hands its event id here.
 */
public class SyncViewJS_Interface
{
	private SyncManager _SyncManager = null;

	public SyncViewJS_Interface(Context context, SyncManager syncManager)
	{
		_SyncManager = syncManager;
	}

	/**
	 * Required for map.html to see this method. It runs on the WebView's own thread, not the UI
	 * thread.
	 */
	@JavascriptInterface
	public void OnMapLoad(String eventId)
	{
		_SyncManager.OnMapLoad(eventId);
	}
}
