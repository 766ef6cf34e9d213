// Stand-in for the AppBid ads SDK, which no registry serves: there is never an ad, so load()
// reports onAdFailed() on the main thread.
package com.appbid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AppBid {
    private static AdListener listener;

    private AppBid() {
    }

    /** There is no ad network to join. */
    public static void initialize(Context context, String id) {
    }

    public static void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public static void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener l = listener;
                if (l != null) {
                    l.onAdFailed();
                }
            }
        });
    }
}
