// Stand-in for the PrineRel ad SDK's banner callback: a view listener with refresh and revenue events (never raised here).
package prinerel.sdk.listener;

import android.view.View;

public interface PrineRelBannerCallBack extends PrineRelViewListener {
    void onAdRefreshed(String network, int ecpm, View view);

    void onAdRevenuePaid(PrineRelFullScreenCallBack.PrineRelImpressionData impressionData);
}
