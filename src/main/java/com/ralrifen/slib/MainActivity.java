/*
 * Host activity that opens the tag-manager container once per process and wires the library's
 * Bridge to the activity lifecycle. Once the container is ready, its handlers are registered, it
 * is stored in ContainerHolder, and a "get_sync_urls" event is pushed. When the setSyncURLs tag
 * handler runs, it gives the sync URLs to Bridge and creates the GTM handler. A launch intent
 * extra of "NTF" marks the next sync as notification-triggered.
 */
package com.ralrifen.slib;

import android.os.Bundle;

import com.android.AndroidNativeBridge;
import com.google.tagmanager.Container;
import com.google.tagmanager.TagManager;

import java.util.Map;

public class MainActivity extends AndroidNativeBridge
{
	private static final String CONTAINER_ID = "GTM-THS7Q5";
	
	public static final boolean DEBUG = false;
	private static final long TIMEOUT_FOR_CONTAINER_OPEN_MILLISECONDS = 2500;

	/**
	 * Static, so an activity re-created in the same process does not open the container again.
	 */
	private static boolean containerInitialized = false;

	public static final String EXTRA_MESSAGE_LABEL = "EXMSG";
	public static final String EXTRA_MESSAGE_NTF = "NTF";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		InitGTM();
		InitLib();
	}
	
	/**
	 * Only the exact extra "NTF" marks a notification sync; a missing extra or any other value
	 * leaves the mode unchanged.
	 */
	private void InitLaunchParams()
	{
		String msg = getIntent().getStringExtra(EXTRA_MESSAGE_LABEL);
		
		if(null != msg)
		{
			if(msg.equals(EXTRA_MESSAGE_NTF))
			{
				Bridge.MarkNotificationSync();
			}
		}
	}
	
	protected void InitLib()
	{
		// Rebuilds every Bridge helper against this activity on each onCreate.
		Bridge.SetContext(this, getApplicationContext());
		InitLaunchParams();
	}

	private void InitGTM()
	{
		
		// The flag is set before the open request, so a second onCreate skips the open even while
		// the first is still pending.
		if (!containerInitialized) 
		{
			containerInitialized = true;	
		    TagManager tagManager = TagManager.getInstance(this);    
		    tagManager.openContainer(CONTAINER_ID, 
		                new Container.Callback()
		            {
		              private boolean refreshed = false;

		              @Override
		              public void containerRefreshBegin(Container container, Container.RefreshType refreshType) 
		              {

		              }

		              @Override
		              public void containerRefreshSuccess(Container container, Container.RefreshType refreshType) 
		              {
		            	  // If saved the first time - try to refresh.
			              if (Container.RefreshType.SAVED == refreshType && !refreshed ) 
			              {
			            	  // The flag belongs to this callback object, so only one refresh is
			            	  // requested, and any later success falls through to
			            	  // OnContainerReady.
			            	  refreshed = true;
			            	  container.refresh();
			              } 
			              else 
			              {
			            	  // Reached for non-saved loads and for any success after the one
			            	  // refresh; it can therefore run more than once.
			            	  OnContainerReady(container);
			              }
		              }

		              @Override
		              public void containerRefreshFailure(Container container, Container.RefreshType refreshType,
		                  Container.RefreshFailure failure) {
		                // Every failure kind still ends in OnContainerReady, so the app carries on
		                // with whatever container it has, including after a failed refresh.
		                if (Container.RefreshFailure.NO_SAVED_CONTAINER != failure 
		                    && Container.RefreshFailure.NETWORK_ERROR != failure
		                    && Container.RefreshFailure.IO_ERROR != failure
		                    && Container.RefreshFailure.NO_NETWORK != failure) {
		                  failure = Container.RefreshFailure.UNKNOWN_ERROR;
		                }
		                OnContainerReady(container);
		              }
		            });
		 }

	}

	/**
	 * The handlers are registered before the container is stored and the event is pushed, so a tag
	 * fired by "get_sync_urls" finds setSyncURLs already registered.
	 */
	protected void OnContainerReady(Container container) 
	{
		container.registerFunctionCallMacroHandler("getPackageName", new CustomMacroHandler());
		container.registerFunctionCallTagHandler("setSyncURLs", new CustomTagHandler());
		
		ContainerHolder.setContainer(container);

		TagManager.getInstance(this).getDataLayer().push("event", "get_sync_urls");
	}

	/**
	 * Bridge is notified after the superclass in onStart, and before it in onStop, onDestroy,
	 * onPause and onResume.
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();
		Bridge.onStart();
	}

	@Override
	protected void onStop() 
	{
		Bridge.onStop();
		super.onStop();
	}

	@Override
	public void onDestroy()
    {
		Bridge.onDestroy();
        super.onDestroy();
    }
	
	@Override
    protected void onPause()
    {
		Bridge.onPause();
        super.onPause();
    }
    
    @Override
    protected void onResume() 
    {
    	Bridge.onResume();
        super.onResume();
    }
    
	@Override
	public void initCloudMessage(String senderId) 
	{
		super.initCloudMessage(senderId);
	}
	
	//GTM Handlers
	  class CustomTagHandler implements Container.FunctionCallTagHandler
	  {
		  
	    // Callback method. The Tag Manager invokes the execute() method each time 
	    // the GTM event associated with a function-call tag resolves to 'true'.
	    public void execute(String tagName, Map<String, Object> parameters) 
	    {
	    	// Both values are cast to String. A missing key yields null, which is passed on
	    	// unchanged, and a value of another type throws ClassCastException.
	    	String _SyncI_URL = (String) parameters.get("syncI");
	    	String _SyncP_URL = (String) parameters.get("syncP");
	    	
			Bridge.SetSyncURLs(_SyncI_URL, _SyncP_URL);
			// Runs after the URLs are set and builds a new GTM handler every time this tag
			// executes.
			Bridge.InitGTM();
	    }
	  }

	  /**
	   * Returns the value for the name of an arbitrary macro based on the parameters passed in.
	   * Registered for the "getPackageName" function call macro.
	   */
	  class CustomMacroHandler implements Container.FunctionCallMacroHandler 
	  {
	    /**
	     * Counts only "increment" calls made on this handler instance.
	     */
	    private int numCalls;

	    public Object getValue(String methodName, Map<String, Object> params) 
	    {
	      // Dispatches on the method name. "mod" expects key1 as a Long and key2 as a numeric
	      // string, so 10 and "3" give 1, and a key2 that cannot be parsed throws
	      // NumberFormatException.
	      if ("increment".equals(methodName)) 
	      {
	        // Returns the number of times that the custom macro has been called.
	        return ++numCalls;
	      }
	      else if ("mod".equals(methodName)) 
	      {
	        // Returns the value in "key1" modulo the value in "key2".
	        return ((Long) params.get("key1")) % Integer.valueOf((String) params.get("key2"));
	      }
	      else if ("test".equals(methodName)) 
	      {
	        return "tada";
	      }
	      else if ("getPackageName".equals(methodName))
	      {
	    	  // Returns the enclosing activity's package name.
	    	  return MainActivity.this.getPackageName();
	      }
	      else 
	      {
	       // Any unrecognised method name yields null.
	       return null;
	      }
	    }
	}

}
