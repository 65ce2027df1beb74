/*
 * Caches Typeface objects by font id in a static SparseArray, creating each on its first request
 * through FactoryTypeface.createTypeface. The lock on the cache lets concurrent callers share one
 * instance per id.
 */
package com.dorbero.transcriber.models;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

public class ManagerTypeface {

    private static final SparseArray<Typeface> typefacesCache = new SparseArray<Typeface>();

    /**
     * The context is used only when the id is not yet cached.
     */
    public static Typeface getTypeface(Context context, int fontId) {
        synchronized (typefacesCache) {
            if(typefacesCache.indexOfKey(fontId) < 0){
                typefacesCache.put(fontId, FactoryTypeface.createTypeface(context, fontId));
            }

            return typefacesCache.get(fontId);
        }
    }
}
