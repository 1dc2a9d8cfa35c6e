/*
 * Starts the launcher activity and checks three things. The application object is the app's own
 * class, the list shows the five screen titles in order, and tapping an entry starts the activity
 * named after it.
 */
package com.mivorio.dev614192.app679668;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void startsAndOpensTheTappedScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        // The order of these titles must match the adapter's order, since each is compared by
        // position.
        String[] titles = {"Audio 204261", "Audio 217920", "Audio 217922", "Audio 217924", "Audio 217932"};
        assertEquals(titles.length, list.getCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], list.getItemAtPosition(i));

        // Position 2 is "Audio 217922", so the started class is that title without the space, in
        // the app's package.
        list.performItemClick(null, 2, 2);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(launcher.getPackageName() + ".Audio217922", started.getComponent().getClassName());
    }
}
