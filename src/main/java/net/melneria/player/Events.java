/*
 * Static lifecycle hooks that MainActivity calls from its matching overrides; only onPause does
 * any work, asking the bridge to cancel whatever dialog it has open.
 */
package net.melneria.player;

import net.melneria.unityandroidnative.UnityAndroidBridge;

public class Events
{
	public static void onCreate()
	{
	}
	
	public static void onPause()
	{
		UnityAndroidBridge.onApplicationPause();
	}
	
	public static void onResume()
	{
		
	}
	
	public static void onStop()
	{
		
	}
	
	public static void onDestroy()
	{
		
	}
}
