package com.bradatra.leltekultrasound;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module. Glide's annotation processor builds the GlideApp, GlideRequest and
 * GlideOptions API from it, which the screens load their thumbnails through.
 */
@GlideModule
public final class LelGlideModule extends AppGlideModule {
}
