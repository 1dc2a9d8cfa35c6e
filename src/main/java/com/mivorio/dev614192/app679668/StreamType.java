/*
 * One constant, STREAM, which PodcastPreferences also returns for any unknown stored name.
 */
package com.mivorio.dev614192.app679668;

/** The player type the screens send as extra.PLAYER_TYPE (ordinal 0); the only one. */
public enum StreamType {
    STREAM
}
