/*
 * Singleton with no state; the JVM creates the one instance when Holder is first initialised,
 * which happens on first access to Holder.INSTANCE.
 */
package com.mivorio.dev614192.app679668;

/**
 * Application-wide configuration singleton, created when the application starts.
 */
public final class ConfigStore {

    private ConfigStore() {
    }

    public static final class Holder {
        public static final ConfigStore INSTANCE = new ConfigStore();
    }
}
