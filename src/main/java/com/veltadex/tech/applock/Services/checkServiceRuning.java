/*
 * Job that starts the lock-watching service again when the system does not list it as running.
 */
package com.veltadex.tech.applock.Services;

import android.app.ActivityManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;

public class checkServiceRuning extends JobService
{
    @Override
    public boolean onStartJob(final JobParameters jobParameters)
    {
        // The check runs on its own thread. Returning true keeps the job, and its wakelock, until
        // the thread reports it finished.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isMyServiceRunning(AppCheckServices.class))
                {
                    startService(new Intent(getApplicationContext(), AppCheckServices.class));
                }
                // false reports normal completion with no retry needed.
                jobFinished(jobParameters, false);
            }
        }).start();
        return true;
    }


    /**
     * Matches by class name; from Android O this list holds only the caller's own services, enough
     * for this check.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // false asks the scheduler not to retry a job stopped early.
        return false;
    }
}
