/*
 * Stand-in under an obfuscated name: hands on to Universal Image Loader's WeakMemoryCache.
 */
package com.c.a.a.b.a;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;

public class c extends WeakMemoryCache {
}
