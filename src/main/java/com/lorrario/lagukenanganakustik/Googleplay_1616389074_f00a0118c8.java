/*
 * Opens the store page named by a string resource and builds the link according to which store
 * MarketLauncher detects. It uses an Amazon app link with a web fallback, a Samsung link, or
 * otherwise a Google Play market link with a web fallback.
 */
package com.lorrario.lagukenanganakustik;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1616389074_f00a0118c8 {

    public void runIntent(Context context) {
        String val = context.getApplicationContext().getResources().getString(R.string.Googleplay_1616389074_f00a0118c8_sublink);
        if(MarketLauncher.isAmazon()) {
            String amazonID = MarketLauncher.getAmazonId(val);
            // An empty Amazon id shows a toast instead of opening a link.
            if(amazonID.length() > 0) {
                MarketLauncher.openLink(context, "amzn://apps/" + amazonID, "http://www.amazon.com/gp/mas/dl/" + amazonID);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLauncher.isSamsung()) {
            String link = MarketLauncher.getSamsungId(context, val);
            // A null or empty Samsung link opens nothing and shows no message.
            if (link != null && !link.equals("")) {
                MarketLauncher.openLink(context, link, link);
            }
        } else {
            String shortLink;
            shortLink = "market://" + val;
            String longLink = "http://play.google.com/store/";
            if (val.startsWith("details?") || val.startsWith("developer?")) {
                longLink += "apps/" + val;
            } else if (val.startsWith("dev?")) {
                longLink = "https://play.google.com/store/apps/" + val;
            } else {
                longLink += val;
            }
            MarketLauncher.openLink(context, shortLink, longLink);
        }
    }
}
