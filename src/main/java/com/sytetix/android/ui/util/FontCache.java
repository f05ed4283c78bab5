package com.sytetix.android.ui.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces loaded from the app's assets, each loaded once and kept for the life of the process.
 */
public class FontCache {
    private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

    /**
     * @param assetPath the font's path under assets, e.g. "fonts/Roboto-Regular.ttf"
     * @throws RuntimeException when the asset is missing or is not a font
     */
    public static synchronized Typeface getTypeface(Context context, String assetPath) {
        Typeface typeface = cache.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), assetPath);
            cache.put(assetPath, typeface);
        }
        return typeface;
    }
}
