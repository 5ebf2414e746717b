/*
 * Hosts one in-app campaign inside a FrameLayout: show picks a child view by campaign type, and
 * each child's display, dismiss, close and error signals are passed back to the ContainerListener
 * given at construction. Sized, floating and Creative Studio views share one ContainerCallback.
 * The HTML view gets an inline listener with the same error handling plus dismiss reporting.
 * Construction only stores state; show must run before getExpandStatus can report anything but
 * false, and destroy releases the children afterwards.
 */
package com.minevel.aiqua.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.minevel.aiqua.sdk.InAppCampaignManager.CampaignType;
import com.minevel.aiqua.sdk.InAppCampaignManager.InAppError;
import com.minevel.aiqua.sdk.inapp.model.CreativeStudio;
import com.minevel.aiqua.sdk.inapp.model.InAppContent;
import com.minevel.aiqua.sdk.inapp.ui.BadgeLayout;
import com.minevel.aiqua.sdk.inapp.ui.CreativeStudioView;
import com.minevel.aiqua.sdk.inapp.ui.CustomInAppLayout;
import com.minevel.aiqua.sdk.inapp.ui.InAppLayout;
import com.minevel.aiqua.sdk.repo.PreferenceStore;
import com.minevel.common.MinevelLogger;
import com.minevel.common.MinevelUtil;
import com.syleza.qg.R;

import java.util.Map;

import org.json.JSONObject;

public class InAppContainer extends FrameLayout {

    private final Context context;
    /**
     * Shared by the sized, floating and Creative Studio children; it reports display to the
     * listener and sends errors and closes to notifyError.
     */
    private final InAppCampaignManager.InAppCallback callback;
    final ContainerListener listener;

    InAppLayout sizedView;
    CustomInAppLayout htmlView;
    CreativeStudioView cstudioView;
    BadgeLayout floatingView;
    /**
     * Set by show; until then getExpandStatus returns false.
     */
    private CampaignType displayType;
    InAppContent campaign;
    String eventName;
    JSONObject eventParameters;

    InAppContainer(Context context, InAppContent campaign, String eventName, JSONObject eventParameters, ContainerListener listener) {
        super(context);
        this.context = context;
        callback = new ContainerCallback(this);
        setId(R.id.inapp_container);

        this.listener = listener;
        this.campaign = campaign;
        this.eventName = eventName;
        this.eventParameters = eventParameters;
    }

    private void addSizedView(boolean byPopupMsg) {
        sizedView = new InAppLayout(context, campaign, callback, byPopupMsg);
        addView(sizedView);
    }

    private void addHtmlView(boolean byPopupMsg) {
        htmlView = new CustomInAppLayout(getContext(), campaign, new CustomInAppLayout.CustomInAppActionListener() {
            @Override
            public void onError(Throwable th) {
                if (th == null) {
                    notifyError(InAppError.DISPLAY_CAMPAIGN_ERROR, null);
                } else {
                    notifyError(InAppError.fromReason(th.getMessage()), null);
                }
            }

            @Override
            public void onClosed(InAppError errorCode, Map errorProperties) {
                notifyError(errorCode, errorProperties);
            }

            @Override
            public void onShown() {
                MinevelUtil.runOnMainThread(() -> listener.onDisplayed(campaign.getNotificationId(), campaign.getType()));
            }

            @Override
            public void onDismissed() {
                MinevelUtil.runOnMainThread(() -> listener.onDismissed(InAppContainer.this, campaign.getNotificationId()));
            }
        }, byPopupMsg);
        addView(htmlView);
    }

    /**
     * Checks the payload and the stored endpoint before building the view; any failure, such as a
     * Creative Studio block with an empty interaction id, leaves show as an unchecked throw and no
     * child is added.
     */
    private void addCreativeStudioView() {
        try {
            CreativeStudio cs = campaign.getCreativeStudio();
            if (cs == null) throw new Exception("Invalid payload (no cs)");
            if (TextUtils.isEmpty(cs.getInteractionId()))
                throw new Exception("Invalid payload (no id)");
            if (TextUtils.isEmpty(cs.getVersion()))
                throw new Exception("Invalid payload (no version)");

            PreferenceStore ps = new PreferenceStore(context);
            String project = ps.getCreativeStudioEndpoint();
            if (project == null) throw new Exception(InAppError.MISSING_CSTUDIO_ENDPOINT.getReason());

            cstudioView = new CreativeStudioView(getContext(), project, campaign, callback);
            addView(cstudioView);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    private void addFloatingView(InAppContent campaign, boolean byPopupMsg) {
        floatingView = new BadgeLayout(context, campaign, callback, byPopupMsg);
        addView(floatingView);
        // Unlike the other types, display is reported synchronously here, on the thread that
        // called show.
        listener.onDisplayed(campaign.getNotificationId(), campaign.getType());
    }

    /**
     * Hides the container and reports the failure to the listener from the main thread, whichever
     * thread raised the error.
     */
    void notifyError(InAppError errorCode, Map errorProperties) {
        MinevelUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
                listener.onFailed(InAppContainer.this, campaign.getNotificationId(), errorCode, errorProperties);
            }
        });
    }

    /**
     * Reads the expanded flag of the child that matches the type chosen by show; Creative Studio
     * and control-group campaigns, or a call before show, give false.
     */
    boolean getExpandStatus(){
        if (displayType == CampaignType.Floating && floatingView != null) {
            return floatingView.getExpanded();
        } else if (displayType == CampaignType.Sized && sizedView != null) {
            return sizedView.getExpanded();
        } else if (displayType == CampaignType.Html && htmlView != null) {
            return htmlView.getExpanded();
        }
        return false;
    }
    void show(boolean byPopupMsg) {
        displayType = CampaignType.fromId(campaign.getType());
        // An unknown type id escapes as its checked Exception; a control group adds no view and
        // reports nothing to the listener.
        if (displayType == null) throw sneakyThrow(new Exception("Invalid message type: " + campaign.getType()));
        else if (displayType == CampaignType.ControlGroup){
            return;
        }

        switch (displayType) {
            case Floating:
                addFloatingView(campaign, byPopupMsg);
                break;

            case Sized:
                addSizedView(byPopupMsg);
                break;

            case Html:
                addHtmlView(byPopupMsg);
                break;

            case CreativeStudio:
                addCreativeStudioView();
                break;

            default:
                throw sneakyThrow(new Exception("Invalid message type: " + displayType));
        }
    }

    /**
     * Releases the sized, HTML and Creative Studio children and nulls their fields, so a repeated
     * call skips them.
     */
    public void destroy() {
        MinevelLogger.d("destroy: %s, %s", sizedView, htmlView);
        if (sizedView != null) {
            sizedView.release();
            sizedView = null;
        }
        if (htmlView != null) {
            htmlView.destroy();
            htmlView = null;
        }
        if (cstudioView != null) {
            cstudioView.destroy2(false);
            cstudioView = null;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the given throwable propagates as is; the RuntimeException
        // return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * Receives campaign outcomes keyed by notification id; onDismissed and onFailed also pass the
     * container view itself.
     */
    interface ContainerListener {
        void onDisplayed(Long nid, int campaignType);

        void onDismissed(View view, Long nid);

        void onFailed(View html, Long nid, InAppError errcode, Map errorProperties);
    }
}
