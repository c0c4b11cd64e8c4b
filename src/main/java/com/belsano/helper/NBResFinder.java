package com.belsano.helper;

import android.content.Context;

/**
 * Finds the SDK's resources by name in the context's package, so they resolve in whichever app
 * the SDK is merged into.
 */
public class NBResFinder {

    public static int getId(Context ctx, String type, String name) {
        // Gives 0 when the package has no resource of that type and name.
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }
}
