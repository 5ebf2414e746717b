/*
 * Applies remote-config settings to a background fetch job and queues qualifying push campaigns
 * from a server response for notification delivery. applyConfig stores the enabled flag, interval
 * and campaign cap in static fields that rescheduleJob and handlePushCampaigns both read. Before
 * applyConfig runs, no job is scheduled and one campaign is examined. Campaigns inside a UTC daily
 * blackout window or past their epoch-seconds expiry are skipped; each remaining message goes to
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

public abstract class PushBooster {
  public static boolean enabled = false;
  /**
   * Fetch interval in minutes; it stays 0 until applyConfig runs, and 0 prevents scheduling.
   */
  private static long intervalMinutes;
  private static int maxCampaigns = 1;

  static void applyConfig(Context context, RemoteConfig config) {
    enabled = config.getPushBoosterEnabled();
    intervalMinutes = config.getPbFetchInterval();
    maxCampaigns = config.getPbMaxCampaigns();
    rescheduleJob(context);
  }

  private static void rescheduleJob(Context context) {
    if (context == null) {
      return;
    }
    // Converts minutes to milliseconds, e.g. 30 minutes gives 1,800,000.
    long intervalMillis = intervalMinutes * 60000;

    JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if (jobScheduler == null) {
      MinevelLogger.w("no job scheduler");
      return;
    }

    int size = jobScheduler.getAllPendingJobs().size();
    MinevelLogger.d("Number of scheduled jobs: %d", size);

    int PUSH_BOOSTER_FETCH_JOB_ID = 73635609;
    boolean jobPending = false;
    for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
      if (jobInfo.getId() == PUSH_BOOSTER_FETCH_JOB_ID) {
        // The interval is read back the same way it is set below, so a job with an unchanged
        // interval matches and is kept.
        long scheduledMillis = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            ? jobInfo.getMaxExecutionDelayMillis() : jobInfo.getIntervalMillis();
        // A pending job is cancelled after disabling or when its interval differs, so it can be
        // rebuilt with the new value.
        if (!enabled || scheduledMillis != intervalMillis) {
          jobScheduler.cancel(jobInfo.getId());
        } else {
          jobPending = true;
        }
      }
    }

    // ComponentName for building job info
    if (enabled && intervalMillis != 0 && !jobPending) {
      ComponentName serviceComponent = new ComponentName(context, JobSchedulerService.class);
      // Uses the same id searched for above, so the next call can find and compare this job.
      JobInfo.Builder builder =
          new JobInfo.Builder(73635609, serviceComponent)
              .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // On API 24+ the job runs once, between 5 minutes and the configured interval after
        // scheduling, instead of periodically.
        builder
            .setMinimumLatency(300000 /* minimumLatency */)
            .setOverrideDeadline(intervalMillis /* maximumLatency */);
      } else {
        builder.setPeriodic(intervalMillis);
      }

      jobScheduler.schedule(builder.build());
      MinevelLogger.d("scheduled the job to send an event to the server");
    }
  }

  public static void handlePushCampaigns(Context context, JSONObject body) {
    try {
      // PushBooster
      if (body.has("push_notifications")) {
        JSONObject pushBoosterJson = body.getJSONObject("push_notifications");
        JSONArray campaignArray = pushBoosterJson.optJSONArray("campaigns");
        int actualCampaignCount = campaignArray.length();
        // Highest index to inspect: with maxCampaigns 3 and 5 campaigns it is 2; with 2 campaigns
        // it is 1; an empty array gives -1 and nothing runs.
        int campaignsToCheck = (maxCampaigns <= actualCampaignCount) ? (maxCampaigns - 1) // maybe it is better to have sanitize method for remote config parser
                                                                     : actualCampaignCount - 1;
        if (campaignsToCheck >= 0) {
          for (int index = campaignsToCheck; index >= 0; index--) {
            JSONObject campaign = campaignArray.getJSONObject(index);
            JSONObject message = campaign.optJSONObject("message");

            if (isInBlackout(campaign) || isExpired(campaign)) {
              continue;
            }

            if (message == null || message.length() == 0) {
              MinevelLogger.d("message is empty");
              continue;
            }

            // Each message travels as its JSON string plus a marker naming this source.
            Bundle msgExtra = new Bundle();
            msgExtra.putString("message", message.toString());
            msgExtra.putString("aiq_push_source_key", "aiq_source_push_booster");

            Intent intent = new Intent(context, NotificationJobIntentService.class);
            intent.setAction("QG");
            intent.putExtras(msgExtra);
            NotificationJobIntentService.enqueue(context, intent);
          }
        }
      }
    } catch (Exception e) {
      // A failure ends the loop, so campaigns not yet reached are skipped and the error is only
      // logged.
      MinevelLogger.d(e, "Exception in Push Booster");
    }
  }

  private static boolean isInBlackout(JSONObject campaign) {
    if (campaign.has("blackout")) {
      long Start;
      long End;
      long currentHour;
      try {
        JSONObject blackoutJson = campaign.getJSONObject("blackout");
        // Missing keys default to equal values, which the check below treats as no blackout.
        String startString = blackoutJson.optString("start", "0000");
        String endString = blackoutJson.optString("end", "0000");

        if (startString.isEmpty()) {
          return false;
        }

        if (endString.isEmpty()) {
          return false;
        }

        if (startString.equalsIgnoreCase(endString)) {
          return false;
        }

        // Numeric HHmm values compare directly, e.g. "0930" becomes 930; a parse failure counts as
        // no blackout.
        Start = Long.parseLong(startString);
        End = Long.parseLong(endString);

        SimpleDateFormat dateFormat = new SimpleDateFormat("HHmm", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        currentHour = Long.parseLong(dateFormat.format(Calendar.getInstance().getTime()));
      } catch (Exception e) {
        return false;
      }

      boolean activeCross = (Start > End), inActiveHr = (currentHour >= Start), activeHr = (currentHour <= End);

      // Start after end means the window crosses midnight: for 2200 to 0600, 2330 and 0500 are
      // inside and 1200 is outside; both bounds are inclusive.
      if (activeCross) {
        if (inActiveHr || activeHr) {
          // Inside the blackout window
          return true;
        } else {
          // Outside the blackout window
          return false;
        }
      } else {
        // A same-day window such as 0900 to 1700 needs both conditions, so 1300 is inside and 1800
        // is not.
        if (inActiveHr && activeHr) {
          // Inside the blackout window
          return true;
        } else {
          // Outside the blackout window
          return false;
        }
      }
    } else {
      return false; // has no blackout key
    }
  }

  private static boolean isExpired(JSONObject campaign) {
    // time_to_live is an absolute epoch time in seconds; zero, negative or missing means no
    // expiry.
    long ttl = campaign.optLong("time_to_live", 0);
    if (ttl > 0) {
      long now = System.currentTimeMillis() / 1000;

      // Expiry is inclusive: the campaign is dropped once the current second reaches ttl.
      return now >= ttl;
    } else {
      return false;
    }
  }
}
