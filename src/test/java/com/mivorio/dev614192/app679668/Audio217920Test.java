package com.mivorio.dev614192.app679668;

public class Audio217920Test extends AudioScreenJobs<Audio217920> {

    @Override
    protected Class<Audio217920> screen() {
        return Audio217920.class;
    }

    @Override
    protected int title() {
        return R.string.Audio217920_activity_title;
    }
}
