/* Stand-in for QiYu Unicorn's image-loader interface (com.qiyukf.unicorn.api): not served by any registry; the type of Unicorn.init's loader. */
package com.qiyukf.unicorn.api;

import android.graphics.Bitmap;

/**
 * Loads a picture for the customer-service screens; null when it cannot.
 */
public interface UnicornImageLoader {
    Bitmap loadImageSync(String uri, int width, int height);
}
