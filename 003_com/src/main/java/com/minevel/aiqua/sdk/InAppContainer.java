/*
 * Hosts one in-app campaign view inside a FrameLayout and routes that view's callbacks back to an
 * InAppContainerListener. After construction, populateCampaign picks the child layout from the
 * campaign's type, builds it and adds it as the only child. Child callbacks for display, close and
 * error are passed through close or onCampaignDisplayed, which run the listener call on the main
 * thread. The type saved by populateCampaign is what getExpandStatus uses to decide which child to
 * ask. destroy releases the child layouts and clears their fields.
 */
package com.minevel.aiqua.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.minevel.aiqua.sdk.inapp.InvalidResourceException;
import com.minevel.aiqua.sdk.inapp.model.CreativeStudio;
import com.minevel.aiqua.sdk.inapp.model.InAppContent;
import com.minevel.aiqua.sdk.inapp.ui.BadgeLayout;
import com.minevel.aiqua.sdk.inapp.ui.CreativeStudioLayout;
import com.minevel.aiqua.sdk.inapp.ui.CustomInAppLayout;
import com.minevel.aiqua.sdk.inapp.ui.InAppLayout;
import com.minevel.aiqua.sdk.repo.PreferenceRepository;
import com.minevel.common.MinevelLogger;
import com.minevel.common.MinevelUtil;
import com.syleza.qg.R;

import java.util.Map;

import org.json.JSONObject;

/**
 * The child layout fields stay null until populateCampaign builds the matching one, and destroy
 * sets them back to null.
 */
public class InAppContainer extends FrameLayout {
  private final Context context;

  InAppLayout inAppLayout;
  CreativeStudioLayout creativeStudioLayout;
  CustomInAppLayout customInAppLayout;
  BadgeLayout badge;
  /**
   * Null until populateCampaign runs, so getExpandStatus returns false before then.
   */
  private InAppManager.InAppType type;
  private final InAppContainerListener containerListener;
  JSONObject matchedEventParameters;
  InAppContent campaign;
  String matchedEventName;

  InAppContainer(Context context, InAppContent campaign,
    String matchedEventName, JSONObject matchedEventParameters, InAppContainerListener listener) {
    super(context);

    this.context = context;
    // Every container gets this same fixed view ID rather than a generated one.
    super.setId(R.id.inapp_container);
    this.containerListener = listener;
    this.campaign = campaign;
    this.matchedEventName = matchedEventName;
    this.matchedEventParameters = matchedEventParameters;
  }

  /**
   * Callbacks through which the container reports display and close events, each carrying the
   * campaign's notification ID.
   */
  interface InAppContainerListener {
    void onCloseCustomInAppPermanently(View container, Long notificationId);
    void onCampaignDisplayed(Long notificationId, int campaignType);

    void onClose(View container, Long notificationId,
      @Nullable InAppManager.InAppError error, @Nullable Map<String, ?> errorProperties);
  }

  /**
   * Provides callbacks to the container to notify it of status changes in the InApp.
   */
  private final InAppManager.InAppActionListener inAppActionListener =
    new InAppManager.InAppActionListener() {
    @Override
    public void onCampaignDisplayed() {
      // Posts the report to the main thread, because the child layout may call this from another
      // thread.
      MinevelUtil.runOnMainThread(new Runnable() {
        @Override
        public void run() {
          containerListener.onCampaignDisplayed(campaign.getNotificationId(), campaign.getType());
        }
      });
    }

    @Override
    public void onClosed(@Nullable InAppManager.InAppError error,
      @Nullable Map<String, ?> errorProperties) {
      close(error, errorProperties);
    }

    @Override
    public void onBadgeClicked() {

    }

    // A null throwable becomes the generic DISPLAY_CAMPAIGN_ERROR, and otherwise the error is
    // derived from the throwable's message by InAppError.from.
    @Override
    public void onError(@Nullable Throwable throwable) {
      if (throwable == null) {
        close(InAppManager.InAppError.DISPLAY_CAMPAIGN_ERROR, null);
      } else {
        close(InAppManager.InAppError.from(throwable.getMessage()), null);
      }
    }
  };

  /**
   * Asks only the child that matches the saved type. CreativeStudio, ControlGroup, an unpopulated
   * container or a destroyed child all give false.
   */
  boolean getExpandStatus() {
    if (type == InAppManager.InAppType.Floating && badge != null) {
      return badge.getExpanded();
    } else if (type == InAppManager.InAppType.Sized && inAppLayout != null) {
      return inAppLayout.getExpanded();
    } else if (type == InAppManager.InAppType.Html && customInAppLayout != null) {
      return customInAppLayout.getExpanded();
    }

    return false;
  }

  /**
   * An unknown type throws before any view is added. Exceptions thrown by a child layout's
   * constructor also propagate to the caller. forceCancel is passed to the badge, sized and HTML
   * layouts but not to the creative studio layout.
   */
  void populateCampaign(boolean forceCancel) throws Exception {
    type = InAppManager.InAppType.fromType(campaign.getType());

    if (type == null) {
      throw new Exception("Invalid message type: " + campaign.getType());
    }

    // A control group campaign adds no view and reports nothing to the listener.
    if (type == InAppManager.InAppType.ControlGroup) {
      return;
    }

    switch (type) {
      case Floating:
        setupBadgeLayout(campaign, forceCancel);
        break;

      case Sized:
        populateTypeSized(forceCancel);
        break;

      case CreativeStudio:
        populateTypeCreativeStudio();
        break;

      case Html:
        populateTypeHtml(forceCancel);
        break;

      default:
        throw new Exception("Invalid message type: " + type);
    }
  }

  private void populateTypeSized(boolean forceCancel) {
    inAppLayout = new InAppLayout(context, campaign, inAppActionListener, forceCancel);
    addView(inAppLayout);
  }

  /**
   * Throws with a distinct message for each missing piece: the creative studio object, its
   * interaction ID, its version, or the stored endpoint. Only when all four are present is the
   * layout built.
   */
  private void populateTypeCreativeStudio() throws Exception {
    CreativeStudio creativeStudio = campaign.getCreativeStudio();

    if (creativeStudio == null) {
      throw new Exception("Invalid payload (no cs)");
    }

    if (TextUtils.isEmpty(creativeStudio.getInteractionId())) {
      throw new Exception("Invalid payload (no id)");
    }

    if (TextUtils.isEmpty(creativeStudio.getVersion())) {
      throw new Exception("Invalid payload (no version)");
    }

    PreferenceRepository preferenceRepository = new PreferenceRepository(context);
    final String creativeStudioHost = preferenceRepository.getCreativeStudioEndpoint();

    if (creativeStudioHost == null) {
      throw new Exception(InAppManager.InAppError.MISSING_CSTUDIO_ENDPOINT.getReason());
    }

    creativeStudioLayout = new CreativeStudioLayout(getContext(),
      creativeStudioHost, campaign, inAppActionListener);
    addView(creativeStudioLayout);
  }

  /**
   * Sets up the badge layout and reports the campaign as displayed.
   */
  private void setupBadgeLayout(InAppContent campaign, boolean forceCancel) throws InvalidResourceException {
    // Unlike the other types, which wait for the child's display callback, the badge is reported
    // as displayed right away, synchronously on the calling thread.
    badge = new BadgeLayout(context, campaign, inAppActionListener, forceCancel);
    addView(badge);
    containerListener.onCampaignDisplayed(campaign.getNotificationId(),
      campaign.getType());
  }

  private void populateTypeHtml(boolean forceCancel) {

    // The HTML layout gets its own listener because it adds onClosePermanently. Its close, error
    // and display handling matches the shared inAppActionListener.
    customInAppLayout = new CustomInAppLayout(getContext(), campaign, new CustomInAppLayout.CustomInAppActionListener() {
      @Override
      public void onClosed(@Nullable InAppManager.InAppError error, @Nullable Map<String, ?> errorProperties) {
        close(error, errorProperties);
      }

      @Override
      public void onError(@Nullable Throwable throwable) {
        if (throwable == null) {
          close(InAppManager.InAppError.DISPLAY_CAMPAIGN_ERROR, null);
        } else {
          close(InAppManager.InAppError.from(throwable.getMessage()), null);
        }
      }

      @Override
      public void onCampaignDisplayed() {
        MinevelUtil.runOnMainThread(() -> {
          containerListener.onCampaignDisplayed(campaign.getNotificationId(), campaign.getType());
        });
      }

      @Override
      public void onClosePermanently() {
        MinevelUtil.runOnMainThread(() -> {
          containerListener.onCloseCustomInAppPermanently(InAppContainer.this, campaign.getNotificationId());
        });
      }
    }, forceCancel);

    addView(customInAppLayout);
  }

  /**
   * Both steps run on the main thread. The view is hidden before the listener is told, so it is
   * already GONE when onClose runs.
   */
  private void close(@Nullable final InAppManager.InAppError error,
    @Nullable final Map<String, ?> errorProperties) {
    MinevelUtil.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        setVisibility(GONE);
        containerListener.onClose(InAppContainer.this,
          campaign.getNotificationId(), error, errorProperties);
      }
    });
  }

  /**
   * Child fields are nulled after being destroyed, so getExpandStatus returns false afterwards for
   * the sized and HTML types and a second call does nothing.
   */
  public void destroy() {
    MinevelLogger.d("destroy: %s, %s", inAppLayout, customInAppLayout);

    if (inAppLayout != null) {
      inAppLayout.destroy();
      inAppLayout = null;
    }
    if (customInAppLayout != null) {
      customInAppLayout.destroy();
      customInAppLayout = null;
    }
    if (creativeStudioLayout != null) {
      creativeStudioLayout.destroy(false);
      creativeStudioLayout = null;
    }
  }
}
