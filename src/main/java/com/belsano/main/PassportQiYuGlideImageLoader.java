package com.belsano.main;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.qiyukf.unicorn.api.UnicornImageLoader;

/**
 * Image loader handed to the QiYu customer service: loads a picture with Glide as a bitmap of
 * the asked size. Runs on a worker thread; returns null when the picture cannot be loaded.
 */
public class PassportQiYuGlideImageLoader implements UnicornImageLoader {
    private final Context context;

    public PassportQiYuGlideImageLoader(Context context) {
        this.context = context;
    }

    /**
     * Loads uri as a bitmap of width x height; a size of 0 or less keeps the original size.
     */
    @Override
    public Bitmap loadImageSync(String uri, int width, int height) {
        // Glide's SIZE_ORIGINAL stands for the source size; a width or height of 0 or less maps to
        // it.
        int w = width > 0 ? width : Target.SIZE_ORIGINAL;
        int h = height > 0 ? height : Target.SIZE_ORIGINAL;
        try {
            // get() blocks until the bitmap is ready, so this must not be called on the main
            // thread.
            return Glide.with(context).load(uri).asBitmap().into(w, h).get();
        } catch (Exception e) {
            // Any load failure or interruption yields null instead of throwing.
            return null;
        }
    }
}
