/*
 * Initializes the Fyber (Inneractive) SDK and relays the outcome to the PrineRel init listeners,
 * which the full-screen adapter waits on before loading. initialize marks the adapter as started
 * and returns early if the SDK reports it was already initialized. Otherwise it starts SDK init
 * with the first entry of pars. On success it sets isInitAdNetworkCompletedSuccessfully and
 * notifies listeners on the main thread; on failure it notifies them immediately and logs the
 * status. GDPR and CCPA settings are pushed right after init is started, whatever its outcome.
 */
package prinerel.sdk.networkadapter;

import prinerel.sdk.base.PrineRel;
import prinerel.sdk.base.PrineRelLog;
import prinerel.sdk.base.PrineRelPrivacyUtilities;
import prinerel.sdk.interfaces.PrineRelAdNetworkInitInterface;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener;

public class PrineRelFyberInitAdapter extends PrineRelAdNetworkInitInterface {
    public PrineRelFyberInitAdapter() {
        super(true, 1, 14, true, "fullscreen_banner", "fullscreen_video", "banner_banner");
    }

    @Override
    public String getVersion() {
        return InneractiveAdManager.getVersion();
    }

    @Override
    public void initialize(Activity activity, String[] pars) {
        setAsInitialized();
        // On this early return, no success or failure is sent to the init listeners from this
        // method.
        if (InneractiveAdManager.wasInitialized()) {
            return;
        }
        InneractiveAdManager.initialize(PrineRel.getInstance().getContext(), pars[0], new OnFyberMarketplaceInitializedListener() {
            @Override
            public void onFyberMarketplaceInitialized(OnFyberMarketplaceInitializedListener.FyberInitStatus status) {
                if (status == OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY) {
                    // The flag is set before the posted notification, so a listener that retries a
                    // load already sees it as true.
                    isInitAdNetworkCompletedSuccessfully = true;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            sendSuccessToInitListeners();
                        }
                    });
                } else {
                    // Failure is reported on the thread that delivered the SDK callback, whereas
                    // success is posted to the main thread.
                    sendFailToInitListeners();
                    PrineRelLog.e("Inneractive could not be initialized : " + status);
                }
            }
        });
        try {
            // Privacy settings are applied whether or not init succeeds. Any exception is printed
            // and swallowed so the rest of initialize is not aborted.
            InneractiveAdManager.setGdprConsent(PrineRelPrivacyUtilities.isPrivacyEnabledForGDPR("FYBER"));
            // The CCPA privacy flag selects one of two fixed US Privacy strings.
            InneractiveAdManager.setUSPrivacyString(PrineRelPrivacyUtilities.isPrivacyEnabledForCCPA("FYBER") ? "1YNN" : "1YYN");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public String getAdapterFullVersion() {
        // Fixed adapter version strings reported to PrineRel, independent of the SDK version
        // returned by getVersion.
        return "8.4.6.a49";
    }

    @Override
    public String getAdapterVersion() {
        return ".a49";
    }

    @Override
    public String getMinSdkVersion() {
        return "3.2.0";
    }
}
