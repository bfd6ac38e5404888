package com.draranor.tarfeeh.Utils;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Lets Glide's annotation processor generate GlideApp in this package; it loads like Glide.with.
 */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
}
