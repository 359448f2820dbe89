/*
 * Reads a colour resource by id through the older Resources.getColor call, which takes no theme.
 */
package com.fenrilix.clouddrive.utils;

import android.content.Context;

public class ResourceUtils {

    private ResourceUtils() {
    }

    @SuppressWarnings("deprecation")
    public static int getColorById(Context context, int colorId) {
        return context.getResources().getColor(colorId);
    }
}
