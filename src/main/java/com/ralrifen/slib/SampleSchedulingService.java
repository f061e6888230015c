/*
 * Runs on each intent from SampleAlarmReceiver and decides whether this app should post a
 * notification, coordinating with other packages through a JSON file in a shared external-storage
 * directory. The constructor checks that storage is mounted, creates the directory if needed and
 * loads the file into _MapLogObj. That object maps package names to their last-notified times,
 * plus one shared "rtag" time. onHandleIntent acts only when the shared time is older than
 * SyncInterval and, after uninstalled packages are pruned, this package holds the oldest time. It
 * then stamps both times, writes the file back and posts the notification.
 */
package com.ralrifen.slib;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SampleSchedulingService extends IntentService {
	
	/**
	 * Assigned in sendNotification each time a notification is posted.
	 */
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	public static final int NOTIFICATION_ID = 1;
	public static final String TAG = "test";
	
    public static final String URL = "http://www.google.com";
    public static final String SEARCH_STRING = "doodle";
    /**
     * Set once in the constructor; while false nothing is read or written and IsNeedToAct returns
     * false.
     */
    private boolean _ExtStorage = false;
    private String _MapLogFileName = "ncl.json";
    /**
     * Stays null only when storage was unusable at construction, because ReadMapLog always assigns
     * at least an empty object.
     */
    private JSONObject _MapLogObj = null;
    private String _RTAG = "rtag";
    /**
     * 2 days in milliseconds: 2*24*60*60*1000 = 172,800,000, small enough for int arithmetic
     * before widening to long.
     */
    private static long SyncInterval = 2 *	24 * 60 * 60 * 1000;
    private SharedPreferences _Prefs = null;
    private SharedPreferences.Editor _Editor = null;
   
    public SampleSchedulingService() 
    {
        super("SchedulingService");
        // Must run before InitSyncLog, which reads _ExtStorage to decide whether to touch the file
        // system at all.
        _ExtStorage = IsExtStorageAccessible();
        InitSyncLog();
    }

	private void InitSyncLog() 
	{
		if (_ExtStorage)
    	{
    		if (NoSyncLogDir())
    			MakeSyncLogDir();
    		// The .nomedia marker keeps the Android media scanner from indexing this directory; it
    		// is only attempted while the log file is absent.
    		if (NoSyncLogFile())
    			MakeNoMediaFile();
    		ReadMapLog();
    	}
	}

	private void ReadMapLog() 
	{
		// Starting from an empty object means a missing or unreadable file yields an empty map
		// rather than null.
		_MapLogObj = new JSONObject();
		File file = null;
		try 
		{
			file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + GetLogDirPath(), _MapLogFileName);
			if (!file.exists()) return;
		}
		catch (Exception e) {
			Bridge.SendEvent("Err_40 " + e.getMessage(), 40L);
		}
		
		StringBuilder text = new StringBuilder();
			 
		// Lines are joined without separators, which is harmless for JSON since newlines between
		// tokens carry no meaning.
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
		    String line;

		    while ((line = br.readLine()) != null) {
		        text.append(line);
		    }
		}
		catch (IOException e) {
			Bridge.SendEvent("Err_24 " + e.getMessage(), 24L);
			// A null builder marks the read failure so the parse step below is skipped and the map
			// stays empty.
			text = null;
		}
		
		if (text == null)
		{
		    Bridge.SendEvent("Err_25", 25L);
		}
		else
		{
			try {
				_MapLogObj = new JSONObject(text.toString());
			}
			catch (JSONException e) {
				// Malformed content is discarded; the next PushMapToFile overwrites the file with
				// only the stamps written from then on.
				_MapLogObj = new JSONObject();
			    Bridge.SendEvent("Err_26 " + e.getMessage(), 26L);
			}
		}
	}

	private void MakeNoMediaFile() 
	{
		File file = null;
		try 
		{
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + GetLogDirPath());
			file = new File(dir, ".nomedia");
		}
		catch (Exception e) {
			Bridge.SendEvent("Err_36 " + e.getMessage(), 36L);
		}
		
		try
		{
			if (!file.exists())
			{
				try {
					file.createNewFile();
				}
				catch (IOException e) {Bridge.SendEvent("Err_12 " + e.getMessage(), 12L);}
			}
		}
		catch (Exception e) {
			Bridge.SendEvent("Err_37 " + e.getMessage(), 37L);
		}
		
	}

	/**
	 * Relative to the storage root and starting with a separator, so callers prepend the external
	 * storage directory.
	 */
	private String GetLogFilePath() {
		return GetLogDirPath() + File.separator + _MapLogFileName;
	}

	private boolean NoSyncLogFile() 
	{
		boolean exists = false;
		try 
		{
			File file = new File(Environment.getExternalStorageDirectory() + GetLogFilePath());
			exists = file.exists();
		}
		catch (Exception e) {
			Bridge.SendEvent("Err_38 " + e.getMessage(), 38L);
		}
		return !exists;
	}

	private void MakeSyncLogDir() 
	{
		try 
		{
			File myFilesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + GetLogDirPath());
			myFilesDir.mkdirs();
		}
		catch (Exception e) {
			Bridge.SendEvent("Err_35 " + e.getMessage(), 35L);
		}
	}

	private boolean NoSyncLogDir() 
	{		
		boolean notExist = true;
		try 
		{
			File dir = new File(Environment.getExternalStorageDirectory() + GetLogDirPath());
			// A plain file occupying this path also counts as a missing directory.
			notExist = !(dir.exists() && dir.isDirectory());
		}
		catch (Exception e) {
			Bridge.SendEvent("Err_39 " + e.getMessage(), 39L);
		}
    	
    	return notExist;
	}

	private String GetLogDirPath() 
	{
		return File.separator + "Android" + File.separator + "data" + File.separator + "com.proactive" + File.separator + "files";
	}

	private boolean IsExtStorageAccessible() {
		boolean mExternalStorageWriteable = false;
	    String state = Environment.getExternalStorageState();

	    // Only a fully mounted volume counts as usable; read-only still returns false because the
	    // log must be writable.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	        mExternalStorageWriteable = true;
	    } 
	    else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // We can only read the media
	    	mExternalStorageWriteable = false;
	        Bridge.SendEvent("Err_10", 10L);
	    } 
	    else {
	        // Something else is wrong. It may be one of many other states, but all we need
	        //  to know is we can neither read nor write
	    	mExternalStorageWriteable = false;
	        Bridge.SendEvent("Err_11", 11L);
	    }
	    return mExternalStorageWriteable;
	}

	@Override
    protected void onHandleIntent(Intent intent) 
    {
    	// completeWakefulIntent is called on both the early-return path and the normal path.
    	if (!IsNeedToAct())
    	{
    		SampleAlarmReceiver.completeWakefulIntent(intent);
    		return;
    	}
    	// The stamps are written before the notification is built, so the shared interval restarts
    	// even if posting fails.
    	UpdateLog(System.currentTimeMillis());
    	LaunchSyncing();
        SampleAlarmReceiver.completeWakefulIntent(intent);
    }
	
	private void ProceedPrioritization()
    {
    	VerifyInstallation();
    	// Performs the same pruning and selection as HasToHandle, but the selected package is not
    	// used here.
    	GetObjectToSync();
    }
	
	// Returns the package whose sync stamp is the oldest (or unset)
	private String GetObjectToSync()
	{
		Log.i(TAG, "GetObjectToSync");
		String result = null;
		
		Iterator<String> iter = _MapLogObj.keys();
		boolean IsFirstIteration = true;
		long oldestSync = 0;
		while(iter.hasNext())
		{
			String key = iter.next();
			// The shared stamp is not a package and must not compete for "oldest".
			if (_RTAG.equals(key)) continue;
			try {
				long stampLong = _MapLogObj.getLong(key);
				if (IsFirstIteration)
				{
					IsFirstIteration = false;
					oldestSync = stampLong;
					result = key;
					continue;	
				}
				// A zero stamp wins outright; otherwise the strictly smaller one wins, so ties
				// keep the earlier key. Example: a=100, b=50, c=0 picks a, then b, then c.
				if (0 == stampLong || stampLong < oldestSync) 
				{
					oldestSync = stampLong;
					result = key;
				}
			}
			catch (JSONException e) {
			
			}
		}
		return result;		
	}

	private void LaunchSyncing() 
    {
		Log.i(TAG, "LaunchSyncing");
		// The preferences file is named after this package plus "_slib"; the two defaults below
		// apply when the keys are absent.
		_Prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName()+"_slib", Context.MODE_PRIVATE);
		if (_Prefs != null)
		{
			String notifMsg = _Prefs.getString("notification_msg", "Claim them Now!");
			String notifTitle = _Prefs.getString("notification_ttl", "Your Free Coins are Avaliable");
			sendNotification(notifTitle,notifMsg);
        }
    }

	private void VerifyInstallation() 
	{
		Log.i(TAG, "VerifyInstallation");
		Iterator<String> iter = _MapLogObj.keys();
		// Removals are collected first and applied after the loop, so the JSONObject is not
		// modified while its key iterator is in use.
		ArrayList<String> toRemove = new ArrayList<String>();
		while(iter.hasNext())
		{
			String key = iter.next();
			if (_RTAG.equals(key)) continue;
			if (IsComponentInstalled(key)) continue;
			toRemove.add(key);
		}
		
		for (int i = 0; i < toRemove.size(); i++) 
		{
			_MapLogObj.remove(toRemove.get(i));
		}
		
		// The file is rewritten only when something was actually pruned.
		if (toRemove.size() > 0) 
		{
			PushMapToFile();
		}
	}

	private boolean IsComponentInstalled(String key) 
	{
		boolean result = false;
		PackageManager pm = getApplicationContext().getPackageManager();		 
	    
	    try {
			// A NameNotFoundException means the package is not installed, so the key is pruned;
			// each such package also triggers an Err_17 report.
			pm.getPackageInfo(key, PackageManager.GET_ACTIVITIES);
	        result = true;
	    } 
	    catch (PackageManager.NameNotFoundException e) 
	    {
	        Bridge.SendEvent("Err_17 " + e.getMessage(), 17L);
	    }
	    
	    return result;
	}

	private boolean IsNeedToAct() {
		Log.i(TAG, "IsNeedToAct");
		boolean result = false;
    	// The checks run from cheapest to costliest; HasToHandle is last because it may rewrite
    	// the file while pruning.
    	if (!_ExtStorage)
    	{
    		return result;
    	}
    	
    	if (_MapLogObj == null)
    	{
    		return result;
    	}
    	
    	if (IsHandled())
    	{
    		return result;
    	}
    	
    	result = HasToHandle();
		return result;
	}

	private boolean IsHandled() 
	{
		Log.i(TAG, "IsHandled");
		boolean result = false;
		long logRecency = ParseRecency();
		
		Log.i(TAG, "logRecency - " + logRecency);
		long current = System.currentTimeMillis();
		Log.i(TAG, "current - " + current);
		
		// A zero stamp means "never", so it is not handled. Example: a stamp 100,000,000 ms old is
		// within 172,800,000, so the run is skipped.
		result = (0 == logRecency)? false : ((current - logRecency) <= SyncInterval);
		
		Log.i(TAG, " current - logRecency - " + (current - logRecency) );
		Log.i(TAG, "SyncInterval - " + SyncInterval );
		
		return result;
	}

	private boolean HasToHandle() 
	{
		Log.i(TAG, "HasToHandle");
		boolean result = false;
		VerifyInstallation();
		String pckg = GetObjectToSync();
		// Null when the map holds no package keys (for example, a fresh file), so nothing is done.
		if(pckg == null) return result;
		result = pckg.equals(getApplicationContext().getPackageName());			
		
		Log.i(TAG, "getApplicationContext().getPackageName() - " + getApplicationContext().getPackageName());
		Log.i(TAG, "pckg - " + pckg);
		Log.i(TAG, "HasToHandle - result - " + result);
		
		return result;
	}

	private void UpdateLog(long current) 
	{
		Log.i(TAG, "UpdateLog");
		if (_MapLogObj == null)
		{
			_MapLogObj = new JSONObject();
		}
		
		try 
		{
			// Both entries get the same time: the shared one gates every package for SyncInterval,
			// and this package's own entry moves it to the back of the queue.
			_MapLogObj.put(_RTAG, current);
			_MapLogObj.put(getApplicationContext().getPackageName(), current);
		}
		catch (JSONException e) {
		    Bridge.SendEvent("Err_28 " + e.getMessage(), 28L);
		}
		PushMapToFile();
	}

	private void PushMapToFile() 
	{
		Log.i(TAG, "PushMapToFile");
		if (!_ExtStorage)
    	{
    		return ;
    	}
		
		File file = null;
		try 
		{
			File myFilesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + GetLogDirPath());
			file = new File(myFilesDir, _MapLogFileName);
		}
		catch (Exception e) {
			Bridge.SendEvent("Err_41 " + e.getMessage(), 41L);
		}
		
		try
		{
			// Creating the file first is optional, because FileWriter below truncates and rewrites
			// the whole file either way.
			if (!file.exists())
			{
				try {
					file.createNewFile();
				}
				catch (IOException e) {Bridge.SendEvent("Err_29 " + e.getMessage(), 29L);}
			}
		}
		catch (Exception e) {
			Bridge.SendEvent("Err_42 " + e.getMessage(), 42L);
		}
		
		BufferedWriter output = null;
		try {
			output = new BufferedWriter(new FileWriter(file));
		} catch (IOException e) {
            Bridge.SendEvent("Err_30 " + e.getMessage(), 30L);
		}
		// Without a writer there is nothing to write or close.
		if (output == null)
		{
			return;
		}
		
		try {
			output.write(_MapLogObj.toString());
		} catch (IOException e) {
            Bridge.SendEvent("Err_31 " + e.getMessage(), 31L);
		}
		    
		try {
			// Closing flushes the buffered JSON to disk; it is attempted even if the write failed.
			output.close();
		} catch (IOException e) {
            Bridge.SendEvent("Err_32 " + e.getMessage(), 32L);
		}
	}

	private long ParseRecency() 
	{
		long result;
		try {
			// A missing or non-numeric shared stamp becomes 0, which IsHandled treats as "not
			// handled".
			result = _MapLogObj.getLong(_RTAG);
		} catch (JSONException e) {
			result = 0;
            Bridge.SendEvent("Err_23 " + e.getMessage(), 23L);
		}
		return result;
	}

	public static Drawable getDrawable(Context context, String resource_name) 
	{ 
	    try {  
	       int resourceId = context.getResources().getIdentifier(
	                                        resource_name, "drawable", 
	                                        context.getPackageName());
	       // getIdentifier returns 0 when no drawable has that name, so null is returned in that
	       // case as well as on exceptions.
	       if (resourceId != 0) {     
	           return context.getResources().getDrawable(resourceId); 
	       }
	   } 
	   catch (Exception e) 
	   {
	      Log.e(TAG, "getDrawable - resource_name: " + resource_name);
	      e.printStackTrace();
	   }
	   return null;
	}
	
	/**
	 * Yields an empty string when the app_name string resource is absent or cannot be loaded.
	 */
	private CharSequence GetAppName() {
		String appName = "";
		int resourceID = GetNameResource();
		
		if ( resourceID != 0 ) {
		   try {
		      appName = getApplicationContext().getResources().getString(resourceID);
		   } catch ( Exception ex ) {
		      appName = "";
		   }
		}
	   
	    return appName;
	   }

	  public int GetNameResource() {
	   try {      
	      int resourceId = getApplicationContext().getResources().getIdentifier(
	                 "app_name",
	                 "string", 
	                 getApplicationContext().getPackageName());
	      if (resourceId != 0) {
	         return resourceId;
	      }
	   } catch (Exception e) {
	      Log.e(TAG, "getDrawable - resource_name: ");
	      e.printStackTrace();
	   }
	   return 0;
	  }

	  /**
	   * Looks up the app_icon drawable; the 0 returned when it is absent is passed straight to
	   * setSmallIcon.
	   */
	  public int GetResource() {
	   try {    
	      int resourceId = getApplicationContext().getResources().getIdentifier(
	                 "app_icon",
	                 "drawable", 
	                 getApplicationContext().getPackageName());
	      if (resourceId != 0) {
	         return resourceId;
	      }
	   } catch (Exception e) {
	      Log.e(TAG, "getDrawable - resource_name: ");
	   }
	   return 0;
	  }
	  
	 
    private void sendNotification(String title,String msg) {
    	mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
    	// Opens MainActivity with no extras.
    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
    			new Intent(this, MainActivity.class), 0);

        
        
        
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
 	   Intent intent = new Intent(this, MainActivity.class);
 	    	intent.putExtra(MainActivity.EXTRA_MESSAGE_LABEL, MainActivity.EXTRA_MESSAGE_NTF);   	
 	    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
               Intent.FLAG_ACTIVITY_CLEAR_TASK);

 	    	// Carries the notification extra; FLAG_UPDATE_CURRENT replaces extras on an existing
 	    	// matching PendingIntent with request code 0.
 	    	PendingIntent pcontentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	         
        
        
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
        .setSmallIcon(GetResource())
        .setContentTitle(title)
        .setStyle(new NotificationCompat.BigTextStyle()
        .bigText(msg))
        .setAutoCancel(true).setPriority(Notification.PRIORITY_MAX).setDefaults(Notification.DEFAULT_ALL)
        .setContentIntent(pcontentIntent)
        .setContentText(msg);
        
        // This later call replaces the intent set in the builder chain, so tapping opens
        // contentIntent, which carries no extra.
        mBuilder.setContentIntent(contentIntent);
        // The fixed id 1 means a new notification replaces any earlier one still on screen.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
    
    // Downloads the given URL and returns its body as a string.
    private String loadFromNetwork(String urlString) throws IOException {
        InputStream stream = null;
        String result = "";
        try {
            // If downloadUrl throws, stream stays null and the exception propagates after the
            // finally block.
            stream = downloadUrl(urlString);
            result = readIt(stream);
            
        // Makes sure that the InputStream is closed after the app is
        // finished using it.
        } finally {
            if (stream != null) {
                stream.close();
            } 
        }
        return result;
    }

    // Given a string representation of a URL, sets up a connection and gets
    // an input stream.
    private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Wait at most 15 s to connect and 10 s between reads before a SocketTimeoutException.
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        // HttpURLConnection throws an IOException here for error status codes such as 404 or 500.
        return conn.getInputStream();
    }
    
    // Reads an InputStream and converts it to a String.
    private String readIt(InputStream stream) throws IOException {
    	StringBuilder builder = new StringBuilder();
        // Decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String inputLine = reader.readLine();
		while (inputLine != null) 
		{
			// Line terminators are dropped, so a multi-line body comes back as a single line.
			builder.append(inputLine);
			inputLine = reader.readLine();
		}
        reader.close();
        return builder.toString();
    }
  
}
