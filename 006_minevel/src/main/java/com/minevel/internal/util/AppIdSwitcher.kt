/*
 * Switches the SDK from one app ID to another in two phases. startSwitch sends a switch event,
 * deactivates the profile, stops sending and flushes queued data, handing the outcome to
 * SwitchFlushCallback. On flush success, or on flush error when abortOnError is false,
 * completeSwitch activates the target ID, re-enables sending and reconfigures the SDK. On error
 * with abortOnError true, abortSwitch deletes the switch events, restores sending and sets the SDK
 * to the error state. Caller callbacks are always posted to the main handler.
 */
package com.minevel.internal.util

import android.app.Application
import com.minevel.aiqua.sdk.EventTracker
import com.minevel.common.MinevelLogger
import com.minevel.common.MinevelUtil
import com.minevel.internal.core.SdkManager
import com.minevel.sdk.Minevel
import com.minevel.sdk.MinevelError
import com.minevel.sdk.AsyncResult
import org.json.JSONObject

object AppIdSwitcher {
  // Apply the target app ID and configure the SDK with it
  private fun completeSwitch(application: Application, configuration: Map<*, *>?, originalAppId: String,
                             targetAppId: String,
                             asyncResult: AsyncResult?) {
    // Runs only from SwitchFlushCallback, after the flush started in startSwitch has finished.
    MinevelLogger.d("switch app id: %s -> %s", originalAppId, targetAppId)
    with(EventTracker.getInstance(application)) {
      MinevelLogger.d("clear app id data")
      clearAppIdData(true)
      MinevelLogger.d("set active app id: %s", targetAppId)
      EventTracker.setActiveAppId(application, targetAppId)
      MinevelLogger.d("enable sending data")
      setSendingEnabled(true)
      MinevelLogger.d("update basic user data")
      updateBasicUserData(application)
      // Send switch event after updating user data
      MinevelLogger.d("send switch app id event: %s -> %s", originalAppId, targetAppId)
      // This is the second switch event. The first was sent in startSwitch before the flush, while
      // originalAppId was still active.
      sendSwitchEvent(application, originalAppId, targetAppId)
      MinevelLogger.d("set active profile to true")
      setActiveProfile(true)
    }
    MinevelLogger.d("switch app id success")
    if (asyncResult != null) {
      // Success is posted before configure is called, so the caller's callback does not wait for
      // configuration.
      MinevelUtil.postMainHandler { notifySuccess(asyncResult) }
    }

    MinevelLogger.d("configure with app ID (switch): %s, %s", targetAppId, configuration)
    SdkManager.getInstance().configure(application, targetAppId, configuration)
  }

  /**
   * Leaves the active app ID unchanged. Only the switch events are removed, and profile and
   * sending go back to the state they had before startSwitch.
   */
  private fun abortSwitch(application: Application, asyncResult: AsyncResult?) {
    MinevelLogger.d("abort switch app Id")
    with(EventTracker.getInstance(application)) {
      MinevelLogger.d("delete switch app id events")
      deleteSwitchAppIdEvents()
      MinevelLogger.d("set active profile to true")
      setActiveProfile(true)
      MinevelLogger.d("enable sending data")
      setSendingEnabled(true)
    }

    // reset to Error state
    SdkManager.getInstance().setInitializationState(Minevel.InitializationState.Error, MinevelError.SwitchAppIdFailed)

    MinevelLogger.d("switch app id failed")
    // notify failure
    if (asyncResult != null) {
      // The caller receives only SwitchAppIdFailed. The flush error's message and cause are not
      // passed on.
      MinevelUtil.postMainHandler { notifyFailure(asyncResult) }
    }
  }

  /**
   * The from/to attributes carry both IDs, so one event records the direction of the switch.
   */
  private fun sendSwitchEvent(application: Application, originalAppId: String, targetAppId: String) {
    // send switch event
    val evtAttrs = JSONObject()
      .put("from", originalAppId)
      .put("to", targetAppId)
    EventTracker.getInstance(application).sendEvent("aiq_switch_app_id", evtAttrs)
  }

  private fun notifyStarted(asyncResult: AsyncResult) {
    asyncResult.onStarted()
  }

  /**
   * Each terminal path reports its result first and then onCompleted, after the onStarted posted
   * by startSwitch.
   */
  private fun notifySuccess(asyncResult: AsyncResult) {
    asyncResult.onSuccess(null)
    asyncResult.onCompleted()
  }

  private fun notifyFailure(asyncResult: AsyncResult) {
    asyncResult.onError(MinevelError.SwitchAppIdFailed)
    asyncResult.onCompleted()
  }

  fun startSwitch(application: Application, configuration: Map<*, *>?, originalAppId: String,
                  targetAppId: String, abortOnError: Boolean, asyncResult: AsyncResult?) {
    MinevelLogger.d("start switch app id: %s -> %s, %b", originalAppId, targetAppId, abortOnError)
    if (asyncResult != null) {
      MinevelUtil.postMainHandler { notifyStarted(asyncResult) }
    }
    with(EventTracker.getInstance(application)) {
      MinevelLogger.d("send switch app id event: %s -> %s", originalAppId, targetAppId)
      sendSwitchEvent(application, originalAppId, targetAppId)

      MinevelLogger.d("set active profile to false")
      setActiveProfile(false)
      MinevelLogger.d("disable sending data")
      // Sending stays off until completeSwitch or abortSwitch turns it back on.
      setSendingEnabled(false)

      MinevelLogger.d("start flush data")
      // The callback captures every argument, because the switch continues only when the flush
      // reports back.
      flush(SwitchFlushCallback(application, configuration, originalAppId, targetAppId, asyncResult, abortOnError))
    }
  }

  private class SwitchFlushCallback(
    private val mApplication: Application,
    private val mConfig: Map<*, *>?,
    private val mFromAppId: String,
    private val mToAppId: String,
    private val mCallback: AsyncResult?,
    private val mAbortOnError: Boolean) : AsyncResult {
    /**
     * onStarted and onCompleted are ignored. Only the flush result decides between completing and
     * aborting.
     */
    override fun onStarted() {
    }

    override fun onSuccess(data: Any?) {
      completeSwitch(mApplication, mConfig, mFromAppId, mToAppId, mCallback)
    }

    /**
     * The flush error's details are not used. The only choice made here is between aborting and
     * completing.
     */
    override fun onError(error: MinevelError, message: String?, cause: Throwable?) {
      if (mAbortOnError) {
        abortSwitch(mApplication, mCallback)
      } else {
        completeSwitch(mApplication, mConfig, mFromAppId, mToAppId, mCallback)
      }
    }

    override fun onCompleted() {
    }
  }
}
