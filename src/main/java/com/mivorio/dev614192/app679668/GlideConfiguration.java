package com.mivorio.dev614192.app679668;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a {
	@Override
	public final void a(f_2 builder) {
		// Stores PREFER_ARGB_8888 in the builder; ARGB_8888 uses four bytes per pixel.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
