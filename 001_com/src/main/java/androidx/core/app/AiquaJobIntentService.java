/*
 * Extends JobIntentService so that a SecurityException while dequeuing work is logged and treated
 * as no more work (null). On API 26 and later it installs AiquaJobServiceEngineImpl as the job
 * engine; on older versions it sets the engine to null.
 */
package androidx.core.app;

import android.os.Build;

import com.minevel.common.MinevelLogger;

/** @noinspection ALL*/
public abstract class AiquaJobIntentService extends JobIntentService {
    @Override
    GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        } catch (SecurityException e) {
            MinevelLogger.d(e, "dequeue work security exception");
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mJobImpl = Build.VERSION.SDK_INT >= 26 ? new AiquaJobServiceEngineImpl(this) : null;
    }

}
