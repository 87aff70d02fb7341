// Stand-in for the PrineRel ad SDK's banner/native view listener.
package prinerel.sdk.listener;

import android.view.View;

public interface PrineRelViewListener {
    void onReady(String network, int ecpm, View view);

    void onFail(int errorCode);

    void onClick(String network);
}
