/*
 * Stand-in under an obfuscated name: hands on to Universal Image Loader's ImageLoaderConfiguration.
 */
package com.c.a.b;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class e_2 {
    final ImageLoaderConfiguration configuration;

    e_2(ImageLoaderConfiguration configuration) {
        this.configuration = configuration;
    }

    /** ImageLoaderConfiguration.Builder */
    public static class a {
        private final ImageLoaderConfiguration.Builder builder;

        public a(Context context) {
            builder = new ImageLoaderConfiguration.Builder(context);
        }

        /** memoryCache */
        public a a(com.c.a.a.b.a.c memoryCache) {
            builder.memoryCache(memoryCache);
            return this;
        }

        /** defaultDisplayImageOptions */
        public a a(c_2 options) {
            builder.defaultDisplayImageOptions(options.options);
            return this;
        }

        /** build */
        public e_2 a() {
            return new e_2(builder.build());
        }
    }
}
