package com.lorrario.lagukenanganakustik;

import android.content.Context;
import android.content.res.Configuration;

public class DisplayUtils {

    /** Whether the screen is of the large or extra-large size. */
    public static boolean isLargeScreen(Context context) {
        // LARGE and XLARGE are the two highest size values, so >= takes both; undefined, small and
        // normal fall below.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
