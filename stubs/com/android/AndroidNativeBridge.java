// Stand-in for the game engine's plug-in activity (the host program, not rebuilt here): a plain
// Activity that the library's MainActivity extends, with the cloud-message entry the engine calls.
package com.android;

import android.app.Activity;
import android.util.Log;

public class AndroidNativeBridge extends Activity
{
	public void initCloudMessage(String senderId)
	{
		// No push service is reachable here: the registration is only logged.
		Log.i("AndroidNativeBridge", "initCloudMessage " + senderId);
	}
}
