/*
 * Scheduled job that refreshes the geofence capability and then asks the SDK coordinator to fetch
 * user server data, passing the refresh result along.
 */
package com.minevel.aiqua.sdk;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.minevel.aiqua.geofence.GeofenceCapability;
import com.minevel.aiqua.sdk.location.LocationProvider;
import com.minevel.common.MinevelLogger;

public class JobSchedulerService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            MinevelLogger.d("starting intent for fetching campaigns", new Object[0]);
            LocationProvider locationProvider = new LocationProvider(this);
            GeofenceCapability gc = new GeofenceCapability(this, locationProvider);
            Boolean isCapabilityRefreshed = gc.refreshCapability();
            SdkCoordinator coordinator = SdkCoordinator.getInstance(getApplication());
            coordinator.fetchUserServer(Boolean.TRUE, isCapabilityRefreshed, null);
            // jobFinished is called at once with reschedule set to true, because the fetch is only
            // started here and not awaited.
            jobFinished(params, true);
            return true;
        } catch (Exception ex) {
            MinevelLogger.e(ex, "Exception in starting intent for fetching user server data and notification", new Object[0]);
            // Returning false marks the job as done after a failure, and no reschedule is
            // requested.
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false means a job stopped by the system is not rescheduled.
        return false;
    }
}
