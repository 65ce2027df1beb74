/*
 * Resolves a theme attribute to a pixel dimension, falling back to 0 when unset, and recycles the
 * TypedArray in finally even if reading throws.
 */
package com.dorbero.transcriber.utils;

import android.content.Context;
import android.content.res.TypedArray;

public class UtilsMiscellaneous {

    public static int getThemeAttributeDimensionSize(Context context, int attr) {
        TypedArray arr = null;
        try {
            arr = context.getTheme().obtainStyledAttributes(new int[] { attr });
            return arr.getDimensionPixelSize(0, 0);
        } finally {
            if (arr != null) {
                arr.recycle();
            }
        }
    }
}
