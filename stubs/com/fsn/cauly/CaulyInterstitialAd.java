// Stand-in for the Cauly ad SDK: no ad service is reached, so every request answers through the
// listener that no ad was received, and none is shown.
package com.fsn.cauly;

import android.app.Activity;

public class CaulyInterstitialAd {
    private CaulyAdInfo adInfo;
    private CaulyInterstitialAdListener listener;

    public void setAdInfo(CaulyAdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public void setInterstialAdListener(CaulyInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void requestInterstitialAd(Activity activity) {
        if (listener != null) {
            listener.onFailedToReceiveInterstitialAd(this, -100, "No ad for " + adInfo.appCode);
        }
    }

    public void show() {
    }
}
