/*
 * Job service with no work: returning true keeps the job counted as running after onStartJob
 * returns, and false from onStopJob declines rescheduling.
 */
package com.quariria.vck.alive.todo;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobSchedulerService extends JobService {
  @Override
  public boolean onStartJob(JobParameters params) {
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    return false;
  }
}
