package com.ralrifen.slib;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Runs the map script once the map page has loaded, and keeps the first Google Play link that a
 * sync leads to instead of loading it.
 */
public class SyncWebViewClient extends WebViewClient
{
	private SyncManager _SyncManager = null;
	/**
	 * Set once the first Play link is handed on; ReinitSync clears it for the next sync.
	 */
	private boolean _PreloadComplete = false;

	public SyncWebViewClient(Context context, SyncManager syncManager)
	{
		_SyncManager = syncManager;
	}

	public void ReinitSync()
	{
		_PreloadComplete = false;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		if (url.startsWith("market://") || url.contains("play.google.com"))
		{
			if (!_PreloadComplete)
			{
				_PreloadComplete = true;
				_SyncManager.OnPreloadComplete(url);
			}
			// No Play link ever loads in the view; any other URL loads normally.
			return true;
		}
		return false;
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		// Page loads outside _MapSyncMode are ignored.
		if (_SyncManager._MapSyncMode)
		{
			_SyncManager.OnMapPageLoadFinish();
		}
	}
}
