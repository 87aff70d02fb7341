// Stand-in for the PrineRel ad SDK's entry point: no ad service; init always completes (posted on the main looper).
package prinerel.sdk.base;

import android.os.Handler;
import android.os.Looper;

import prinerel.sdk.listener.PrineRelInitListener;

public class PrineRel {

    private static final PrineRel istanza = new PrineRel();

    public static PrineRel getInstance() { return istanza; }

    public void init(PrineRelConfiguration configuration, PrineRelInitListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitCompleted);
    }

    public void startTestSuite() {}

    public void setCanRequestAds(boolean puo) {}
}
