/*
 * Keeps QSRAutoService running through a self-renewing job: each run starts the service and
 * schedules the next run. Every schedule uses job id 0, so a new schedule replaces any pending one
 * instead of adding another.
 */
package com.qihoo.srautosdk;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class QSRAutoJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        Intent startServiceIntent = new Intent(getApplicationContext(), QSRAutoService.class);
        getApplicationContext().startService(startServiceIntent);
        // Rescheduling on every start keeps the chain going. The next run comes no sooner than 3 s
        // and no later than 10 min after this one.
        scheduleJob(getApplicationContext());
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks JobScheduler to reschedule the job when it is stopped early.
        return true;
    }

    public static void scheduleJob(Context context) {
        // Any exception is printed, and then no run is pending from this call.
        try {
            ComponentName serviceComponent = new ComponentName(context, QSRAutoJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
            builder.setMinimumLatency(3 * 1000);
            builder.setOverrideDeadline(10 * 60 * 1000);
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
            Log.d("QSRAutoService", "Schedule job.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
