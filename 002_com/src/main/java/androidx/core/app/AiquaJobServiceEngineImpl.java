/*
 * Connects the platform JobServiceEngine to JobIntentService's engine interface. onStartJob stores
 * the job parameters and starts the service's processor, which pulls work through dequeueWork and
 * finishes each item through complete. The stored parameters are shared state guarded by lock.
 * Once onStopJob clears them, dequeueWork returns null and complete does nothing. A
 * SecurityException from dequeuing or completing, and an IllegalArgumentException from completing,
 * are logged instead of thrown.
 */
package androidx.core.app;

import android.app.job.JobParameters;
import android.app.job.JobServiceEngine;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.IBinder;

import com.minevel.common.MinevelLogger;

public class AiquaJobServiceEngineImpl extends JobServiceEngine implements JobIntentService.CompatJobEngine {
    final JobIntentService service;
    final Object lock;
    /**
     * Null before the first start and after a stop; it is read and written under lock, except in
     * onStartJob.
     */
    JobParameters jobParams;

    AiquaJobServiceEngineImpl(JobIntentService intentService) {
        super(intentService);
        this.lock = new Object();
        this.service = intentService;
    }

    public IBinder compatGetBinder() {
        return this.getBinder();
    }

    public boolean onStartJob(JobParameters params) {
        this.jobParams = params;
        this.service.ensureProcessorRunningLocked(false);
        // Returning true tells the system the job keeps running while the processor works on its
        // own.
        return true;
    }

    public boolean onStopJob(JobParameters params) {
        // The service's stop result is computed before the lock is taken and is returned to the
        // system unchanged.
        boolean result = this.service.doStopCurrentWork();
        Object lock = this.lock;
        synchronized (lock) {
            this.jobParams = null;
            return result;
        }
    }

    public JobIntentService.GenericWorkItem dequeueWork() {
        JobWorkItem work = null;
        JobParameters params;
        // The parameters are read and the item is dequeued under one lock, so a concurrent
        // onStopJob cannot clear them between the two steps.
        synchronized (lock) {
            params = this.jobParams;
            if (params == null) {
                return null;
            }
            try {
                work = params.dequeueWork();
            } catch (SecurityException e) {
                MinevelLogger.e(e, "dequeue work security exception");
            }
        }

        if (work != null) {
            // Setting the extras class loader lets Parcelable extras of the app's own classes be
            // unpacked from the intent.
            work.getIntent().setExtrasClassLoader(service.getClassLoader());
            return new AiquaJobWorkItem(work);
        } else {
            return null;
        }
    }

    /**
     * Wraps one dequeued JobWorkItem. complete uses the outer lock and the current parameters, so
     * completing after a stop is a no-op.
     */
    final class AiquaJobWorkItem implements JobIntentService.GenericWorkItem {
        final JobWorkItem workItem;

        AiquaJobWorkItem(JobWorkItem jobWork) {
            workItem = jobWork;
        }

        public Intent getIntent() {
            return workItem.getIntent();
        }

        public void complete() {
            synchronized (lock) {
                JobParameters params = jobParams;
                if (params != null) {
                    try {
                        params.completeWork(workItem);
                    } catch (SecurityException e) {
                        MinevelLogger.e(e, "complete work security exception ");
                    } catch (IllegalArgumentException e) {
                        MinevelLogger.e(e, "dequeue work IllegalArgument exception");
                    }
                }
            }
        }
    }
}
