/*
 * Binds the podcast screen jobs to Audio217924 and adds one check on reopening. After tap(1) the
 * screen is closed and opened again, and it must show Tone 2 activated, its title and the pause
 * button. Pressing prev must then move the service to Tone 1.
 */
package com.mivorio.dev614192.app679668;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Audio217924's list is expandable: the podcast screen jobs, and its own rule on reopening. */
public class Audio217924Test extends PodcastScreenJobs<Audio217924> {

    @Override
    protected Class<Audio217924> screen() {
        return Audio217924.class;
    }

    @Override
    protected int title() {
        return R.string.Audio217924_activity_title;
    }

    @Test
    public void reopenedWhilePlayingTheSavedCopyTakesTheServicesTrackAndState() {
        // tap(1) starts the second track, and reopen destroys the screen and opens it anew without
        // stopping playback.
        tap(1);
        reopen();
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        assertEquals("Tone 2", text(R.id.track_title));
        assertShowing(R.id.pause);
        click(R.id.prev);
        assertEquals("Tone 1", host.audio.getCurrentItem().title);
        assertTrue(row(0).isActivated());
    }
}
