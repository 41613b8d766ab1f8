/*
 * Answers whether the device has a connected active network, using the application context that
 * setContext stores. isOnline must not run before setContext, since the static context is still
 * null then.
 */
package com.lorrario.lagukenanganakustik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtils {

    /** The application context, handed over by App at start. */
    private static Context context;

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    @SuppressWarnings("deprecation")
    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the manager gives null, which counts as offline.
        return info != null && info.isConnected();
    }
}
