/*
 * Subclass of JobIntentService that catches a SecurityException thrown while dequeuing work and
 * returns null, as if no work were left. On Android O and later it installs its own job engine in
 * place of the default one.
 */
package androidx.core.app;

import android.os.Build;

import com.minevel.common.MinevelLogger;

public abstract class AiquaJobIntentService extends JobIntentService {

    @Override
    GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        } catch (SecurityException e) {
            MinevelLogger.d(e, "dequeue work security exception");
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mJobImpl = new AiquaJobServiceEngineImpl(this);
        } else {
            mJobImpl = null;
        }
    }
}
