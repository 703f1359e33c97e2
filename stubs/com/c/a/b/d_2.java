/*
 * Stand-in under an obfuscated name: hands on to Universal Image Loader's ImageLoader.
 */
package com.c.a.b;

import com.nostra13.universalimageloader.core.ImageLoader;

public class d_2 {
    private static final d_2 instance = new d_2();
    private final ImageLoader loader = ImageLoader.getInstance();

    /** getInstance */
    public static d_2 a() {
        return instance;
    }

    /** init */
    public void a(e_2 configuration) {
        loader.init(configuration.configuration);
    }

    /** loadImage */
    public void a(String uri, com.c.a.b.f.a listener) {
        loader.loadImage(uri, listener);
    }

    /** clearDiskCache */
    public void b() {
        loader.clearDiskCache();
    }

    /** clearMemoryCache */
    public void c() {
        loader.clearMemoryCache();
    }
}
