/*
 * JobService that, when started as a plain service, schedules a one-off job for itself and, when
 * that job runs, initialises CTService for promotion. Scheduling and initialisation both run off
 * the calling thread through ThreadPoolProxy, and a static flag checked under the class lock keeps
 * the initialisation from repeating within a process.
 */
package com.calvanor.null_.core;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.calvanor.null_.utils.SharedPrefs;
import com.calvanor.null_.utils.ThreadPoolProxy;
import com.calvanor.null_.utils.YeLog;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AdGuardService extends JobService {

    private static final String TAG = "AdGuardService";
    private static boolean scheduled;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        YeLog.d(TAG, "onStartCommand: ");
        ThreadPoolProxy.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        // Job id 1 is fixed, so each start replaces the pending job instead of
                        // queueing another; the override deadline makes it run within about ten
                        // seconds even if no other condition is met.
                        JobInfo.Builder builder = new JobInfo.Builder(1,
                                new ComponentName(AdGuardService.this, AdGuardService.class));
                        builder.setOverrideDeadline(10000L);
                        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                        if (jobScheduler != null) {
                            jobScheduler.schedule(builder.build());
                        }
                    } catch (Throwable t) {
                        YeLog.d(TAG, "scheduleJob failed");
                    }
                }
            }
        });

        // Whether the system should restart the service after killing it follows a stored
        // preference.
        if (SharedPrefs.isJobServiceEnabled()) {
            return START_STICKY;
        } else {
            return START_NOT_STICKY;
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        YeLog.d(TAG, "onStartJob: ");
        ThreadPoolProxy.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                initService(AdGuardService.this);
            }
        });
        // False reports the job finished at once; the work continues on the pool thread without
        // holding the job open.
        return false;
    }

    private static synchronized void initService(Context context) {
        if (!scheduled) {
            YeLog.d(TAG, "initCTService::really");
            com.calvanor.null_.core.CTService.initForPromote(context.getApplicationContext());
            scheduled = true;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

}
