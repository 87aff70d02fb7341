/*
 * Wraps one Fyber (Inneractive) banner request in the PrineRel banner contract. loadBanner creates
 * a unit controller and an ad spot, attaches a request listener and fires the request. On success
 * the listener wires impression, click and display-error events, binds the controller to a fresh
 * LinearLayout, stores that layout in mAd and reports readiness. getBannerAdView hands out that
 * layout and destroyBanner releases the controller, so the view is only available after onAmrReady
 * has been called.
 */
package prinerel.sdk.networkadapter;

import prinerel.sdk.base.PrineRel;
import prinerel.sdk.interfaces.PrineRelBannerInterface;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;

import java.lang.ref.WeakReference;

/**
 * Adapts a Fyber (Inneractive) banner to the PrineRel banner contract; the view is only available
 * after the request listener reports success.
 */
public class PrineRelFyberBannerAdapter extends PrineRelBannerInterface {
    /**
     * A new controller is created on every loadBanner call and kept here so destroyBanner can
     * release it; it is null until the first load.
     */
    private InneractiveAdViewUnitController controller;

    @Override
    protected void destroyBanner() {
        // Guards against destroy being called before any load has created a controller.
        if (controller != null)
            controller.destroy();
    }

    @Override
    protected View getBannerAdView(WeakReference<Activity> refActivity) {
        // mAd holds the LinearLayout bound in the success callback, so this returns null until the
        // request has succeeded.
        return (View) mAd;
    }

    @Override
    protected boolean loadBanner(WeakReference<Activity> refActivity) {
        controller = new InneractiveAdViewUnitController();
        InneractiveAdSpot adSpot = InneractiveAdSpotManager.get().createSpot();
        // The controller is attached to the spot before requestAd so that the returned ad is
        // routed to it.
        adSpot.addUnitController(controller);
        adSpot.setRequestListener(new InneractiveAdSpot.RequestListener() {
            @Override
            public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
                // Events are wired only once an ad exists. Impressions and clicks are forwarded to
                // the PrineRel callbacks, and the remaining lifecycle hooks do nothing.
                controller.setEventsListener(new InneractiveAdViewEventsListener() {
                    @Override
                    public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {
                        onAdNetworkImpression();
                    }

                    @Override
                    public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
                        onAmrClick();
                    }

                    @Override
                    public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {
                    }

                    @Override
                    public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {
                    }

                    @Override
                    public void onAdEnteredErrorState(InneractiveAdSpot inneractiveAdSpot, InneractiveUnitController.AdDisplayError adDisplayError) {
                        // A display error after a successful load is reported as a failure for the
                        // same response item; a null error yields just the prefix.
                        onAmrFail(mBannerResponseItem, "onAdEnteredErrorState: " + (adDisplayError == null ? "" : adDisplayError.getMessage()));
                    }

                    @Override
                    public void onAdExpanded(InneractiveAdSpot inneractiveAdSpot) {
                    }

                    @Override
                    public void onAdCollapsed(InneractiveAdSpot inneractiveAdSpot) {
                    }

                    @Override
                    public void onAdResized(InneractiveAdSpot inneractiveAdSpot) {
                    }
                });
                // The container is built from the context held by PrineRel, not from the activity
                // reference passed to loadBanner. Binding the controller renders the ad into it
                // before it is published in mAd.
                LinearLayout adView = new LinearLayout(PrineRel.getInstance().getContext());
                controller.bindView(adView);
                mAd = adView;
                // Readiness is signalled only after mAd is set, so a caller reacting to it can
                // fetch the view at once.
                onAmrReady();
            }

            @Override
            public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
                onAmrFail(mBannerResponseItem, "onInneractiveFailedAdRequest: " + (inneractiveErrorCode == null ? "" : inneractiveErrorCode.toString()));
            }
        });
        InneractiveAdRequest adRequest = new InneractiveAdRequest(mBannerResponseItem.AdSpaceId);
        adSpot.requestAd(adRequest);
        // True means the request was issued, not that an ad loaded; the outcome arrives later
        // through the request listener.
        return true;
    }
}
