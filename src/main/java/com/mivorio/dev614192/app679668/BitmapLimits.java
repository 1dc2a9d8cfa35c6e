/*
 * The fields are static, mutable and unsynchronized, so every reader in the process shares one
 * value; the private constructor prevents instances.
 */
package com.mivorio.dev614192.app679668;

/**
 * Largest bitmap a hardware canvas can draw, as measured by MaxTextureSizeLinearLayout; 0 until
 * measured.
 */
public final class BitmapLimits {

    public static int maxWidth;
    public static int maxHeight;

    private BitmapLimits() {
    }
}
