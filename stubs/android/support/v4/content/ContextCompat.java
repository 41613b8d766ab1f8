/*
 * Stand-in for the support library's ContextCompat, which no reachable registry serves in a form
 * that has startForegroundService. Only the member that the app calls.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {

    /** Starts the service in the foreground where the SDK has that, else as a plain service. */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
