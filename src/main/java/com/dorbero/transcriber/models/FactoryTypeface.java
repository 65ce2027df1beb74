package com.dorbero.transcriber.models;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Builds a typeface from the assets. fontId is a string resource holding the font's asset path.
 */
public class FactoryTypeface {

    public static Typeface createTypeface(Context context, int fontId) {
        return Typeface.createFromAsset(context.getAssets(), context.getString(fontId));
    }
}
