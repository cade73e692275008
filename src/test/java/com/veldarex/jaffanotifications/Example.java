/*
 * Walks through the library as a game would call it, printing what happens. It logs the device
 * info, copies an APK asset and waits for it, then queues two updates for group 7, shows them and
 * taps the result. ShadowWorkJobScheduler holds queued work until Deliver hands it to the service,
 * so Deliver must run after Show for the notification to appear.
 */
package com.veldarex.jaffanotifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.veldarex.custom.CopyAsset;
import com.veldarex.custom.Custom;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the game's part under Robolectric, which plays Android. Not part of the plain
 * `mvn test`; run it with `mvn test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkJobScheduler.class)
public class Example
{
    @Test
    public void playTheGame() throws Exception
    {
        Application context = RuntimeEnvironment.getApplication();

        Custom.DumpInfo(context);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Custom"))
        {
            System.out.println("log: " + item.msg);
        }

        File dest = new File(context.getFilesDir(), "copied/sample.txt");
        System.out.println("StartAPK sample.txt: " + CopyAsset.StartAPK(context, "sample.txt", dest.getPath()));
        // There is no time limit here, unlike AwaitCopy in the tests, so a copy that never ends
        // hangs the run.
        while (CopyAsset.IsInProgress())
        {
            Thread.sleep(10);
        }
        System.out.println("copied " + CopyAsset.GetCopiedSize() + " of " + CopyAsset.GetFileSize() + " bytes, failed: " + CopyAsset.HasFailed());

        VeldarexNotificationServiceClient client = new VeldarexNotificationServiceClient(context);
        client.AddUpdate("mine", 7, "Your village", "The gold mine is full.", "Collect", 0);
        client.AddUpdate("army", 7, "Your village", "Your army is ready.", "Open", 0);
        client.Show();
        ShadowWorkJobScheduler.Deliver();

        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A group's notification is posted under NOTIFICATION_ID plus the group id, here 7.
        Notification shown = shadowOf(nm).getNotification(VeldarexNotificationManager.NOTIFICATION_ID + 7);
        System.out.println("notification title: " + shown.extras.getString(Notification.EXTRA_TITLE));
        // Newlines between the joined messages are escaped so the text prints on one line.
        System.out.println("notification text: " + shown.extras.getString(Notification.EXTRA_TEXT).replace("\n", "\\n"));

        shown.contentIntent.send();
        // Idling the main looper lets the tap's work run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("tap started: " + shadowOf(context).getNextStartedActivity());
    }
}
