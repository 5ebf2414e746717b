/*
 * Tracks whether the app is in the foreground by counting started activities through the lifecycle
 * callbacks, and keeps a weak reference to the last activity created, started or resumed. One
 * shared instance is registered by initialize, and getState is null before that. Listeners get the
 * created, started and resumed callbacks forwarded. They also get onStateChanged when the count
 * goes from zero to one or back. Because the list is copy-on-write, each notification loop walks a
 * snapshot, so a listener may add or remove listeners while being called.
 */
package com.minevel.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Follows the Activity lifecycle: foreground while at least one activity is started. */
public final class ApplicationStateDetector implements Application.ActivityLifecycleCallbacks {

    public enum State { FOREGROUND, BACKGROUND }

    /** Lifecycle and state-change callbacks, all on the main thread; override only what is needed. */
    public interface Listener {
        default void onStateChanged(@NonNull State oldState, @NonNull State newState) {
        }

        default void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        }

        default void onActivityStarted(@NonNull Activity activity) {
        }

        default void onActivityResumed(@NonNull Activity activity) {
        }
    }

    public static final ApplicationStateDetector instance = new ApplicationStateDetector();

    /**
     * addListener rejects duplicates, so each listener gets every callback once.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The state and latestActivity fields are volatile so that threads other than the callback
     * thread see the latest write. The counter is changed only in the lifecycle callbacks. The
     * flag is read and set only in the synchronized initialize.
     */
    private volatile State state;
    private volatile WeakReference<Activity> latestActivity;
    /**
     * This is the number of started but not yet stopped activities.
     */
    private int startedActivities;
    private boolean initialized;

    private ApplicationStateDetector() {
    }

    public static ApplicationStateDetector getInstance() {
        return instance;
    }

    /** Registers once; later calls are ignored, so the first caller's initial state stands. */
    public static synchronized void initialize(Application application, State initialState) {
        if (instance.initialized) return;
        instance.initialized = true;
        instance.state = initialState;
        application.registerActivityLifecycleCallbacks(instance);
    }

    /** Null until {@link #initialize} is called. */
    public State getState() {
        return state;
    }

    public WeakReference<Activity> getLatestActivity() {
        return latestActivity;
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean hasListener(Listener listener) {
        return listeners.contains(listener);
    }

    private void changeState(State newState) {
        State oldState = state;
        // Nothing is sent when the state is unchanged. For example, if initialize was given
        // FOREGROUND, the first start does not notify.
        if (oldState == newState) return;
        state = newState;
        for (Listener listener : listeners) listener.onStateChanged(oldState, newState);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        latestActivity = new WeakReference<>(activity);
        for (Listener listener : listeners) listener.onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        latestActivity = new WeakReference<>(activity);
        // The count goes from 0 to 1 on the first start, so the state turns FOREGROUND before
        // listeners get onActivityStarted for that activity.
        if (++startedActivities == 1) changeState(State.FOREGROUND);
        for (Listener listener : listeners) listener.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        latestActivity = new WeakReference<>(activity);
        for (Listener listener : listeners) listener.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // The guard keeps the count from going negative when a stop has no matching start, such as
        // an activity started before initialize registered the callbacks.
        if (startedActivities > 0) startedActivities--;
        // A configuration change restarts the activity at once, so it does not count as leaving.
        if (startedActivities == 0 && !activity.isChangingConfigurations()) changeState(State.BACKGROUND);
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        WeakReference<Activity> latest = latestActivity;
        // The reference is cleared only when the destroyed activity is the one remembered,
        // compared by identity. Destroying an older activity leaves it in place.
        if (latest != null && latest.get() == activity) latestActivity = null;
    }
}
