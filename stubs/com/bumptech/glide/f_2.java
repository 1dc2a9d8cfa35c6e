// Stand-in for Glide's builder under its obfuscated name (that form is not served on Maven Central): the decode
// format it holds, null for the default.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public final class f_2 {
    public DecodeFormat g;
}
