/*
 * Stand-in under an obfuscated name: hands on to Universal Image Loader's FadeInBitmapDisplayer.
 */
package com.c.a.b.c;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class b extends FadeInBitmapDisplayer {
    public b(int durationMillis) {
        super(durationMillis);
    }
}
