/*
 * Runs notification commands in the background: each queued intent carries a WHAT code and, where
 * needed, a BUNDLE of arguments, and onHandleWork dispatches it to the manager. The manager is
 * made on the first piece of work and reused for later work in the same service instance, so each
 * new instance reloads the saved state. JobIntentService handles queued work one item at a time,
 * so the manager's collections are not changed by two commands at once. Exceptions from a command
 * are logged and do not stop the service.
 */
package com.veldarex.jaffanotifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.util.Log;

public class VeldarexNotificationService extends JobIntentService
{
    /**
     * The tag is the class name without its last letter.
     */
    private static final String TAG = "VeldarexNotificationServic";

    /**
     * These codes travel in the WHAT extra and must match those sent by
     * VeldarexNotificationServiceClient.
     */
    static final int MSG_ADDUPDATE = 0;
    static final int MSG_CANCEL_ID = 1;
    static final int MSG_CANCEL_GROUP = 2;
    static final int MSG_CANCEL_ALL = 3;
    static final int MSG_NOTIFY = 4;
    static final int MSG_PRUNE = 5;
    static final int MSG_PRUNE_GROUP = 6;
    /**
     * Also the default when the WHAT extra is missing, and such work does nothing.
     */
    static final int MSG_NONE = -1;


    /**
     * Extra keys: WHAT holds the command code and BUNDLE holds its arguments.
     */
    public static final String WHAT = "w";
    public static final String BUNDLE = "b";

    private Context mContext;

    private VeldarexNotificationManager mNotifications;
    /**
     * JobIntentService expects one job id per service class, so every enqueueWork call uses this
     * one.
     */
    private static final int JOB_ID = -2066078482;

    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, VeldarexNotificationService.class, JOB_ID, work);
    }

    public VeldarexNotificationService()
    {
        super();
        Log.d(TAG,"VeldarexNotificationService constructor");
    }
    /**
     * A context given here is used instead of the application context when the manager is first
     * made.
     */
    public VeldarexNotificationService(Context aContext) {
        super();
        Log.d(TAG,"VeldarexNotificationService constructor 2");
        mContext = aContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"onCreate");
    }

    @Override
    protected void onHandleWork(Intent aIntent) {
        Log.d(TAG,"onHandleWork {");

        try {
            // Created lazily because getApplicationContext is not usable in the no-argument
            // constructor.
            if (mNotifications == null) {
                if (mContext == null) {
                    mContext = getApplicationContext();
                }
                mNotifications = new VeldarexNotificationManager(mContext);
            }
            switch (aIntent.getIntExtra(WHAT, MSG_NONE)) {
                case MSG_NONE: {
                    break;
                }
                case MSG_ADDUPDATE: {
                    Bundle b = aIntent.getBundleExtra(BUNDLE);
                    // The bundle's keys must match the names the client puts in; a missing int
                    // reads as 0.
                    mNotifications.AddUpdate(b.getString("id"), b.getInt("groupId"), b.getString("titleText"), b.getString("bodyText"), b.getString("buttonText"), b.getInt("secondsAfterNow"));
                    break;
                }
                case MSG_CANCEL_ID: {
                    Bundle b = aIntent.getBundleExtra(BUNDLE);
                    mNotifications.Cancel(b.getString("id"), true);
                    break;
                }
                case MSG_CANCEL_GROUP: {
                    Bundle b = aIntent.getBundleExtra(BUNDLE);
                    mNotifications.Cancel(b.getInt("groupId"));
                    break;

                }
                case MSG_CANCEL_ALL: {
                    mNotifications.CancelAll();
                    break;
                }
                case MSG_NOTIFY: {
                    mNotifications.Show();
                    break;
                }
                case MSG_PRUNE: {
                    mNotifications.Prune();
                    break;
                }
                case MSG_PRUNE_GROUP: {
                    Bundle b = aIntent.getBundleExtra(BUNDLE);
                    // The default -1 covers a missing key; if no group has id -1, Prune(int)
                    // removes nothing.
                    mNotifications.Prune(b.getInt("groupId",-1));
                    break;
                }
            }
        }
        catch (Exception e) {
            Log.d(TAG, "Caught unexpected exception " + e.getMessage());
            e.printStackTrace();
        }
        Log.d(TAG,"} onHandleWork");

    }
}
