package com.belsano.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.provider.MediaStore;

/**
 * Draws text on a picture and saves pictures to the gallery.
 */
public class NBImageUtil {

    /**
     * Draws text on a copy of the bitmap; size, left and bottom are in dp, left from the left
     * edge and bottom from the bottom edge to the text's baseline.
     */
    public static Bitmap drawTextToLeftBottom(Context context, Bitmap bitmap, String text, int size, int color,
                                              int paddingLeft, int paddingBottom) {
        // At density 3, size 14 becomes 42 px text and paddingLeft 10 becomes 30 px.
        float scale = context.getResources().getDisplayMetrics().density;
        // Drawing goes on a mutable ARGB_8888 copy, so the caller's bitmap is never changed, even
        // when it is immutable.
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(size * scale);
        new Canvas(copy).drawText(text, paddingLeft * scale, copy.getHeight() - paddingBottom * scale, paint);
        return copy;
    }

    /**
     * @return true when the picture was added to the gallery.
     */
    public static boolean saveImageToGallery(Context context, Bitmap bitmap) {
        try {
            // insertImage gives null when the insert fails and may throw. Both count as false.
            String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                    "account_" + System.currentTimeMillis(), "");
            return url != null;
        } catch (Exception e) {
            return false;
        }
    }
}
