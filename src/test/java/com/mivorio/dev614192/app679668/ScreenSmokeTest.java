package com.mivorio.dev614192.app679668;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenSmokeTest {
    @Test
    public void listAndPlay() {
        AppHost host = new AppHost();
        Audio204261 screen = host.open(Audio204261.class).get();
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        android.widget.ListView lv = (android.widget.ListView) list.getChildAt(0);
        System.out.println("children " + lv.getChildCount());
        lv.getChildAt(0).performClick();
        host.run();
        System.out.println("state " + host.audio.getState() + " title " + ((TextView) screen.findViewById(R.id.track_title)).getText()
            + " total " + ((TextView) screen.findViewById(R.id.time_total)).getText());
    }
}
