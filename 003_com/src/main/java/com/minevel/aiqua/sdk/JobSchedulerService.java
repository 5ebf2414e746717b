/*
 * Runs the scheduled push-fetch job. It builds a geofence capability check from a
 * LocationManagerImpl and passes the result to Coordinator.fetchAndUpdateUserData, then reports
 * the job finished with a reschedule request.
 */
package com.minevel.aiqua.sdk;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

import com.minevel.aiqua.geofence.GeofenceCapability;
import com.minevel.aiqua.sdk.location.LocationManagerImpl;
import com.minevel.common.MinevelLogger;

@TargetApi(21)
public class JobSchedulerService extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        try {
            MinevelLogger.d("starting intent for fetching campaigns");
            LocationManagerImpl locationManager = new LocationManagerImpl(this);
            // The capability result is passed as the second argument of the fetch call below.
            Boolean status = new GeofenceCapability(this, locationManager).getCapability();


            Coordinator.getInstance(getApplication()).fetchAndUpdateUserData(true, status, null);
            jobFinished(params, /* wantsReschedule= */ true);
        }catch (Exception e){
            MinevelLogger.e(e,"Exception in starting intent for fetching user server data and notification");
            // On any exception the failure is logged and false is returned without calling
            // jobFinished.
            return false;
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
