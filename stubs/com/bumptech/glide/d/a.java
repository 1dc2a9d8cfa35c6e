// Stand-in for Glide's module interface under its obfuscated name (that form is not served on Maven Central).
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
