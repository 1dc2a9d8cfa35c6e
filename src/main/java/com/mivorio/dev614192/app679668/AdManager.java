/*
 * Provides init, which has an empty body, so calling it any number of times has no effect.
 */
package com.mivorio.dev614192.app679668;

/**
 * Stand-in for the ad network's start-up: ads are an outside service that is not part of this
 * build, so init does nothing.
 */
public final class AdManager {

    private AdManager() {
    }

    static void init() {
    }
}
