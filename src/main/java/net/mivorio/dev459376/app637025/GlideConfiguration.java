/*
 * Makes Glide decode images as ARGB_8888 and adds no components of its own.
 */
package net.mivorio.dev459376.app637025;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
        // Higher quality at cost of memory usage.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

	/**
	 * Nothing is registered, so Glide's own setup stands.
	 */
	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
