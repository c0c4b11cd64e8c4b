/* Stand-in for the support library's ContextCompat (android.support.v4.content): the served support-v4 r7 has no such class; only getColor/getDrawable. */
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Colour and drawable look-ups by resource id.
 */
public class ContextCompat {

    /**
     * Calls Context.getColor, which needs API 23; the support library falls back to Resources
     * below that.
     */
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
