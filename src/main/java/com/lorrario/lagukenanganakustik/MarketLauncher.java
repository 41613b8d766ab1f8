package com.lorrario.lagukenanganakustik;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens store links in the store app of the device's maker, with a web link to fall back on.
 */
public class MarketLauncher {

    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The Amazon store path for a details?id= or developer?id= link, "" when there is none. */
    public static String getAmazonId(String sublink) {
        // details?id=pkg gives android?p=pkg; developer?id=name gives android?s=name.
        if (sublink.startsWith("details?id=")) return "android?p=" + idOf(sublink);
        if (sublink.startsWith("developer?id=")) return "android?s=" + idOf(sublink);
        return "";
    }

    /** The Galaxy Store link for a details?id= link, "" when there is none. */
    public static String getSamsungId(Context context, String sublink) {
        if (sublink.startsWith("details?id=")) return "samsungapps://ProductDetail/" + idOf(sublink);
        return "";
    }

    /** Opens the link, else the fallback; when no app takes either, says so in a toast. */
    public static void openLink(Context context, String link, String fallback) {
        // The fallback is tried only when no activity handles the link.
        for (String uri : new String[] { link, fallback }) {
            try {
                // NEW_TASK allows starting from a context that is not an activity.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (ActivityNotFoundException e) {
                // try the next link
            }
        }
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    }

    /** The value of the id parameter, such as the package in details?id=com.example&hl=en. */
    private static String idOf(String sublink) {
        // Callers pass only sublinks that start with details?id= or developer?id=, so "id=" is
        // always found; +3 skips past it.
        String id = sublink.substring(sublink.indexOf("id=") + 3);
        int end = id.indexOf('&');
        return end >= 0 ? id.substring(0, end) : id;
    }
}
