// Stand-in for the Fabric SDK, which no registry serves: keeps the context and kits, sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {
    private static Fabric singleton;

    private final Context context;
    private final List<Kit> kits;

    private Fabric(Context context, Kit[] kits) {
        this.context = context;
        this.kits = new ArrayList<Kit>(kits == null ? Collections.<Kit>emptyList() : Arrays.asList(kits));
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        singleton = new Fabric(context, kits);
        return singleton;
    }

    public static synchronized boolean isInitialized() {
        return singleton != null;
    }

    public Context getContext() {
        return context;
    }

    public List<Kit> getKits() {
        return Collections.unmodifiableList(kits);
    }
}
