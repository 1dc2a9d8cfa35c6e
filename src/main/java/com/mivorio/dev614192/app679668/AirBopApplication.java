package com.mivorio.dev614192.app679668;

import android.app.Application;

/**
 * Stand-in for the push-messaging application base: push messaging is an outside service that is
 * not part of this build, so this base registers nothing.
 */
public class AirBopApplication extends Application {
}
