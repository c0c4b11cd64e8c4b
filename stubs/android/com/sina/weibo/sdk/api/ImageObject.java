/* Stand-in for Weibo SDK's ImageObject (com.sina.weibo.sdk.api): not served by any registry; holds what it is given. */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

/**
 * A picture to share.
 */
public class ImageObject {
    Bitmap image;

    public ImageObject() {
    }

    public void setImageObject(Bitmap bitmap) {
        this.image = bitmap;
    }

    @Override
    public String toString() {
        return "ImageObject{" + (image == null ? "none" : image.getWidth() + "x" + image.getHeight()) + "}";
    }
}
