/*
 * Sets Glide to prefer full-colour ARGB_8888 bitmaps when decoding images, and registers no custom
 * components.
 */
package com.mivorio.dev614192.app679668;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// This is a preference only, so Glide may still decode some images in another format.
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
}
