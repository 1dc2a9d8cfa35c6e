// Stand-in for Glide's DecodeFormat (the obfuscated build this app links is not served on Maven Central).
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
