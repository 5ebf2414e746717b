/*
 * Schedules a periodic push-fetch job and turns fetched "push_notifications" payloads into local
 * notifications. enable copies the booster flag, fetch interval and campaign cap from RemoteConfig
 * into static fields and then reconciles the JobScheduler job, so the fields must be set before
 * scheduling and before handlePushNotifications runs. handlePushNotifications filters each
 * campaign through the blackout window and time-to-live checks, then hands its message to
 * NotificationJobIntentService.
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
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushAmplification {
    static void enable(Context context, RemoteConfig remoteConfig) {
        enablePushBooster = remoteConfig.getEnablePushBooster();
        pbFetchInterval = remoteConfig.getPbFetchInterval();
        pbMaxCampaigns = remoteConfig.getPbMaxCampaigns();
        startJobSchedulerIfNeeded(context);
    }

    private static void startJobSchedulerIfNeeded(Context context) {
        if (context == null) return;
        // pbFetchInterval is in minutes and is converted to milliseconds. For example, 15 becomes
        // 900000. An interval of 0 cancels an existing job and schedules none.
        long refreshInterval = pbFetchInterval;
        refreshInterval = 60 * refreshInterval * 1000;
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assert jobScheduler != null;
        MinevelLogger.d("Number of scheduled jobs: %d", jobScheduler.getAllPendingJobs().size());
        // Only the job with the fixed ID is touched. It is cancelled when the booster is off or
        // its interval differs from the configured one.
        for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
            if (jobInfo.getId() != QG_PUSH_FETCH_JOB_ID) {
                continue;
            }

            if (!enablePushBooster || (jobInfo.getIntervalMillis() != refreshInterval)) {
                jobScheduler.cancel(jobInfo.getId());
            }
        }
        if (enablePushBooster && refreshInterval != 0) {
            ComponentName serviceComponent = new ComponentName(context, JobSchedulerService.class);
            JobInfo.Builder builder = new JobInfo.Builder(QG_PUSH_FETCH_JOB_ID, serviceComponent)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            // On API 24 and above, the job is a one-shot job that runs no sooner than 5 minutes
            // and no later than the interval. Below that, it is a plain periodic job. Scheduling
            // with the same ID replaces any pending job with that ID.
            if (Build.VERSION.SDK_INT >= 24) {
                builder.setMinimumLatency(QG_PUSH_FETCH_MIN_LATENCY)
                        .setOverrideDeadline(refreshInterval);
            } else {
                builder.setPeriodic(refreshInterval);
            }
            jobScheduler.schedule(builder.build());
            MinevelLogger.d("scheduled the job to send an event to the server");
        }
    }



    private static final String QG_PUSH_NOTIFICATIONS_KEY = "push_notifications";
    private static final String QG_PUSH_CAMPAIGNS_KEY = "campaigns";
    private static final String QG_PUSH_CAMPAIGNS_TTL_KEY = "time_to_live";
    private static final String QG_PUSH_CAMPAIGNS_BLACKOUT_WINDOW_KEY = "blackout";
    private static final int QG_PUSH_FETCH_JOB_ID = 73635609;
    /**
     * 5 minutes in milliseconds, 300000.
     */
    private static final long QG_PUSH_FETCH_MIN_LATENCY = 5 * 60 * 1000;

    public static boolean enablePushBooster = false;
    private static long pbFetchInterval = 0;
    /**
     * The default cap of 1 means only the first campaign is handled until enable sets a value from
     * RemoteConfig.
     */
    private static int pbMaxCampaigns = 1;

    public static void handlePushNotifications(Context context, JSONObject in) {
        try {
            if (!in.has(QG_PUSH_NOTIFICATIONS_KEY)) return;
            JSONObject notifications = in.getJSONObject(QG_PUSH_NOTIFICATIONS_KEY);

            // The first min(pbMaxCampaigns, total) campaigns are handled. For example, with 5
            // campaigns and a cap of 3, startIndex is 2. With a cap of 10, it is 4.
            JSONArray campaigns = notifications.optJSONArray(QG_PUSH_CAMPAIGNS_KEY);
            int totalCampaigns = campaigns.length();
            int startIndex = totalCampaigns - 1;
            if (pbMaxCampaigns <= totalCampaigns) {
                startIndex = pbMaxCampaigns -1;
            }

            // An empty campaign list or a cap of 0 or less gives a negative startIndex and nothing
            // is sent.
            if (startIndex < 0) {
                return;
            }
            // Walks backwards, so campaign 0 is enqueued last. Any exception stops the remaining
            // campaigns and is only logged.
            for (int x = startIndex; x >= 0; x--) {
                JSONObject campaign = campaigns.getJSONObject(x);
                // A campaign without a "message" object gives null and is skipped below.
                JSONObject message = campaign.optJSONObject("message");
                if (!isUnderBlackoutWindow(campaign) && !hasCampaignExpired(campaign)) {
                    if (message != null && message.length() != 0) {
                        Bundle qgBundle = new Bundle();
                        qgBundle.putString("message", message.toString());
                        // The source key marks the notification as coming from the push booster
                        // rather than a regular push.
                        qgBundle.putString("aiq_push_source_key", "aiq_source_push_booster");
                        Intent intent = new Intent(context, NotificationJobIntentService.class);
                        intent.setAction("QG");
                        intent.putExtras(qgBundle);
                        NotificationJobIntentService.enqueueWork(context, intent);
                    } else {
                        MinevelLogger.d("message is empty");
                    }
                }
            }
        } catch (Exception e) {
            MinevelLogger.d(e, "Exception in Push Booster");
        }
    }

    // The blackout window is given as UTC "HHmm" start/end times and may span midnight.
    private static boolean isUnderBlackoutWindow(JSONObject campaign) {
        if (!campaign.has(QG_PUSH_CAMPAIGNS_BLACKOUT_WINDOW_KEY)) {
            return false;
        }
        try {
            JSONObject blackout = campaign.getJSONObject(QG_PUSH_CAMPAIGNS_BLACKOUT_WINDOW_KEY);
            String start = blackout.optString("start", "0000");
            String end = blackout.optString("end", "0000");
            // Missing, empty or equal start and end times mean there is no window. Both default to
            // "0000", so an empty blackout object never blocks.
            if (start.isEmpty() || end.isEmpty() || start.equalsIgnoreCase(end)) {
                return false;
            }
            long startTime = Long.parseLong(start);
            long endTime = Long.parseLong(end);
            SimpleDateFormat sdf = new SimpleDateFormat("HHmm", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Times compare as numbers, so "0930" becomes 930, and both bounds are inclusive.
            long currTime = Long.parseLong(sdf.format(Calendar.getInstance().getTime()));
            boolean isOvernight = startTime > endTime;
            boolean currAfterStart = currTime >= startTime;
            boolean currBeforeEnd = currTime <= endTime;
            // For example, with start 2200 and end 0600 the window is overnight: 2330 and 0500 are
            // inside and 1200 is outside. With start 0900 and end 1700, only times from 900 to
            // 1700 are inside. An unparsable time returns false.
            return isOvernight ? currAfterStart || currBeforeEnd : currAfterStart && currBeforeEnd;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * time_to_live is an absolute time in epoch seconds compared with now. A value that is absent,
     * 0 or negative means the campaign never expires. For example, with a ttl of 1000, the
     * campaign is expired once the current second is 1000 or later.
     */
    private static boolean hasCampaignExpired(JSONObject campaign) {
        long ttl = campaign.optLong(QG_PUSH_CAMPAIGNS_TTL_KEY, 0);
        if (ttl > 0) {
            long currTime = System.currentTimeMillis() / 1000;
            return currTime >= ttl;
        }
        return false;
    }
}
