// Stand-in for the PrineRel ad SDK's native-layout binder: keeps the layout id; the view ids are accepted and unused.
package prinerel.sdk;

/**
 * Only the layout id reaches the built binder, which PrineRelView inflates as its placeholder ad
 * view.
 */
public class PrineRelViewBinder {

    final int layoutId;

    private PrineRelViewBinder(int layoutId) { this.layoutId = layoutId; }

    public static class Builder {
        private final int layoutId;

        public Builder(int layoutId) { this.layoutId = layoutId; }

        public Builder iconImageId(int id) { return this; }

        public Builder titleId(int id) { return this; }

        public Builder callToActionId(int id) { return this; }

        public Builder textId(int id) { return this; }

        public Builder attributionId(int id) { return this; }

        public Builder mainImageId(int id) { return this; }

        public Builder backImageId(int id) { return this; }

        public Builder privacyIconId(int id) { return this; }

        public Builder isRoundedMode(boolean arrotondato) { return this; }

        public PrineRelViewBinder build() { return new PrineRelViewBinder(layoutId); }
    }
}
