// Stand-in for the PrineRel ad SDK's configuration: no ad service; it only carries the values the app sets.
package prinerel.sdk.base;

import android.app.Activity;

public class PrineRelConfiguration {

    private PrineRelConfiguration() {}

    public static class Builder {
        public Builder(Activity activity, String appId) {}

        public Builder showUIWarningsForDebuggableBuild(boolean mostra) { return this; }

        public Builder canRequestAds(boolean puo) { return this; }

        public PrineRelConfiguration build() { return new PrineRelConfiguration(); }
    }
}
