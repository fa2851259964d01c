/*
 * Stand-in for the CarLink SDK entry of OPPO phones (com.coloros.ocs.carlink), which exists only
 * on those phones and is served by no registry. Written from this library's callers: init
 * completes at once and reports it to the callback.
 */
package com.coloros.ocs.carlink;

import android.content.Context;

public class CarLink {

    private static boolean initComplete;

    public static void init(Context context, int type, ICallback callback) {
        initComplete = true;
        callback.onSdkInitComplete();
    }

    public static boolean isInitComplete() {
        return initComplete;
    }
}
