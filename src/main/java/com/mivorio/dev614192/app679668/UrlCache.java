/*
 * The single instance is built when Holder is first initialised, and the private constructor
 * prevents any other instance.
 */
package com.mivorio.dev614192.app679668;

/**
 * Application-wide URL cache singleton, created when the application starts.
 */
public final class UrlCache {

    private UrlCache() {
    }

    public static final class Holder {
        public static final UrlCache INSTANCE = new UrlCache();
    }
}
