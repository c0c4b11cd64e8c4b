/* Stand-in for the Weibo SDK's media-object base (com.sina.weibo.sdk.api): not served by any registry; the type of WeiboMultiMessage.mediaObject. */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

/**
 * A shared card: id, title, description, link and cover picture.
 */
public class BaseMediaObject {
    public String identify;
    public String title;
    public String description;
    public String actionUrl;
    Bitmap thumbImage;

    public BaseMediaObject() {
    }

    public void setThumbImage(Bitmap bitmap) {
        this.thumbImage = bitmap;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{identify=" + identify + ", title=" + title
                + ", description=" + description + ", actionUrl=" + actionUrl
                + ", thumb=" + (thumbImage == null ? "none" : thumbImage.getWidth() + "x" + thumbImage.getHeight()) + "}";
    }
}
