package com.ralrifen.slib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class SyncManager { 
	
	public static int RG_SYNC										= 0;
	public static int NTF_SYNC											= 1;
	
	/**
	 * Created in the constructor with its client and script interface attached once by
	 * InitSyncView, then reused for every load.
	 */
	private WebView _SyncView 											= null;
	private Context _Context 											= null;
	private Activity _Activity        									= null;
	private StateManager _StateManager 									= null;
	private SyncWebViewClient _SyncWebViewClient 						= null;
	private SyncViewJS_Interface _SyncViewJS_Interface 					= null;
	
	public String _SyncP_URL 											= null;
	private String _SyncI_URL											= null;
	private String _Map_URL												= null;

	public boolean _IsTerminating 										= false;
	public boolean _IsInBackground 										= false;
	/**
	 * True from GetSplashMap until SyncItem requests the lobby URL, so readers can tell which of
	 * the two pages is loading.
	 */
	public boolean _MapSyncMode 										= false;
	/**
	 * Reset by PreloadSync and set by ErrorSync; when true, IncrementSyncLaunch skips
	 * RecordToMapLog.
	 */
	public boolean _ErrorSync 											= false;
	
	private int _syncMode; // RG_SYNC (regular) or NTF_SYNC (notification)
	
	private String _GoogleSyncURL 										= null;
	private String _GoogleAdditionalSyncInfo							= null;

	public SyncManager(Activity activity, Context context, StateManager stateManager) {
		_Context 														= context;
		_Activity														= activity;
		_StateManager 													= stateManager;
		_syncMode														= RG_SYNC;
		
		_SyncView 														= new WebView(_Context);
		_SyncWebViewClient 												= new SyncWebViewClient(_Context, this);
		_SyncViewJS_Interface 											= new SyncViewJS_Interface(_Context, this);
		_Map_URL 														= "file:///android_asset/map.html";
		InitSyncView();
	}
	
	public void SetSyncURLs(String SyncI_URL, String SyncP_URL){
		_SyncI_URL														= SyncI_URL;
		_SyncP_URL														= SyncP_URL;
	}
	
	private void InitSyncView(){
		_SyncView.getSettings().setJavaScriptEnabled(true);
		_SyncView.getSettings().setDomStorageEnabled(true);
		_SyncView.setBackgroundColor(Color.BLACK);
		_SyncView.setWebViewClient(_SyncWebViewClient);
		// Page scripts reach _SyncViewJS_Interface under the global name SYNC_Int.
		_SyncView.addJavascriptInterface(_SyncViewJS_Interface, "SYNC_Int");
	}
	
	public void PreloadSync(int syncMode){
		_syncMode														= syncMode;
		_ErrorSync														= false;
		GetSplashMap();
	}
	
	/* Map page */
	private void GetSplashMap(){
		_MapSyncMode 													= true;
		// WebView calls must run on the UI thread, so every load here and below is posted through
		// the Activity.
		_Activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	_SyncView.loadUrl(_Map_URL);
	        }
		});
	}
	
	public void OnMapPageLoadFinish(){ // runs the map processing script in the loaded page
		_Activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	_SyncView.loadUrl("javascript:AAPS_ProcessMap()");
	        }
		});
	}
	
	public void OnMapLoad(String eventId){
		// Any failed check ends in ErrorSync, which still loads a lobby URL, just without the item
		// id in its keywords.
		if (!_StateManager._ExtStorage){
			ErrorSync();
			return;
		}
		
		if(eventId == null){
			ErrorSync();
			return;
		}
		
		_StateManager.GetSyncItem(eventId, _syncMode); // load the next sync item
		if(_StateManager._CurrentlySyncingItem == null){   
			ErrorSync();
		}else{
			SetAdditionalData();
			SyncItem(_StateManager._CurrentlySyncingItem);
		}
	}
	
	private void SetAdditionalData(){
		_GoogleAdditionalSyncInfo 										= Bridge.GetAdditionalSyncItemData(_StateManager.GetCurrentlySyncingItemPackage());
	}
	
	// load the lobby page
	private void SyncItem (JSONObject syncItem){ 
		_MapSyncMode 													=  false;
		// Called before posting the load, whereas ErrorSync resets the client inside its UI
		// runnable.
		_SyncWebViewClient.ReinitSync();
		_Activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	_SyncView.loadUrl(GetMapLobbyImpression());
	        }
		});
	}
	
	// store the google play sync URL
	public void OnPreloadComplete(String url){ 
		SetGooglePlayReqURL(url);
    	Bridge.SetReady(1);
	}

	public void SetGooglePlayReqURL(String url){
		_GoogleSyncURL 													= url;
	}
	
	// skip sync if something is wrong
	private void ErrorSync(){
		_ErrorSync														= true;
		_Activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	_SyncWebViewClient.ReinitSync();
	        	_SyncView.loadUrl(GetLobbyImpression());
	       }
		});
	}
	
	private String GetMapLobbyImpression(){
		return _SyncI_URL + GetSyncMapKeywords(); 
	}

	public String GetMapLobbyClick(){
		return _SyncP_URL + GetSyncMapKeywords();
	}
	
	public String GetLobbyImpression(){ 
		return _SyncI_URL + GetSyncKeywordsQS();
	}

	public String GetLobbyClick(){
		return _SyncP_URL + GetSyncKeywordsQS();
	}
	
	private String isTablet(){
		String isTablet = "false"; 
	 	// Masking screenLayout leaves only the size class; LARGE and XLARGE both pass, giving
	 	// "true". The result is a string so it drops straight into the keyword list.
	 	int screenSize = _Context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;  
	 	if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
	 	 	isTablet ="true";  
	 	} 
	 	return isTablet;
	}
	
	/**
	 * For launch count 3, SDK 30, sync launches 1, a phone and regular mode this builds
	 * "?keywords=gamel_3,buildv_30,splashl_1,tablet_false,vendor_" followed by Build.MANUFACTURER.
	 */
	private String GetSyncKeywordsQS(){ // keyword only query string
		String kw = "?keywords=";
		kw += "gamel_" + _StateManager.GetLaunchCount();
		kw += ",buildv_" +  Build.VERSION.SDK_INT;
		kw += ",splashl_" +  _StateManager.GetSyncLaunchCount();
		kw += ",tablet_" + isTablet();
		if (NTF_SYNC == _syncMode)
			kw += ",mode_inct";
		kw += ",vendor_" +  Build.MANUFACTURER;
		return kw;
	}
	
	/**
	 * Same data as GetSyncKeywordsQS but with shorter prefixes, the current item id as a bare
	 * entry after gl_, and mode_inct placed before the tablet entry.
	 */
	private String GetSyncMapKeywords(){
		String kw = "?keywords=";
		kw += "gl_" + _StateManager.GetLaunchCount();
		kw += "," + _StateManager.GetCurrentlySyncingItemId();
		kw += ",buildv_" + Build.VERSION.SDK_INT;
		kw += ",spl_" + _StateManager.GetSyncLaunchCount();
		if (NTF_SYNC == _syncMode)
			kw += ",mode_inct";
		try{
			kw += ",tablet_" + isTablet();
		}catch(Exception e) { }
		kw += ",vendor_" + Build.MANUFACTURER;
		return kw;
	}
	
	// intent corresponding to the link
	public void LaunchSync(){
		// Does nothing after onDestroy until onResume clears the flag, or before OnPreloadComplete
		// has stored a non-empty link.
		if ((!_IsTerminating) && (_GoogleSyncURL != null) && (!_GoogleSyncURL.isEmpty())){
			IncrementSyncLaunch();
			try{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(_GoogleSyncURL));
				// NEW_TASK is needed because startActivity is called on a Context that may not be
				// an Activity.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				_Context.startActivity(i);
			}catch(Exception e){
				
			}
		}
	}
	
	public void IncrementSyncLaunch(){
		_StateManager.IncrementSyncLaunch();
		// Clears the ready state that OnPreloadComplete set to 1, so a link counts as used once
		// launched.
		Bridge.SetReady(0);
		if (!_ErrorSync)
			_StateManager.RecordToMapLog();
	}
	
	/* state wrappers */
	public void onDestroy(){
		_IsTerminating=true;
	}
	
	public void onPause(){
		_IsInBackground = true;
	}
	
	public void onResume(){
		_IsInBackground = false;
		_IsTerminating = false;
	}
	
	public String GetAdditionalSyncInfo(){
		return _GoogleAdditionalSyncInfo;
	}

}
