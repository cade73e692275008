/*
 * Handles a tap on a posted notification by bringing up the app. If the app has marked itself as
 * running, it starts TaskSwitchActivity, which finishes at once in onCreate. Otherwise it sends a
 * view intent with the app's URI scheme.
 */
package com.veldarex.jaffanotifications;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class VeldarexTaskSwitchIntent extends BroadcastReceiver {
	private static final String TAG = "VeldarexTaskSwitchIntent";
	
	public static String msPushNotificationCampaignID = "";
	/**
	 * Static process memory, so it reads false again after a process restart until
	 * SetIsRunning(true) is called.
	 */
	private static boolean msIsRunning = false;

	public static class TaskSwitchActivity extends Activity
	{
		@Override
		protected void onCreate(Bundle savedInstanceState) {
            Log.d(TAG, "TaskSwitchActivity");
			super.onCreate(savedInstanceState);
			finish();
		}
	}

	public static void SetIsRunning(boolean isRunning)
	{
		msIsRunning = isRunning;
	}


	@Override
	public void onReceive(Context context, Intent intent) 
	{
        Log.d(TAG,"onReceive (is running=" + msIsRunning + ", push notification campaignID='')");
		
		//bring the running task to front, otherwise launch the app through its URI scheme
        if (msIsRunning) {
            Intent i = new Intent(context, TaskSwitchActivity.class);
            // NEW_TASK is required because a receiver's context is not an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.parse("com.example.notifyapp:"));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
		
	}
}
