// Stand-in for Fabric's SDK start-up, which no registry serves: it only logs.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    /**
     * Only logs the kit count; Fabric's real with initializes each kit and returns the Fabric
     * instance.
     */
    public static void with(Context context, Object... kits) {
        Log.d("Fabric", "started with " + kits.length + " kit(s)");
    }
}
