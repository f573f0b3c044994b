/*
 * Checks that the launcher lists ten screen titles and that tapping a row starts that screen's
 * activity, traced through the last row, index 9.
 */
package com.cymelin.alghayte;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void listsTheScreensAndOpensTheOneTapped() {
        Activity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(launcher.getString(R.string.Audio624362_activity_title), list.getAdapter().getItem(9));

        // The tap only queues the start, and getNextStartedActivity reads the queued intent
        // without running the new activity.
        shadowOf(list).performItemClick(9);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.cymelin.alghayte.Audio624362", started.getComponent().getClassName());
    }
}
