/*
 * Gives callers one method per notification command. Each method packs its arguments into a Bundle
 * under the keys VeldarexNotificationService reads and enqueues it as work for that service. None
 * of these calls changes anything until the service runs.
 */
package com.veldarex.jaffanotifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * This wraps communication with the service
 */
public class VeldarexNotificationServiceClient {
    private static final String TAG = "VeldarexNotificationSC";
    private Context mContext;

    /**
     * Any Context works; it is only used to build the intent and to enqueue the work.
     */
    public VeldarexNotificationServiceClient(Context ctx)
    {
        mContext = ctx;
    }


    /**
     * Each call becomes a work item for VeldarexNotificationService. JobIntentService handles work
     * one item at a time, so calls apply in the order they were enqueued.
     */
    private void SendMessage(int msgKey, Bundle bundle)
    {
        try {
            Intent serviceIntent = new Intent(mContext, VeldarexNotificationService.class);
            serviceIntent.putExtra(VeldarexNotificationService.WHAT, msgKey);
            serviceIntent.putExtra(VeldarexNotificationService.BUNDLE, bundle);
            VeldarexNotificationService.enqueueWork(mContext,serviceIntent);
        }
        catch (Exception e)
        {
            Log.d(TAG, "SendMessage caught unexpected exception " + e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * secondsAfterNow is relative to the moment the service handles the message. The bundle keys
     * must match VeldarexNotificationService.
     */
    public void AddUpdate(String id, int groupId, String titleText, String bodyText, String buttonText, int secondsAfterNow)
    {
        Bundle bundle = new Bundle();

        bundle.putString("id", id);
        bundle.putInt("groupId", groupId);
        bundle.putString("titleText", titleText);
        bundle.putString("bodyText", bodyText);
        bundle.putString("buttonText", buttonText);
        bundle.putInt("secondsAfterNow", secondsAfterNow);

        SendMessage(VeldarexNotificationService.MSG_ADDUPDATE, bundle);
    }

    /**
     * The service saves after this cancel; an id with no matching entry changes nothing.
     */
    public void Cancel(String id)
    {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        SendMessage(VeldarexNotificationService.MSG_CANCEL_ID, bundle);
    }


    /**
     * The service drops the group's entries but leaves its posted notification; PruneGroup also
     * cancels that notification.
     */
    public void Cancel(int GroupId)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("groupId", GroupId);
        SendMessage(VeldarexNotificationService.MSG_CANCEL_GROUP, bundle);
    }

    /**
     * Commands without arguments send a null bundle; the service does not read the bundle for
     * these codes.
     */
    public void CancelAll()
    {
        SendMessage(VeldarexNotificationService.MSG_CANCEL_ALL, null);
    }

    public void Show()
    {
        SendMessage(VeldarexNotificationService.MSG_NOTIFY, null);
    }

    public void Prune()
    {
        SendMessage(VeldarexNotificationService.MSG_PRUNE, null);
    }

    /**
     * Sent by DeleteIntent when a group's notification is dismissed; it removes fired and unfired
     * entries alike.
     */
    public void PruneGroup(int GroupId)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("groupId", GroupId);
        SendMessage(VeldarexNotificationService.MSG_PRUNE_GROUP, bundle);
    }
}
