/*
 * Robolectric tests that drive the notification client through its add, cancel, prune and show
 * calls and check three results: the JSON saved in shared preferences, the pending job in the
 * JobScheduler, and the notifications in the shadow notification manager. Every client call is
 * followed by ShadowWorkJobScheduler.Deliver before anything is asserted, so the tests depend on
 * that order. Each due group becomes one notification whose id is NOTIFICATION_ID plus the group
 * id. Scheduled runs are simulated by moving the shadow clock forward and calling the job
 * service's onStartJob directly.
 */
package com.veldarex.jaffanotifications;

import static com.veldarex.jaffanotifications.VeldarexNotificationManager.NOTIFICATION_ID;
import static com.veldarex.jaffanotifications.VeldarexNotificationManager.NOTIFICATION_JOB_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The config installs ShadowWorkJobScheduler and lets Robolectric instrument this package, which a
 * shadow of one of its classes needs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkJobScheduler.class, instrumentedPackages = "com.veldarex.jaffanotifications")
public class NotificationsTest
{
    private final Application context = RuntimeEnvironment.getApplication();
    private final VeldarexNotificationServiceClient client = new VeldarexNotificationServiceClient(context);
    private final JobScheduler jobs = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    /**
     * Lookups use NOTIFICATION_ID plus a group id, so group 0 uses NOTIFICATION_ID itself.
     */
    private final ShadowNotificationManager shown = shadowOf((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));

    @Before
    public void setUp()
    {
        // Reset runs before every test, so each test starts from ShadowWorkJobScheduler's reset
        // state.
        ShadowWorkJobScheduler.Reset();
    }

    @After
    public void tearDown()
    {
        // The running flag is set through a static call, so it is cleared here to keep the tap
        // test's setting out of later tests.
        VeldarexTaskSwitchIntent.SetIsRunning(false);
    }

    /** Group 2 is due in 60 s and 120 s, added latest first; group 3 in an hour. */
    private void AddThree()
    {
        client.AddUpdate("b", 2, "Title", "second", "Open", 120);
        client.AddUpdate("a", 2, "Title", "first", "Open", 60);
        client.AddUpdate("c", 3, "Later", "not yet", "Open", 3600);
        // The next job is due in 60 s even though "b" was added first, so scheduling must pick the
        // earliest time and not the insertion order.
        ShadowWorkJobScheduler.Deliver();
    }

    private Set<String> StoredIds() throws Exception
    {
        // The preferences file is named after the manager class, and the default "[]" turns a
        // missing key into an empty set.
        String saved = context.getSharedPreferences(VeldarexNotificationManager.class.getName(), Context.MODE_PRIVATE).getString("NOTIFICATIONS", "[]");
        JSONArray stored = new JSONArray(saved);
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < stored.length(); i++)
        {
            // Each saved entry is a JSON object whose id is stored under "I".
            ids.add(stored.getJSONObject(i).getString("I"));
        }
        return ids;
    }

    private static Set<String> Ids(String... ids)
    {
        return new HashSet<>(Arrays.asList(ids));
    }

    /** Lets the given time pass and starts the pending job, as the scheduler would. */
    private void RunScheduledJob(long seconds)
    {
        JobInfo job = jobs.getPendingJob(NOTIFICATION_JOB_ID);
        // If no job is pending, getPendingJob returns null and this line fails with an exception
        // rather than an assertion.
        assertEquals(new ComponentName(context, VeldarexNotificationManager.NotificationJobService.class), job.getService());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        // Robolectric never runs the job by itself, so the clock is advanced first and onStartJob
        // is called with null parameters.
        Robolectric.buildService(VeldarexNotificationManager.NotificationJobService.class).create().get().onStartJob(null);
        ShadowWorkJobScheduler.Deliver();
    }

    private void ShowNow(String id, int groupId)
    {
        // A delay of 0 makes the update due at once, so Show displays it.
        client.AddUpdate(id, groupId, "Title "+groupId, "body "+id, "Open", 0);
        client.Show();
        ShadowWorkJobScheduler.Deliver();
    }

    @Test
    public void addUpdateStoresAndSchedulesTheNextTime() throws Exception
    {
        AddThree();

        assertEquals(Ids("a", "b", "c"), StoredIds());
        // The expected latency is the earliest of 60, 120 and 3600 seconds: 60 s = 60000 ms.
        assertEquals(60000, jobs.getPendingJob(NOTIFICATION_JOB_ID).getMinLatencyMillis());
    }

    @Test
    public void scheduledJobShowsEachDueGroupInOneNotification()
    {
        AddThree();
        // After 120 s both group 2 updates are due, and "c" (due at 3600 s) is not.
        RunScheduledJob(120);

        assertEquals(1, shown.size());
        Notification n = shown.getNotification(NOTIFICATION_ID + 2);
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        // The texts are joined with a blank line in due order, "first" (60 s) before "second" (120
        // s), and "(2)" counts the merged updates.
        assertEquals("first\n\nsecond", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("(2)", n.extras.getString(Notification.EXTRA_INFO_TEXT));
        assertEquals(VeldarexNotificationManager.GetIconID(context), n.getSmallIcon().getResId());
        assertNull(shown.getNotification(NOTIFICATION_ID + 3));
        // The latency is measured from the new clock: (3600 - 120) * 1000 = 3,480,000 ms.
        assertEquals((3600 - 120) * 1000, jobs.getPendingJob(NOTIFICATION_JOB_ID).getMinLatencyMillis());
    }

    @Test
    public void cancelsById() throws Exception
    {
        AddThree();
        client.Cancel("a");
        ShadowWorkJobScheduler.Deliver();

        assertEquals(Ids("b", "c"), StoredIds());
    }

    @Test
    public void cancelsByGroup() throws Exception
    {
        AddThree();
        // The int overload cancels a whole group, while the String overload above cancels a single
        // id.
        client.Cancel(2);
        ShadowWorkJobScheduler.Deliver();

        assertEquals(Ids("c"), StoredIds());
    }

    @Test
    public void cancelAllRemovesStoredShownAndScheduled() throws Exception
    {
        AddThree();
        RunScheduledJob(120);
        client.CancelAll();
        ShadowWorkJobScheduler.Deliver();

        assertEquals(0, shown.size());
        assertEquals(Ids(), StoredIds());
        assertNull(jobs.getPendingJob(NOTIFICATION_JOB_ID));
    }

    @Test
    public void pruneRemovesFiredOnly() throws Exception
    {
        AddThree();
        RunScheduledJob(120);
        client.Prune();
        ShadowWorkJobScheduler.Deliver();

        // "a" and "b" were shown by the job and are pruned, while "c" is not yet due and stays.
        assertEquals(Ids("c"), StoredIds());
    }

    @Test
    public void dismissingAGroupPrunesThatGroupAlone() throws Exception
    {
        ShowNow("five", 5);
        ShowNow("zero", 0);
        assertEquals(2, shown.size());

        // Sending the delete intent only records a started service, so the intent is fetched and
        // handled directly.
        shown.getNotification(NOTIFICATION_ID).deleteIntent.send();
        Intent started = shadowOf(context).getNextStartedService();
        VeldarexNotificationManager.DeleteIntent delete = Robolectric.buildService(VeldarexNotificationManager.DeleteIntent.class, started).create().get();
        delete.onHandleIntent(started);
        ShadowWorkJobScheduler.Deliver();

        assertNull(shown.getNotification(NOTIFICATION_ID));
        assertNotNull(shown.getNotification(NOTIFICATION_ID + 5));
        assertEquals(Ids("five"), StoredIds());
    }

    @Test
    public void tapSwitchesToTheRunningAppElseLaunchesIt() throws Exception
    {
        ShowNow("tap", 1);
        Notification n = shown.getNotification(NOTIFICATION_ID + 1);

        n.contentIntent.send();
        // Idling the main looper lets the pending intent's activity start be recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent launch = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, launch.getAction());
        // With the running flag unset, a tap launches the app through ACTION_VIEW with this scheme
        // URI.
        assertEquals(Uri.parse("com.example.notifyapp:"), launch.getData());

        VeldarexTaskSwitchIntent.SetIsRunning(true);
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent taskSwitch = shadowOf(context).getNextStartedActivity();
        assertEquals(new ComponentName(context, VeldarexTaskSwitchIntent.TaskSwitchActivity.class), taskSwitch.getComponent());
    }

    @Test
    public void aRestartedServiceLoadsWhatWasSaved()
    {
        client.AddUpdate("saved", 4, "Saved", "kept across a restart", "Open", 0);
        ShadowWorkJobScheduler.Deliver();
        // Reset comes between saving and showing, so the text asserted below has to come from what
        // was saved.
        ShadowWorkJobScheduler.Reset();

        client.Show();
        ShadowWorkJobScheduler.Deliver();

        assertEquals("kept across a restart", shown.getNotification(NOTIFICATION_ID + 4).extras.getString(Notification.EXTRA_TEXT));
    }
}
