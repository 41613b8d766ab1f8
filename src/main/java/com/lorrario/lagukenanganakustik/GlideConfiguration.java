package com.lorrario.lagukenanganakustik;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(GlideBuilder builder) {
        // Bitmaps are decoded in full ARGB_8888 instead of the lower-quality default format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
