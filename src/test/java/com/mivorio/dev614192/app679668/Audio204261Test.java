/*
 * Points the shared AudioScreenJobs tests at the Audio204261 screen and its activity title.
 */
package com.mivorio.dev614192.app679668;

public class Audio204261Test extends AudioScreenJobs<Audio204261> {

    @Override
    protected Class<Audio204261> screen() {
        return Audio204261.class;
    }

    @Override
    protected int title() {
        return R.string.Audio204261_activity_title;
    }
}
