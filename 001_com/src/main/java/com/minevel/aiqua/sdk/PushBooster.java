/*
 * Re-sends cached push campaigns on a schedule driven by remote config. applyRemoteConfig stores
 * the enabled flag, the interval and the start index, then reschedules a JobScheduler job that
 * runs JobSchedulerService. sendPushBoosterCampaigns walks a server response's campaigns backwards
 * from the configured start index. It skips campaigns that are in a UTC blackout window, past
 * their time to live, or without a message, and queues the rest to NotificationJobIntentService.
 * The static fields are shared state, so sending uses whichever start index was most recently
 * applied.
 */
package com.minevel.aiqua.sdk;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.minevel.aiqua.sdk.remoteconfig.RemoteConfig;
import com.minevel.common.MinevelLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushBooster {

    public static boolean enabled = false;
    private static long intervalMinutes = 0;
    private static int startIndex = 1;
    /**
     * The same id is used to find, cancel and schedule the job, so scheduling again replaces any
     * pending job with this id.
     */
    private static final int JOB_ID = 73635609;

    static void applyRemoteConfig(final Context context, final RemoteConfig remoteConfig) {
        // scheduleJob runs after the fields are updated, so it uses the newly applied
        // enabled flag and interval.
        enabled = remoteConfig.isPushBoosterEnabled();
        intervalMinutes = remoteConfig.getPushBoosterIntervalMinutes();
        startIndex = remoteConfig.getPushBoosterStartIndex();

        scheduleJob(context);
    }

    private static void scheduleJob(Context context) {
        if (context == null) {
            return;
        }

        // For example, 30 minutes gives 1,800,000 ms. An interval of 0 gives 0, which blocks
        // scheduling below.
        final long intervalMillis = intervalMinutes * 60 * 1000;

        // JobScheduler requires Lollipop, so on earlier releases nothing is scheduled or
        // cancelled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        assert jobScheduler != null;
        MinevelLogger.d("Number of scheduled jobs: %d", jobScheduler.getAllPendingJobs().size());

        final List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        for (JobInfo job : jobs) {
            // cancel the existing job when the feature is disabled or the interval has changed
            if (job.getId() == JOB_ID &&
                    (!enabled || job.getIntervalMillis() != intervalMillis)) {
                jobScheduler.cancel(job.getId());
            }
        }

        // only schedule the job when enabled flag is true and the interval time is non-zero
        if (!enabled || intervalMillis == 0) {
            return;
        }

        ComponentName componentName = new ComponentName(context, JobSchedulerService.class);

        final JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(JOB_ID, componentName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // one-off job with a minimum latency and the interval as its deadline
            jobInfoBuilder.setMinimumLatency(5 * 60 * 1000).setOverrideDeadline(intervalMillis);
        } else {
            jobInfoBuilder.setPeriodic(intervalMillis);
        }

        jobScheduler.schedule(jobInfoBuilder.build());
        MinevelLogger.d("scheduled the job to send an event to the server");
    }

    public static void sendPushBoosterCampaigns(Context context, JSONObject remoteResponse) {
        try {

            if (!remoteResponse.has("push_notifications")) {
                return;
            }

            final JSONObject pushNotifications = remoteResponse.getJSONObject("push_notifications");
            final JSONArray notifications = pushNotifications.optJSONArray("campaigns");
            // startIndex is 1-based. If it is larger than the number of campaigns, sending starts
            // from the last campaign instead. For example, with 5 campaigns and startIndex 3,
            // indices 2, 1 and 0 are sent. With startIndex 0, indexStart is -1 and nothing is
            // sent.
            final int notificationsLength = notifications.length();

            int indexStart = notificationsLength - 1;
            if (startIndex <= notificationsLength) {
                indexStart = startIndex - 1;
            }

            if (indexStart >= 0) {
                for (int i = indexStart; i >= 0; i--) {
                    final JSONObject notification = notifications.getJSONObject(i);
                    final JSONObject campaign = notification;
                    // A campaign without "message" gives null here and is skipped below.
                    final JSONObject message = campaign.optJSONObject("message");
                    final boolean isInBlackOut = isInBlackout(campaign);
                    if (!isInBlackOut && !isExpired(campaign)) {
                        if (message != null &&
                                message.length() != 0) {
                            Bundle mBundle = new Bundle();
                            mBundle.putString("message", message.toString());
                            mBundle.putString("aiq_push_source_key", "aiq_source_push_booster");
                            final Intent mIntent = new Intent(context, NotificationJobIntentService.class);
                            mIntent.setAction("QG");
                            mIntent.putExtras(mBundle);
                            // Each campaign is queued as separate work, with a source key marking
                            // it as coming from the booster.
                            NotificationJobIntentService.enqueueWork(context, mIntent);
                        } else {
                            MinevelLogger.d("message is empty");
                        }
                    }
                }
            }


        } catch (Exception e) {
            MinevelLogger.d(e, "Exception in Push Booster");
        }
    }

    private static boolean isInBlackout(JSONObject campaign) {
        if (campaign.has("blackout")) {
            try {
                final JSONObject blackOut = campaign.getJSONObject("blackout");
                final String blackOutStartTimeValue = blackOut.optString("start", "0000");
                final String blackOutEndTimeValue = blackOut.optString("end", "0000");

                if (blackOutStartTimeValue.isEmpty()) {
                    return false;
                }

                if (blackOutEndTimeValue.isEmpty()) {
                    return false;
                }

                // An empty bound, or equal start and end values, means there is no blackout.
                if (blackOutStartTimeValue.equalsIgnoreCase(blackOutEndTimeValue)) {
                    return false;
                }

                long blackOutStartTime = Long.parseLong(blackOutStartTimeValue);
                long blackOutEndTime = Long.parseLong(blackOutEndTimeValue);

                final SimpleDateFormat dateFormat = new SimpleDateFormat("HHmm", Locale.ENGLISH);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                final Calendar calendar = Calendar.getInstance();
                // The current UTC time is formatted as HHmm and parsed as a number. For example,
                // 23:05 becomes 2305 and "0600" becomes 600, so times compare numerically.
                final long currentTime = Long.parseLong(dateFormat.format(calendar.getTime()));
                final boolean startTimeAfterEndTime = blackOutStartTime > blackOutEndTime;
                final boolean currentTimeAfterStartTime = currentTime >= blackOutStartTime;
                final boolean currentTimeBeforeEndTime = currentTime <= blackOutEndTime;


                // A start later than the end means the window wraps past midnight. For example,
                // with 2200 to 0600, both 2300 and 0500 are inside it. Otherwise the current time
                // must lie between the two bounds, inclusive.
                if (startTimeAfterEndTime) {
                    return currentTimeAfterStartTime || currentTimeBeforeEndTime;
                } else {
                    return currentTimeAfterStartTime && currentTimeBeforeEndTime;
                }

            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    private static boolean isExpired(JSONObject campaign) {
        // time_to_live is compared as a Unix time in seconds. A value of 0 or less, or a missing
        // field, means the campaign never expires.
        final long timeToLive = campaign.optLong("time_to_live", 0);
        if (timeToLive > 0) {
            final long currentTime = (System.currentTimeMillis() / 1000L);
            return currentTime >= timeToLive;
        }
        return false;
    }

}
