/*
 * Runs each scheduled job synchronously inside onStartJob. It builds a LocationHelper, recomputes
 * geofence capability from it, and asks EventTracker to fetch server data with that flag. Any
 * exception is logged and the job returns false.
 */
package com.minevel.aiqua.sdk;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.minevel.aiqua.geofence.GeofenceCapability;
import com.minevel.aiqua.sdk.location.LocationHelper;
import com.minevel.common.MinevelLogger;

public class JobSchedulerService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            MinevelLogger.d("starting intent for fetching campaigns");
            LocationHelper locationHelper = new LocationHelper(this);
            Boolean GeofenceifOn = new GeofenceCapability(this, locationHelper).updateCapability();
            EventTracker.getInstance(this.getApplication()).fetchServerData(true, GeofenceifOn, null);
            // jobFinished is called with reschedule set to true before onStartJob returns true, so
            // the job is marked done at once and the framework is asked to run it again.
            jobFinished(params, true);
            return true;
        } catch (Exception e) {
            MinevelLogger.e(e, "Exception in starting intent for fetching user server data and notification");
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false tells the framework not to reschedule a job that was stopped early.
        return false;
    }
}
