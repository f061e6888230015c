/*
 * Static facade that holds the activity, its application context and one instance each of the
 * state, sync, rating and analytics helpers, so callers reach them through static methods.
 * SetContext must run first: until it does, the forwarding methods find a null helper and do
 * nothing, and the getters return empty strings or zero. The tag-manager handler is created later
 * by InitGTM, which also raises the flag that GetAdditionalSyncItemData checks. The lifecycle
 * methods pass the host activity's start, stop, pause, resume and destroy calls on to the helpers
 * in a fixed order.
 */
package com.ralrifen.slib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class Bridge
{
	private static Context _context = null;
	private static Activity _activity = null;
	
	/**
	 * Flags that callers read as 0 or 1; _syncReady changes only through SetReady, and _GTMReady
	 * only through InitGTM.
	 */
	private static int _syncReady = 0;
	private static int _GTMReady = 0;
	/**
	 * Sync mode for the next PreloadSync: MarkNotificationSync sets it to NTF_SYNC, and
	 * PreloadSync turns that into RG_SYNC after one use.
	 */
	private static int _isNotificationSync = 0;
	
	private static String _testString = "";
	private static int _counter = 0;
	
	private static StateManager _StateManager = null;
	private static SyncManager _syncManager = null;
	private static AppRater _appRater = null;
	private static GA_Handler _GA_Handler = null;
	private static GTM_Handler _GTM_Handler = null;

	
	/**
	 * Replaces all four helpers on each call. The state manager is built first because the sync
	 * manager and analytics handler both take it. An existing GTM handler is not rebuilt here.
	 */
	public static void SetContext(Activity activity, Context context)
	{
		_context = context;
		_activity = activity;
		
		_StateManager = new StateManager(_activity);
		_syncManager = new SyncManager(_activity, _context, _StateManager);
		_appRater = new AppRater(_activity, _context);
		_GA_Handler = new GA_Handler(_activity, _context, _StateManager);	
	}
	
	public static void SetSyncURLs(String _SyncI_URL, String _SyncP_URL)
	{
		if(_syncManager != null)
		{
			_syncManager.SetSyncURLs(_SyncI_URL, _SyncP_URL);
		}		
	}
	
	public static void MarkNotificationSync()
	{
		_isNotificationSync = SyncManager.NTF_SYNC;
	}
	
	public static int IsNotificationSync()
	{
		return _isNotificationSync;
	}
	
	public static void SendEvent(String event, long optInfo)
	{
		if(_GA_Handler != null)
		{
			_GA_Handler.sendActivityEvent(event, optInfo);
		}
	}

	/**
	 * The mode is read before it is reset, so a notification launch drives exactly one
	 * notification-mode preload. For example, after MarkNotificationSync the first call passes
	 * NTF_SYNC and later calls pass RG_SYNC. The reset happens even when there is no sync manager.
	 */
	public static void PreloadSync()
	{
		int mode = _isNotificationSync;
		
		if(SyncManager.NTF_SYNC == _isNotificationSync)
		{
			_isNotificationSync = SyncManager.RG_SYNC;
		}
		
		if(_syncManager != null)
		{
			_syncManager.PreloadSync(mode);
		}
	}
	
	public static String GetConfig()
	{
		String result = "";
		
		if(_GTM_Handler != null)
		{
			result = _GTM_Handler.GetConfig();
		}
		
		return result;
	}
	
	/**
	 * Returns an empty string, never null, when there is no sync manager or it reports null. The
	 * sync manager is queried twice, so the value returned comes from the second call.
	 */
	public static String GetAdditionalSyncInfo()
	{
		String result = "";
		
		if(_syncManager != null)
		{
			if(_syncManager.GetAdditionalSyncInfo() != null)
			{
				result = _syncManager.GetAdditionalSyncInfo();
			}	
		}
		
		return result;
	}
	
	public static int IsSyncReady()
	{
		return _syncReady;
	}
	
	public static int IsGTMReady()
	{
		return _GTMReady;
	}

	public static void  LaunchSync()
	{
		if(_syncManager != null)
		{
			 _syncManager.LaunchSync();
		}
	}
	
	public static void LaunchRater()
	{
		if(_appRater != null)
		{
			_appRater.LaunchRater();
		}
	}
	
	public static void onDestroy()
	{		
		if(_StateManager != null)
		{
			_StateManager.onDestroy();
		}
		
		if(_syncManager != null)
		{
			_syncManager.onDestroy();
		}
	}
	
	public static void onStop()
	{		
		if(_GA_Handler != null)
		{
			_GA_Handler.onStop();
		}
		if(_StateManager != null)
		{
			_StateManager.onStop();
		}
	}
	
	public static void onPause()
	{
		if(_StateManager != null)
		{
			_StateManager.onPause();
		}
		if(_syncManager != null)
		{
			_syncManager.onPause();
		}
		if(_GA_Handler != null)
		{
			_GA_Handler.onPause();
		}
	}
	
	public static void onResume()
	{
		if(_StateManager != null)
		{
			_StateManager.onResume();
		}
		if(_syncManager != null)
		{
			_syncManager.onResume();
		}
		if(_GA_Handler != null)
		{
			_GA_Handler.onResume();
		}
	}
	
	public static void onStart()
	{		
		if(_GA_Handler != null)
		{
			_GA_Handler.onStart();
		}
		if(_StateManager != null)
		{
			_StateManager.onStart();
		}
	}
	
	
	
	public static Context GetContext()
	{
		return _context;
	}
	
	public static Activity GetActivity()
	{
		return _activity;
	}

	public static void SetReady(int i)
	{
		_syncReady = i;
	}
	
	
	/**
	 * The first call returns "Launching webview" and later calls return whatever SetString stored.
	 * The counter limits the UI-thread post to that first call. The first call also dereferences
	 * the activity, so SetContext must have run.
	 */
	public static String ReturnString()
	{
		String result = _testString;
		
		if(0 == _counter)
		{
			_counter++;
			_activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					
				}
		    });
			
			result = "Launching webview";
		}
		
		return result;
	}
	
	public static int ReturnInt()
	{
		return 5;
	}
	

	public String ReturnInstanceString()
	{
		return "Instance : Hello From Android Component";
	}
	
	public int ReturnInstanceInt()
	{
		return 654;
	}


	public static void SetString(String string) 
	{
		_testString = string;
	}
	
	/**
	 * Does nothing until SetContext has built the state manager. Each call builds a fresh GTM
	 * handler, which reads the container that ContainerHolder holds at that moment.
	 */
	public static void InitGTM()
	{
		if(_StateManager != null)
		{
			_GTM_Handler = new GTM_Handler(_StateManager);
			_GTMReady = 1;
		}
	}
	
	/**
	 * Returns an empty string until InitGTM has run at least once.
	 */
	public static String GetAdditionalSyncItemData(String pack)
	{
		String result = "";
		
		if(0 != _GTMReady)
		{
			if(_GTM_Handler != null)
			{
				result = _GTM_Handler.GetAdditionalSyncItemData(pack);
			}
		}
		
		return result;
	}

	
	/**
	 * The Click methods are logging hooks under the "test" tag; of the three, only ClickSphere
	 * changes state, by running PreloadSync.
	 */
	public static void ClickSphere()
	{
		Log.i("test", "ClickSphere");
		Log.i("test", "ClickSphere - PreloadSync");
		PreloadSync();
	}
	
	public static void ClickCube()
	{
		Log.i("test", "ClickCube");
		Log.i("test", "ClickCube  - IsSyncReady" + Bridge.IsSyncReady());
		Log.i("test", "ClickCube  - IsGTMReady" + Bridge.IsGTMReady());
	}
	
	public static void ClickCylindr()
	{
		Log.i("test", "ClickCylindr");
		Log.i("test", "ClickCylindr - GetAdditionalSyncInfo" + GetAdditionalSyncInfo());
	}
	
}
