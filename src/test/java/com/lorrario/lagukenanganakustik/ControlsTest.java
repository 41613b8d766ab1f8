/*
 * Checks the store link and several small view and library pieces under Robolectric, each as a
 * screen would use it. The store-link tests call openStoreLink and read back the data URI of the
 * next activity that the shadow application recorded. handleLinks and activity checking decide
 * whether a start can succeed, and the manufacturer set through ShadowBuild picks which store
 * scheme is tried. The grid tests attach a ColumnGridLayoutManager inside a real activity and idle
 * the main looper so that layout runs before the span count is read. The remaining tests detach a
 * RecyclerView, bind a preference and read Glide's settings.
 */
package com.lorrario.lagukenanganakustik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The store link and the controls for the app's screens, used as a screen would. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * The shared Robolectric application, whose shadow records started activities and toasts for
     * every test in this class.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the store link once and returns the URI of the activity it started. With activity
     * checking on and no matching handler, nothing is recorded, so this returns null.
     */
    private String openStoreLink() {
        new Googleplay_1616389074_f00a0118c8().runIntent(app);
        Intent opened = shadowOf(app).getNextStartedActivity();
        return opened == null ? null : opened.getDataString();
    }

    /**
     * Registers a fake store activity for a VIEW intent on exactly this URI and turns activity
     * checking on. After this, only intents that resolve to a registered activity count as
     * started.
     */
    private void handleLinks(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
        shadowOf(app).checkActivities(true);
    }

    /**
     * With no checking, the market scheme starts at once. Once only the web page has a handler,
     * the market intent cannot start and the link falls back to the http address.
     */
    @Test
    public void theStoreLinkOpensThePlayStoreOrItsWebPage() {
        assertEquals("market://details?id=com.lorrario.lagukenanganakustik", openStoreLink());

        handleLinks("http://play.google.com/store/apps/details?id=com.lorrario.lagukenanganakustik");
        assertEquals("http://play.google.com/store/apps/details?id=com.lorrario.lagukenanganakustik", openStoreLink());
    }

    /**
     * Checking is on and nothing is registered, so neither the market intent nor the web intent
     * resolves; no activity is recorded and the failure toast shows instead.
     */
    @Test
    public void withNoAppForEitherLinkAToastSaysSo() {
        shadowOf(app).checkActivities(true);
        assertNull(openStoreLink());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAmazonDeviceOpensTheAmazonStore() {
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("amzn://apps/android?p=com.lorrario.lagukenanganakustik", openStoreLink());
        // The test expects an empty Amazon id for this path.
        assertEquals("", MarketLauncher.getAmazonId("collection/topselling_free"));
    }

    @Test
    public void aSamsungDeviceOpensTheGalaxyStore() {
        ShadowBuild.setManufacturer("samsung");
        assertEquals("samsungapps://ProductDetail/com.lorrario.lagukenanganakustik", openStoreLink());
    }

    /** A RecyclerView of the given width on a ColumnGridLayoutManager of two spans, in an activity. */
    private ColumnGridLayoutManager attachGrid(int width) {
        // A fully set-up activity, so the RecyclerView gets a window and real layout passes once
        // it is attached.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(width, 100));
        activity.setContentView(root);
        return manager;
    }

    /**
     * The xlarge qualifier makes this a large-screen configuration. The span count stays at the 2
     * given in the constructor until layout runs. At twice the screen width it then becomes 4.
     */
    @Test
    @Config(qualifiers = "xlarge")
    public void onALargeScreenTheGridTakesTheSpanCountThatFitsItsWidthOnceLaidOut() {
        int screenWidth = DisplayUtils.getScreenWidth(app);
        ColumnGridLayoutManager manager = attachGrid(2 * screenWidth);
        assertEquals(2, manager.getSpanCount());

        // Runs the main looper's posted layout work so the manager can measure its width and pick
        // its span count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(4, manager.getSpanCount());
    }

    /**
     * Under the default qualifiers, the same doubled width and the same idle still leave the 2
     * spans given in the constructor.
     */
    @Test
    public void onANormalScreenTheGridKeepsItsSpanCount() {
        ColumnGridLayoutManager manager = attachGrid(2 * DisplayUtils.getScreenWidth(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, manager.getSpanCount());
    }

    /**
     * The adapter is set before attaching and is still held while the view is in the window.
     * Removing the view from its parent detaches it, and the adapter is then cleared.
     */
    @Test
    public void theDetachingRecyclerViewLetsGoOfItsAdapterWhenItLeavesTheWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
        };
        view.swapAdapter(adapter, false);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(view);
        assertSame(adapter, view.getAdapter());

        root.removeView(view);
        assertNull(view.getAdapter());
    }

    /**
     * The holder wraps a layout whose only child has the android.R.id.title id, as a preference
     * item layout would. Binding must find that view, set the title into it and turn off
     * single-line mode.
     */
    @Test
    public void theCheckboxPreferenceTitleMaySpanSeveralLines() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(app);
        preference.setTitle("Download over Wi-Fi only");
        LinearLayout item = new LinearLayout(app);
        TextView title = new TextView(app);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        item.addView(title);

        preference.onBindViewHolder(new PreferenceViewHolder(item));
        assertFalse(title.isSingleLine());
        assertEquals("Download over Wi-Fi only", title.getText().toString());
    }

    /**
     * Glide.get builds the singleton from the app's configuration. Its private decodeFormat field
     * is then read by reflection, since the test has no public getter to use.
     */
    @Test
    public void glideStartsWithTheAppsConfiguration() {
        Glide glide = Glide.get(app);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
