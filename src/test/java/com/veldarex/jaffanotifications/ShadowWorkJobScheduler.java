package com.veldarex.jaffanotifications;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Android's part of JobIntentService: Robolectric's job scheduler drops enqueued work, so this one
 * keeps each work intent, and Deliver hands them in order to a VeldarexNotificationService, as the
 * scheduler would.
 */
@Implements(className = "android.app.JobSchedulerImpl", minSdk = 26, isInAndroidSdk = false)
public class ShadowWorkJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl
{
    private static final List<Intent> sWork = new ArrayList<>();
    private static VeldarexNotificationService sService;

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work)
    {
        sWork.add(work.getIntent());
        return super.enqueue(job, work);
    }

    /** Forgets the work and the running service of an earlier test. */
    static void Reset()
    {
        sWork.clear();
        sService = null;
    }

    /** Runs the pending work, each item in order, on the one service that this test has running. */
    static void Deliver()
    {
        if (sService == null)
        {
            sService = Robolectric.buildService(VeldarexNotificationService.class).create().get();
        }
        while (!sWork.isEmpty())
        {
            sService.onHandleWork(sWork.remove(0));
        }
    }
}
