// Stand-in for the PrineRel ad SDK's full-screen callback; only its nested impression-data type is used.
package prinerel.sdk.listener;

public interface PrineRelFullScreenCallBack {

    class PrineRelImpressionData {}
}
