package it.galvezo.easysetup.util;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.lib.CheckUpdateAppService;

/**
 * Schedules and clears the periodic background check for app updates (CheckUpdateAppService)
 * through the JobScheduler. Uses App.getContext(), so App.onCreate must have set it.
 */
public class JobUtil {

    /** Id of the app update check job; one job of this id exists at most. */
    public static final int UPDATE_APP_JOB_ID = 1001;

    /** The update check runs about once a day. */
    private static final long UPDATE_APP_JOB_PERIOD_MS = 24L * 60 * 60 * 1000;

    /**
     * Schedules the daily update check, run only with a network. A job already pending is left
     * as is, so a relaunch does not restart its period. Not persisted across reboots: App
     * schedules it again at each launch.
     */
    public void scheduleUpdateAppJob() {
        JobScheduler jobScheduler = getJobScheduler();
        if (jobScheduler == null)
            return;

        for (JobInfo pending : jobScheduler.getAllPendingJobs()) {
            if (pending.getId() == UPDATE_APP_JOB_ID)
                return;
        }

        Context context = App.getContext();
        JobInfo jobInfo = new JobInfo.Builder(UPDATE_APP_JOB_ID, new ComponentName(context, CheckUpdateAppService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(UPDATE_APP_JOB_PERIOD_MS)
                .build();
        jobScheduler.schedule(jobInfo);
    }

    /**
     * Cancels the update check job, if any.
     */
    public void clearUpdateAppJob() {
        JobScheduler jobScheduler = getJobScheduler();
        if (jobScheduler != null)
            jobScheduler.cancel(UPDATE_APP_JOB_ID);
    }

    private JobScheduler getJobScheduler() {
        Context context = App.getContext();
        if (context == null)
            return null;
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }
}
