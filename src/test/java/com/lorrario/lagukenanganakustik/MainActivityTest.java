/*
 * Starts MainActivity as the launcher would and clicks each of its three entries in turn, reading
 * each start back from the activity's shadow.
 */
package com.lorrario.lagukenanganakustik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app's launcher activity, as Android would, and opens each of its entries. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each click should record exactly one started activity. getNextStartedActivity consumes that
     * start, so each assert reads the start caused by the click just before it.
     */
    @Test
    public void theLauncherOpensBothPlayersAndTheStoreLink() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.open_first_player).performClick();
        assertEquals(Audioplayer_1616140458_19eaad3101.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.open_second_player).performClick();
        assertEquals(Audioplayer_1616383963_eb13c47535.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.open_store).performClick();
        assertEquals("market://details?id=com.lorrario.lagukenanganakustik",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
