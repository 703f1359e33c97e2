/*
 * Stand-in under an obfuscated name: hands on to Universal Image Loader's FailReason.
 */
package com.c.a.b.a;

import com.nostra13.universalimageloader.core.assist.FailReason;

public class b extends FailReason {
    public b(FailReason reason) {
        super(reason.getType(), reason.getCause());
    }
}
