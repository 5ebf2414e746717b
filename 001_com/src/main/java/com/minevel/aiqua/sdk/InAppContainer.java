/*
 * A FrameLayout that hosts the view for one in-app campaign. display() reads the campaign type and
 * adds a floating, sized, HTML or creative-studio child. ControlGroup campaigns add no child.
 * Child views report back to the ContainerListener, either through the shared ContainerCallback or
 * through an inline listener for HTML. Errors are posted to the main thread, where the container
 * is hidden before the listener is told. getExpandStatus depends on the type that display()
 * recorded, and destroy() releases the child views when the campaign is finished.
 */
package com.minevel.aiqua.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.minevel.aiqua.sdk.inapp.model.CreativeStudio;
import com.minevel.aiqua.sdk.inapp.model.InAppContent;
import com.minevel.aiqua.sdk.repo.SdkPreferences;
import com.minevel.common.MinevelLogger;
import com.minevel.common.MinevelUtil;
import com.syleza.qg.R;

import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class InAppContainer extends FrameLayout {

    /**
     * FOR INTERNAL USE ONLY. Listener of In-App Campaign display events for containers.
     */
    interface ContainerListener {
        void onCampaignShown(Long campaignId, int type);
        void onCampaignClosed(View view, Long campaignId);
        void onCampaignError(View view, Long campaignId, InAppManager.CampaignError reason, Map<String, ?> errorProperties);
    }

    /**
     * Receives shown, closed and error events for this container's campaign. Most of these are
     * delivered on the main thread.
     */
    final ContainerListener listener;
    com.minevel.aiqua.sdk.inapp.model.InAppContent campaign;
    String matchedEventName;
    JSONObject matchedEventParameters;
    /**
     * Set by display(). It stays null until then, so getExpandStatus returns false before
     * display() has run.
     */
    private InAppManager.CampaignType messageType;

    private final Context context;
    com.minevel.aiqua.sdk.inapp.ui.CustomInAppLayout htmlView;
    com.minevel.aiqua.sdk.inapp.ui.InAppContainer creativeStudioView;
    com.minevel.aiqua.sdk.inapp.ui.InAppLayout sizedView;
    com.minevel.aiqua.sdk.inapp.ui.BadgeContainer floatingView;
    /**
     * A single adapter instance shared by the sized, floating and creative-studio views. Their
     * events all reach notifyError or the listener through it.
     */
    private final InAppManager.CloseListener callback = new ContainerCallback(this);

    InAppContainer(Context context, com.minevel.aiqua.sdk.inapp.model.InAppContent campaign, String matchedEventName, JSONObject matchedEventParameters, ContainerListener listener) {
        super(context);
        this.context = context;
        // A fixed view id lets this container be found by id within its parent.
        this.setId(R.id.inapp_container);
        this.listener = listener;
        this.campaign = campaign;
        this.matchedEventName = matchedEventName;
        this.matchedEventParameters = matchedEventParameters;
    }

    private void addSizedView(boolean triggeredByCondition) {
        sizedView = new com.minevel.aiqua.sdk.inapp.ui.InAppLayout(context, campaign, callback, triggeredByCondition);
        this.addView(sizedView);
    }

    private void addHtmlView(boolean triggeredByCondition) {
        // The HTML view gets its own listener rather than the shared callback, because it also
        // reports dismissal. Dismissal is forwarded as onCampaignClosed with this container as the
        // view.
        htmlView = new com.minevel.aiqua.sdk.inapp.ui.CustomInAppLayout(this.getContext(), campaign, new com.minevel.aiqua.sdk.inapp.ui.CustomInAppLayout.CustomInAppActionListener() {
            @Override
            public void onShown() {
                MinevelUtil.runOnMainThread(() -> {
                    listener.onCampaignShown(campaign.getNotificationId(), campaign.getType());
                });
            }

            @Override
            public void onDismissed() {
                MinevelUtil.runOnMainThread(() -> {
                    listener.onCampaignClosed(InAppContainer.this, campaign.getNotificationId());
                });
            }

            @Override
            public void onFailed(InAppManager.CampaignError reason, Map<String, ?> errorProperties) {
                notifyError(reason, errorProperties);
            }

            @Override
            public void onError(Throwable t) {
                if (t == null) {
                    notifyError(InAppManager.CampaignError.DISPLAY_CAMPAIGN_ERROR, null);
                } else {
                    notifyError(InAppManager.CampaignError.fromReason(t.getMessage()), null);
                }
            }
        }, triggeredByCondition);
        this.addView(htmlView);
    }

    /**
     * Lombok's SneakyThrows lets the checked Exceptions below propagate to the caller of display()
     * without being declared.
     */
    @SneakyThrows
    private void addCreativeStudioView() {
        CreativeStudio creativeStudio = campaign.getCreativeStudio();

        // The payload must carry a creative-studio object with a non-empty interaction id and
        // version. Otherwise display fails with a message naming the missing part.
        if (creativeStudio == null) {
            throw new Exception("Invalid payload (no cs)");
        }

        if (TextUtils.isEmpty(creativeStudio.getInteractionId())) {
            throw new Exception("Invalid payload (no id)");
        }

        if (TextUtils.isEmpty(creativeStudio.getVersion())) {
            throw new Exception("Invalid payload (no version)");
        }

        // The endpoint comes from stored SDK preferences. Without it the view cannot be built, and
        // the thrown message is the MISSING_CSTUDIO_ENDPOINT reason text.
        String creativeStudioEndpoint = new SdkPreferences(context).getCreativeStudioEndpoint();

        if (creativeStudioEndpoint != null) {
            creativeStudioView = new com.minevel.aiqua.sdk.inapp.ui.InAppContainer(this.getContext(), creativeStudioEndpoint, campaign, callback);

            this.addView(creativeStudioView);
        } else {
            throw new Exception(InAppManager.CampaignError.MISSING_CSTUDIO_ENDPOINT.getReason());
        }
    }

    private void addFloatingView(InAppContent data, boolean triggeredByCondition) {
        floatingView = new com.minevel.aiqua.sdk.inapp.ui.BadgeContainer(context, data, callback, triggeredByCondition);
        this.addView(floatingView);
        // This notifies the listener right after the view is added, on the calling thread. The
        // other types report being shown through their listener callbacks.
        listener.onCampaignShown(data.getNotificationId(), data.getType());
    }

    /**
     * Both steps are posted to the main thread. The container is hidden first, then the listener
     * receives this view so it can remove or otherwise handle it.
     */
    void notifyError(final InAppManager.CampaignError reason, final Map<String, ?> errorProperties) {
        MinevelUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                InAppContainer.this.setVisibility(View.GONE);
                listener.onCampaignError(InAppContainer.this, campaign.getNotificationId(), reason, errorProperties);
            }
        });
    }

    /**
     * Only the view matching the recorded message type is asked. A missing view, or a type with no
     * expand state such as CreativeStudio or ControlGroup, yields false.
     */
    boolean getExpandStatus() {
        if (messageType == InAppManager.CampaignType.Floating && floatingView != null) {
            return floatingView.getExpanded();
        } else if (messageType == InAppManager.CampaignType.Sized && sizedView != null) {
            return sizedView.getExpanded();
        } else if (messageType == InAppManager.CampaignType.Html && htmlView != null) {
            return htmlView.getExpanded();
        } else {
            return false;
        }
    }

    /**
     * Call this method when an IFA message view should be displayed conditionally.
     */
    @SneakyThrows
    void display(boolean triggeredByCondition) {
        // An unknown type code maps to null and is rethrown as an Exception. ControlGroup returns
        // early, leaving the container empty.
        messageType = InAppManager.CampaignType.fromType(campaign.getType());
        if (messageType == null) {
            throw new Exception("Invalid message type: " + campaign.getType());
        } else if (messageType == InAppManager.CampaignType.ControlGroup) {
            // Skip adding the InAppContainer as a child for the ControlGroup type.
            return;
        }

        switch (messageType) {
            case Floating:
                addFloatingView(campaign, triggeredByCondition);
                break;
            case Sized:
                addSizedView(triggeredByCondition);
                break;
            case Html:
                addHtmlView(triggeredByCondition);
                break;
            case CreativeStudio:
                addCreativeStudioView();
                break;
            default:
                throw new Exception("Invalid message type: " + messageType);
        }
    }

    /**
     * Call when IFA is done or this activity is going to die to clean resources.
     */
    public void destroy() {
        // Each child is released and its field cleared, so a second destroy() call skips views
        // that are already gone.
        MinevelLogger.d("destroy: %s, %s", sizedView, htmlView);

        if (sizedView != null) {
            sizedView.release();
            sizedView = null;
        }
        if (htmlView != null) {
            htmlView.destroy();
            htmlView = null;
        }
        if (creativeStudioView != null) {
            creativeStudioView.destroy(false);
            creativeStudioView = null;
        }
    }
}
