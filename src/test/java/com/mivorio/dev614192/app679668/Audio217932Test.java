/*
 * Binds the podcast screen jobs to Audio217932, turns on the artist check in the track info test,
 * and expects the title tag alone as the dialog title.
 */
package com.mivorio.dev614192.app679668;

/** Audio217932's list is expandable: the podcast screen jobs; its track info shows the tags. */
public class Audio217932Test extends PodcastScreenJobs<Audio217932> {

    @Override
    protected Class<Audio217932> screen() {
        return Audio217932.class;
    }

    @Override
    protected int title() {
        return R.string.Audio217932_activity_title;
    }

    /** Its track info shows the file's tags (Audio217932.onPrepareDialog, the tags callback). */
    @Override
    protected boolean showsTags() {
        return true;
    }

    /** The title tag in place of the row's title, with no song line (same callback). */
    @Override
    protected String trackInfoTitle(String title, String titleTag) {
        // The row title argument is ignored, so the expected title is the tag alone, for example
        // "Sine".
        return titleTag;
    }
}
