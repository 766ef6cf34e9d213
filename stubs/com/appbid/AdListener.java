// Stand-in for the AppBid ads SDK, which no registry serves: callbacks for an ad's life.
package com.appbid;

public interface AdListener {
    void onAdLoaded();

    void onAdFailed();

    void onAdOpened();

    void onAdClicked();

    void onAdClosed();
}
