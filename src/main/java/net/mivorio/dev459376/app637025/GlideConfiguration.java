package net.mivorio.dev459376.app637025;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Only the decode format on the builder is changed. ARGB_8888 takes four bytes per pixel.
 */
public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
        // Higher quality at cost of memory usage.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
