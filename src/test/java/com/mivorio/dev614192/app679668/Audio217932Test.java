package com.mivorio.dev614192.app679668;

public class Audio217932Test extends AudioScreenJobs<Audio217932> {

    @Override
    protected Class<Audio217932> screen() {
        return Audio217932.class;
    }

    @Override
    protected int title() {
        return R.string.Audio217932_activity_title;
    }
}
