/*
 * Boots Host under Robolectric on a 411x891 dp screen and brings up MainActivity. If a screen name
 * is given, it opens that screen by clicking its row in the launcher list. It then prints the
 * current activity's title followed by the texts Host reports as visible.
 */
package com.cymelin.alghayte;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The start runner (not a test): launches the launcher under Robolectric, opens the screen named
 * by -Dscreen=AudioNNNN if given, and prints what the screen shows.
 * mvn -q test -Dtest=StartApp [-Dscreen=Audio624350]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.boot();
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        Host.idle();
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            // The row clicked is the name's index in MainActivity.SCREENS, so the list rows must
            // follow that array's order.
            int row = Arrays.asList(MainActivity.SCREENS).indexOf(screen);
            ListView list = (ListView) activity.findViewById(android.R.id.list);
            shadowOf(list).performItemClick(row);
            // Robolectric records a started activity's intent instead of launching it, so Host
            // brings the next activity up and then runs the services it started.
            activity = Host.startNextActivity(activity);
            Host.runStartedServices();
        }
        System.out.println("== " + activity.getTitle());
        for (String text : Host.visibleTexts(activity)) {
            System.out.println(text);
        }
    }
}
