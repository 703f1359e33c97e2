/*
 * Stand-in under an obfuscated name: hands on to Universal Image Loader's ImageLoadingListener,
 * with the listener's four calls under their obfuscated names.
 */
package com.c.a.b.f;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public abstract class a implements ImageLoadingListener {
    /** onLoadingStarted */
    public abstract void a(String imageUri, View view);

    /** onLoadingFailed */
    public abstract void a(String imageUri, View view, com.c.a.b.a.b failReason);

    /** onLoadingComplete */
    public abstract void a(String imageUri, View view, Bitmap loadedImage);

    /** onLoadingCancelled */
    public abstract void b(String imageUri, View view);

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        a(imageUri, view);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        a(imageUri, view, new com.c.a.b.a.b(failReason));
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        a(imageUri, view, loadedImage);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        b(imageUri, view);
    }
}
