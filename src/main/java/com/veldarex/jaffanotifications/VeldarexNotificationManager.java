/*
 * Keeps a set of scheduled notifications, stores it as a JSON array in the app's
 * SharedPreferences, and shows the due ones as one system notification per group id. Each public
 * change edits mNotifications and mGroupedNotifications together, then calls SaveState, which
 * writes the array and points a single alarm or job at the earliest unfired time. When that alarm
 * or job runs, NotificationIntent or NotificationJobService asks VeldarexNotificationServiceClient
 * to show, which leads back to Show here; Show marks due notifications fired and posts them.
 * Swiping a shown notification away reaches DeleteIntent, which asks the client to prune that
 * group.
 */
package com.veldarex.jaffanotifications;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class VeldarexNotificationManager 
{
	private static final String TAG = "VeldarexNotification";

	/**
	 * Holds the same notifications as mNotifications, split by group id. The two are kept in step
	 * because every add and remove goes through AddToExistingOrCreateNewGroup, CreateGroups or
	 * RemoveFromGroup.
	 */
	private List<VeldarexNotificationGroup> mGroupedNotifications;
	
	/**
	 * VeldarexNotification does not override equals, so entries are told apart by object identity,
	 * and the iteration order is whatever the HashSet gives.
	 */
	private Set<VeldarexNotification> mNotifications;
	
	private Context mContext;
	
	private SharedPreferences mPrefs;

	private static final String NOTIFICATIONS = "NOTIFICATIONS";

	/**
	 * Base for system notification ids: a group's id is its group id plus this value, so group 2
	 * is posted as 43890.
	 */
	public static final int NOTIFICATION_ID = 43888;

	public static final String GROUP_ID = "GroupId";
	/**
	 * A fixed id, so that cancelling it in RescheduleAlarm always removes the job scheduled by the
	 * previous save.
	 */
	public static final int NOTIFICATION_JOB_ID = -1418613744;
	private static final String CHANNEL_ID = "notification_channel";
	
	/**
	 * Rebuilds the in-memory state from the stored JSON, so each new instance picks up whatever
	 * the last SaveState committed.
	 */
	public VeldarexNotificationManager(Context aContext)
	{
        Log.d(TAG, "VeldarexNotificationManager");

		mContext = aContext;
		mNotifications = new HashSet<>();
		mGroupedNotifications = new ArrayList<>();

		// The preferences file is named after this class and private to the app.
		mPrefs = mContext.getSharedPreferences( VeldarexNotificationManager.class.getName(), Context.MODE_PRIVATE);
		
		try
		{
			String str = mPrefs.getString(NOTIFICATIONS, "");
			// The default empty string means nothing was ever saved, and then no parsing is tried.
			if (str.length() > 0)
			{
				JSONArray a = new JSONArray(str);
                Log.d(TAG, "Loading notifications " + a.toString());
				for (int n = 0; n < a.length(); ++n)
				{
					// Each entry has its own try, so an entry that fails to parse is dropped and
					// the rest still load.
					try
					{
						JSONObject j = a.getJSONObject(n);
						mNotifications.add(new VeldarexNotification(j));
					} 
					catch (Exception ex)
					{
					}
				}
			} else {
                Log.d(TAG, "No notifications found");
            }
				// Runs even when nothing was loaded; with an empty set it makes no groups.
				CreateGroups();
		}
		catch (Exception e)
		{
            Log.d(TAG, "Caught unexpected exception " + e.getMessage());
			e.printStackTrace();
		}
	}

    /**
     * Places each loaded notification into the first group with the same group id, or makes a new
     * group for it. For example, loaded group ids 5, 5 and 7 give two groups, with system ids
     * 43893 and 43895. The order of notifications inside a group follows the HashSet's iteration
     * order.
     */
    private void CreateGroups() throws Exception
    {
        Log.e(TAG, "CreateGroups");
        for (VeldarexNotification notification : mNotifications)
        {
            if (mGroupedNotifications == null)
            {
                throw new Exception("mGroupedNotifications is null!!!");
            }

            boolean added = false;

            for (int i = 0; i < mGroupedNotifications.size(); i++) {
                if (mGroupedNotifications.get(i).GroupId == notification.groupId) {
                    Log.e(TAG, "Adding notification " + notification.bodyText + " to group " + notification.groupId);
                    mGroupedNotifications.get(i).Notifies.add(notification);
                    added = true;
                    break;
                }
            }

            if (!added) {
                Log.e(TAG, "Creating notification group " + notification.groupId + " for notification " + notification.bodyText + " " + NOTIFICATION_ID + notification.groupId);
                VeldarexNotificationGroup g = new VeldarexNotificationGroup();
                g.GroupId = notification.groupId;
                g.NotificationId = notification.groupId + NOTIFICATION_ID;
                g.Notifies.add(notification);
                mGroupedNotifications.add(g);
            }
        }
    }
	
	/**
	 * Writes every notification, fired ones included, and finds the earliest time among the
	 * unfired ones. For example, with times 5000 (fired), 9000 and 7000, nextTime ends as 7000. If
	 * nothing is unfired, nextTime stays 0, and RescheduleAlarm treats that as "no alarm".
	 */
	public void SaveState()
	{
        Log.d(TAG, "SaveState");
		try
		{
			SharedPreferences.Editor editor = mPrefs.edit();
			JSONArray a = new JSONArray();
			
			//find the next time to show and cache it
			long nextTime = 0;
			
			for (VeldarexNotification m : mNotifications)
			{
				a.put(m.getJSON());
				// The nextTime == 0 test means "nothing found yet", so the first unfired
				// notification always sets nextTime.
				if ((m.time < nextTime || nextTime == 0) && !m.fired) nextTime = m.time;
			}
			
			Log.d(TAG, "Saving notifications " + a.toString());
			editor.putString(NOTIFICATIONS, a.toString()); 
			
			// commit writes synchronously, so the stored state is in place before the alarm that
			// will read it is set.
			editor.commit();
			
			//if there is a pending next time, reset the alarm to that time
			
			RescheduleAlarm(nextTime);
		}
		catch(Exception e)
		{
            Log.d(TAG, "SaveState caught unexpected exception " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	//uses the JobScheduler from SDK 26 on, the AlarmManager before that
	private void RescheduleAlarm(long time)
	{
	    // Each call replaces the previous schedule, because the old job or alarm is cancelled
	    // before any new one is set.
	    Log.d(TAG,"RescheduleAlarm at time: " +  time + " now: " + System.currentTimeMillis());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
	    {
            // A time of 0 (nothing pending) or a time already past gives delay <= 0, so the
            // cancelled job is not replaced.
            long delay = time - System.currentTimeMillis();

            JobScheduler js = (JobScheduler)mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            js.cancel(NOTIFICATION_JOB_ID);
            if (delay <= 0) {
                Log.d(TAG,"Removed notification job");
                return;
            }
            else {
                Log.d(TAG, "Schedule job for " + delay / 1000 + "s from now");
            }

            ComponentName serviceComponent = new ComponentName(mContext, NotificationJobService.class);

            JobInfo.Builder builder = new JobInfo.Builder(NOTIFICATION_JOB_ID, serviceComponent);
            // The job may run no earlier than delay and must run within five more minutes: for a
            // time one minute ahead, the latency is 60000 ms and the deadline is 360000 ms.
            builder.setMinimumLatency(delay);
            builder.setOverrideDeadline(delay+300000);

            js.schedule(builder.build());
        }
		else {
            AlarmManager as = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

            // The same component and request code 0 give the same PendingIntent each time, which
            // is what lets as.cancel remove the alarm set earlier.
            Intent nIntent = new Intent(mContext, NotificationIntent.class);

            //flag ensures only one can exist at once
            PendingIntent pIntent = PendingIntent.getService(mContext, 0, nIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            as.cancel(pIntent);
            if (time == 0) {
                Log.d(TAG,"Removed alarm");
                return;
            }
            else {
                Log.d(TAG, "RescheduleAlarm for " + (time - System.currentTimeMillis()) / 1000 + "s from now");
            }
            // RTC does not wake a sleeping device, so the alarm goes off at time or at the next
            // wake after it.
            as.set(AlarmManager.RTC, time, pIntent);
        }
	}

    //returns group index or -1 for not found
    private int RemoveFromGroup(VeldarexNotification n) {
	    // Counts groups as it scans, so the returned value is the position in
	    // mGroupedNotifications.
	    int groupIndex = 0;
        for (VeldarexNotificationGroup g : mGroupedNotifications)
        {
            for (Iterator<VeldarexNotification> i = g.Notifies.iterator(); i.hasNext();)
            {
                VeldarexNotification m = i.next();
                // Compares by reference, so only this very object is removed, not another
                // notification with the same id.
                if (m == n)
                {
                    Log.e(TAG, "Removing notification: " + n.bodyText + " from group: " + g.GroupId);
                    i.remove();
                    // Groups are never removed here, even when emptied, so the returned index
                    // stays valid for mGroupedNotifications.get in the Prune methods.
                    return groupIndex;
                }
            }
            groupIndex++;
        }
        Log.e(TAG, "Called RemoveFromGroup on notification: " + n.bodyText + " but it was not in any group!!!");
        return -1;
    }

    /**
     * Does the same placement as CreateGroups, for a single new notification.
     */
    private void AddToExistingOrCreateNewGroup(VeldarexNotification n) {
        Log.e(TAG, "AddToExistingOrCreateNewGroup");
        if (mGroupedNotifications == null) { Log.e(TAG,"mGroupedNotifications is null!!!"); return; }

        //check if there are other notifications with this group id
        for (int i = 0; i < mGroupedNotifications.size(); i++)
        {
            if (mGroupedNotifications.get(i).GroupId == n.groupId) {
                Log.e(TAG,"Adding notification " + n.bodyText + " to group " + n.groupId);
                mGroupedNotifications.get(i).Notifies.add(n);
                return;
            }
        }
        Log.e(TAG,"Creating notification group " + n.groupId + " for notification " + n.bodyText + " " + NOTIFICATION_ID+n.groupId);
        VeldarexNotificationGroup g = new VeldarexNotificationGroup();
        g.GroupId = n.groupId;
        g.NotificationId = n.groupId + NOTIFICATION_ID;
        g.Notifies.add(n);
        mGroupedNotifications.add(g);
    }
	
	/**
	 * secondsFromNow is turned into an absolute time in milliseconds by the VeldarexNotification
	 * constructor.
	 */
	public void AddUpdate(String id, int groupId, String titleText, String bodyText, String buttonText, int secondsFromNow)
	{
		//pay attention: this must be a RELATIVE time
		Cancel(id, false);

		// Cancel runs first with save false, so any earlier notification with this id is gone
		// before the new one is added, and the state is written only once, by SaveState below.
		VeldarexNotification n = new VeldarexNotification(id, groupId, titleText, bodyText, buttonText, secondsFromNow);

		// VeldarexNotification has no equals, so the set cannot catch repeated ids; the Cancel above
		// does that.
		mNotifications.add(n);

		//add to existing group or create new
        AddToExistingOrCreateNewGroup(n);

        SaveState();
	}
	/**
	 * NotificationId is the id used with NotificationManager notify and cancel; Notifies keeps
	 * insertion order.
	 */
	private class VeldarexNotificationGroup {
        public int NotificationId;
        public List<VeldarexNotification> Notifies = new ArrayList<>();
        public int GroupId;
    }
	//remove a notification with the given id
	public void Cancel(String id, boolean save)
	{
		Log.d(TAG, "Remove " + id + " " + save);
		
		boolean removed = false;
		
		for (Iterator<VeldarexNotification> i = mNotifications.iterator(); i.hasNext();)
		{
			VeldarexNotification m = i.next();
			
			if (m.id.equals(id)) 
			{

                RemoveFromGroup(m);

				i.remove();
				removed = true;
			}
		}
		
		Log.d(TAG, "-> " + removed);
		
		// With save false the caller must save; AddUpdate does this after adding the replacement.
		if (removed && save)
		{
			SaveState();
		}
	}	

    //remove a notification with the given group-id
    public void Cancel(int aGroupId)
    {
        boolean removed = false;

        for (Iterator<VeldarexNotification> i = mNotifications.iterator(); i.hasNext();)
        {
            VeldarexNotification m = i.next();

            if (m.groupId == aGroupId)
            {
                RemoveFromGroup(m);

                i.remove();
                removed = true;
            }
        }

        Log.d(TAG, "Remove " + aGroupId + " -> " + removed);

        if (removed)
        {
            SaveState();
        }
    }
	//remove all notifications and cancel the alarm
	public void CancelAll()
	{
        int count = mNotifications.size();

        Log.d(TAG, "CancelAll -> " + count);

		if (count > 0)
		{
			mNotifications.clear();
	
			SaveState();
		}

		//cancel the shown notifications of all groups
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs even when count was 0, so shown notifications are cleared whenever this is called.
        // SaveState reads only mNotifications, so clearing the groups after it changes nothing
        // that was written.
        for (int i = 0; i < mGroupedNotifications.size(); i++)
        {
            Log.d(TAG,"Canceling notification: " + mGroupedNotifications.get(i).NotificationId);
            nm.cancel(mGroupedNotifications.get(i).NotificationId);
        }
		//clear all groups too
        Log.e(TAG, "Clearing all groups.");
        mGroupedNotifications.clear();
	}
	
	//remove all fired notifications
	public void Prune()
	{
        Log.d(TAG, "Prune");

		int count = 0;
		int groupIndex = -1;
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Iterator<VeldarexNotification> i = mNotifications.iterator(); i.hasNext();)
		{
			VeldarexNotification n = i.next();
			if (n.fired)
			{
				count++;
                // The group's index is read right after the removal, and is valid because
                // RemoveFromGroup never removes groups.
                groupIndex = RemoveFromGroup(n);
				i.remove();
                // The shown notification of each group a fired notification leaves is cancelled.
                if (groupIndex >= 0)
                {
                    VeldarexNotificationGroup g = mGroupedNotifications.get(groupIndex);
                    Log.d(TAG,"Canceling notification: " + g.NotificationId);
                    nm.cancel(g.NotificationId);
                }
			}
		}
		
		Log.d(TAG, "-> " + count);
		
		//check if anything has really been removed
		if (count > 0)
		{
			SaveState();
		}
	}

    //remove all notifications with the given group id
    public void Prune(int aGroupId)
    {
        Log.e(TAG, "Prune group " + aGroupId);

        int count = 0;
        int groupIndex = -1;

        for (Iterator<VeldarexNotification> i = mNotifications.iterator(); i.hasNext();)
        {
            VeldarexNotification n = i.next();
            if (n.groupId == aGroupId)
            {
                count++;
                groupIndex = RemoveFromGroup(n);
                i.remove();
            }
        }

        Log.d(TAG, "-> " + count);

        //check if anything has really been removed
        if (count > 0)
        {
            SaveState();
        }
        if (groupIndex >= 0)
        {
            VeldarexNotificationGroup n = mGroupedNotifications.get(groupIndex);
            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Log.e(TAG,"Canceling notification: " + n.NotificationId);
            nm.cancel(n.NotificationId);
        }
    }

	public static int GetIconID(Context aContext)
	{
	    // Looks up a drawable named not_icon in the app's own package; getIdentifier returns 0
	    // when there is none.
	    return aContext.getResources().getIdentifier("not_icon","drawable", aContext.getPackageName());
	}

	public static boolean HasValidIconID(Context aContext) {
        int resourceIdentifier = aContext.getResources().getIdentifier("not_icon","drawable", aContext.getPackageName());
        // Makes the same lookup as GetIconID, so true means the icon resource exists.
        return resourceIdentifier != 0;
    }
	
	/**
	 * Builds one notification per group from its due entries and then saves, so the fired flags
	 * are stored and the alarm moves on to the next unfired time.
	 */
	public void Show()
	{
		//show all fired notifies
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		int iconID = GetIconID(mContext);

        long now = System.currentTimeMillis();

        Log.d(TAG, "Show: Now " + now + " Groups " + mGroupedNotifications.size());

        for (int gl = 0; gl < mGroupedNotifications.size(); gl++)
        {
            VeldarexNotificationGroup group = mGroupedNotifications.get(gl);

            String finalMsg = "";

            HashMap<String, Long> notificationsMapTemp = new HashMap<>();

            String title = null;


            //prepare the temporary hashmap for further sorting
            Log.d(TAG, "Show: Group " + group.GroupId + " Notifies " + group.Notifies.size());
            for (VeldarexNotification n : group.Notifies)
            {
                Log.d("TAG","Should show " + n.time + "<" + now + " body:" + n.bodyText);
                // A notification is due once its time is now or earlier; it is marked fired even
                // if its body text duplicates another one.
                if (n.time <= now)
                {
                    n.fired = true;
                    Log.d(TAG, "Found fired '" + n.bodyText + "' @ " + n.time);
                    // Equal body texts are merged and keep the latest time, so a message repeated
                    // at 1000 and 3000 shows once, dated 3000.
                    if (!notificationsMapTemp.containsKey(n.bodyText) || notificationsMapTemp.get(n.bodyText) < n.time) {
                        notificationsMapTemp.put(n.bodyText, n.time);
                    }
                    // The title comes from the first due notification met in the group's list
                    // order.
                    if (title == null) {
                        title = n.titleText;
                    }
                }
            }

            if (notificationsMapTemp.isEmpty())
            {
                Log.d(TAG, "-> Nothing to do");
                Log.d(TAG,"Canceling notification: " + group.NotificationId);
                // A group with nothing due has any shown notification removed.
                nm.cancel(group.NotificationId);
            }
            else {
                TreeMap<Long, String> sortedMap = new TreeMap<>();

                Long addTime;
                for (String bodyText : notificationsMapTemp.keySet())
                {
                    addTime = notificationsMapTemp.get(bodyText);

                    //make sure no duplicate keys
                    while (sortedMap.containsKey(addTime))
                    {
                        addTime++;
                    }

                    sortedMap.put(addTime, bodyText);
                }


                Log.e(TAG, "Showing group " + group.GroupId + " " + sortedMap.size() + " notifications, most recent " + sortedMap.lastEntry().getValue());
                //show in sorted order (per time)
                for (Iterator<Long> iter = sortedMap.keySet().iterator(); iter.hasNext();) {
                    long iterNext = iter.next();
                    Log.d(TAG, "finalMsg += " + sortedMap.get(iterNext));
                    finalMsg += sortedMap.get(iterNext);
                    if (iter.hasNext()) finalMsg += "\n\n";
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    // The channel is registered again on every show, with the current group's
                    // title as its name.
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, title, importance);
                    channel.enableLights(true);
                    channel.setLightColor(Color.YELLOW);
                    channel.setShowBadge(true);
                    nm.createNotificationChannel(channel);
                }
                NotificationCompat.Builder b = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                        .setSmallIcon(iconID)
                        .setContentTitle(title)
                        .setContentText(finalMsg)
                        .setWhen(sortedMap.lastEntry().getKey())
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_LIGHTS);

                if (sortedMap.size() > 1) {
                    b.setContentInfo("(" + sortedMap.size() + ")");
                }

                Intent broadcastIntent = new Intent(mContext, VeldarexTaskSwitchIntent.class);
                PendingIntent contentIntent = PendingIntent.getBroadcast(mContext, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                b.setContentIntent(contentIntent);
                Intent deleteIntent = new Intent(mContext, DeleteIntent.class);

                //the group id is passed as the action
                deleteIntent.setAction(group.GroupId + "");
                b.setDeleteIntent(PendingIntent.getService(mContext, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                NotificationCompat.BigTextStyle bTBuilder = new NotificationCompat.BigTextStyle(b);
                bTBuilder.bigText(finalMsg);
                nm.notify(group.NotificationId, bTBuilder.build());
            }
        }

        SaveState();
	}
	
	//this catches the delete
	public static class DeleteIntent extends IntentService
	{
        public DeleteIntent() {
            super("VeldarexDeleteIntent");
        }

        @Override
		protected void onHandleIntent(Intent aIntent)
		{
            Log.d(TAG,"Received DeleteIntent!");
			VeldarexNotificationServiceClient c = new VeldarexNotificationServiceClient(getApplicationContext());
			// parseInt throws if the action is missing or is not a number.
			c.PruneGroup(Integer.parseInt(aIntent.getAction()));
		}
	}

	//Called by the AlarmManager to show notifications
	public static class NotificationIntent extends IntentService
	{
        public NotificationIntent() {
            super("VeldarexNotificationIntent");
        }

        @Override
		protected void onHandleIntent(Intent aIntent)
		{
            Log.d(TAG,"Received NotificationIntent!");
            VeldarexNotificationServiceClient c = new VeldarexNotificationServiceClient(getApplicationContext());
			// Only enqueues the show; the work runs in VeldarexNotificationService.
			c.Show();
		}
	}
	/**
	 * The job that RescheduleAlarm schedules from Android O on.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static class NotificationJobService extends JobService {
        @Override
        public boolean onStartJob(JobParameters aJobParameters) {
            Log.d(TAG,"NotificationJobService start job");
            VeldarexNotificationServiceClient client = new VeldarexNotificationServiceClient(getApplicationContext());
            // Only enqueues the show; the work itself runs in VeldarexNotificationService.
            client.Show();
            // The job's work is done once the show is enqueued, so the job ends here.
            return false;
        }

        @Override
        public boolean onStopJob(JobParameters aJobParameters) {
            // Returning false asks the scheduler not to retry a stopped job.
            return false;
        }
    }
}
