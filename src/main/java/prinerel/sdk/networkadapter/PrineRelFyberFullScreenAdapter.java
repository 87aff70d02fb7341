/*
 * Loads and shows Fyber (Inneractive) full-screen ads for both interstitial and video slots, which
 * share one code path because the video methods delegate to the interstitial ones. Loading waits
 * until the Fyber init adapter has succeeded. It then builds a full-screen unit controller with a
 * video content controller, attaches both to a new ad spot and requests the ad. On success the
 * controller is stored in mAd1, which show, destroy and getAdInfo later cast and use, so these
 * depend on an earlier successful load. Ad events map to the PrineRel impression, click, failure,
 * dismiss and completion callbacks.
 */
package prinerel.sdk.networkadapter;

import prinerel.sdk.base.PrineRel;
import prinerel.sdk.base.PrineRelAdNetworkManager;
import prinerel.sdk.interfaces.PrineRelFullScreenInterface;
import prinerel.sdk.listener.PrineRelInitializationListener;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
import com.fyber.inneractive.sdk.external.VideoContentListener;

public class PrineRelFyberFullScreenAdapter extends PrineRelFullScreenInterface {
    public PrineRelFyberFullScreenAdapter() {
        // Turns off both singleton flags that the base class reads for this adapter.
        isSingleton = false;
        isSingletonForIntAndRewardedBoth = false;
    }

    @Override
    protected void destroyInterstitial() {
        ((InneractiveFullscreenUnitController) mAd1).destroy();
    }

    @Override
    protected void destroyVideo() {
        // Video and interstitial share the same controller in mAd1, so releasing one releases the
        // other.
        destroyInterstitial();
    }

    @Override
    protected void loadInterstitial() {
        // If Fyber has not finished initializing, this registers a listener that retries this same
        // method once init succeeds, and the call returns without requesting anything.
        if (!PrineRelAdNetworkManager.getInstance().getInitAdapter("FYBER").isInitAdNetworkCompletedSuccessfully) {
            PrineRelAdNetworkManager.getInstance().getInitAdapter("FYBER").setInitListener(new PrineRelInitializationListener() {
                @Override
                public void onInitialized() {
                    // The retry re-enters the check above, which now passes because the init
                    // adapter sets its success flag before notifying listeners.
                    loadInterstitial();
                }

                @Override
                public void onError(String message) {
                    onAmrFail(mBannerResponseItem, "onError: " + message);
                }
            });
            return;
        }
        final InneractiveFullscreenUnitController controller = new InneractiveFullscreenUnitController();

        // Create a video content controller
        final InneractiveFullscreenVideoContentController videoController = new InneractiveFullscreenVideoContentController();

        // Assign the video controller to the ad unit
        controller.addContentController(videoController);
        final InneractiveAdSpot adSpot = InneractiveAdSpotManager.get().createSpot();
        adSpot.addUnitController(controller);

        // Muting is an SDK-wide static setting and is applied before the request. When sound is
        // not muted, the existing setting is left unchanged.
        if (PrineRel.getInstance().isSoundMuted("FYBER")) {
            InneractiveAdManager.setMuteVideo(true);
        }

        adSpot.setRequestListener(new InneractiveAdSpot.RequestListener() {
            @Override
            public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
                // Listeners are attached only after an ad has been returned. Dismissal maps to
                // onAmrDismiss and display errors to a failure.
                controller.setEventsListener(new InneractiveFullscreenAdEventsListener() {
                    @Override
                    public void onAdImpression(final InneractiveAdSpot adSpot) {
                        onAdNetworkImpression();
                    }

                    @Override
                    public void onAdClicked(final InneractiveAdSpot adSpot) {
                        onAmrClick();
                    }

                    @Override
                    public void onAdWillCloseInternalBrowser(final InneractiveAdSpot adSpot) {
                    }

                    @Override
                    public void onAdWillOpenExternalApp(final InneractiveAdSpot adSpot) {

                    }

                    @Override
                    public void onAdEnteredErrorState(final InneractiveAdSpot adSpot, final InneractiveUnitController.AdDisplayError adDisplayError) {
                        onAmrFail(mBannerResponseItem, "onAdEnteredErrorState: " + (adDisplayError == null ? "" : adDisplayError.getMessage()));
                    }

                    @Override
                    public void onAdDismissed(final InneractiveAdSpot adSpot) {
                        onAmrDismiss();
                    }
                });
                // Only video completion is forwarded, as onAmrComplete; progress and player errors
                // are ignored.
                videoController.setEventsListener(new VideoContentListener() {
                    @Override
                    public void onProgress(final int i, final int i1) {
                    }

                    @Override
                    public void onCompleted() {
                        onAmrComplete();
                    }

                    @Override
                    public void onPlayerError() {

                    }
                });
                // The controller is stored before onAmrReady so that a show triggered by the ready
                // callback finds it.
                mAd1 = controller;
                onAmrReady();
            }

            @Override
            public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
                onAmrFail(mBannerResponseItem, "onInneractiveFailedAdRequest: " + inneractiveErrorCode.toString());
            }
        });

        InneractiveAdRequest adRequest = new InneractiveAdRequest(mBannerResponseItem.AdSpaceId);
        adSpot.requestAd(adRequest);
    }

    @Override
    protected void loadVideo() {
        loadInterstitial();
    }

    @Override
    protected void showInterstitial() {
        ((InneractiveFullscreenUnitController) mAd1).show(PrineRel.getInstance().getActivity());
    }

    @Override
    protected void showVideo() {
        showInterstitial();
    }

    @Override
    public String getAdInfo() {
        String adInfo = "";
        try {
            // Returns an empty string when nothing has loaded. Otherwise the result joins the
            // spot's local unique id and requested spot id with "*"; for example, id "a1" and spot
            // "123" give "a1*123".
            if (mAd1 == null) return adInfo;

            if (mAd1 instanceof InneractiveFullscreenUnitController) {
                adInfo = ((InneractiveFullscreenUnitController) mAd1).getAdSpot().getLocalUniqueId() + "*" + ((InneractiveFullscreenUnitController) mAd1).getAdSpot().getRequestedSpotId();
            }
        } catch (Exception e) {
            // Any exception is printed, and the value built so far is returned, which is the empty
            // string if the concatenation failed.
            e.printStackTrace();
        }
        return adInfo;
    }
}
