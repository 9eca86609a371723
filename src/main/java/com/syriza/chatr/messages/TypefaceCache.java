/*
 * Loads each font from the assets "fonts" folder once and shares it for later calls.
 */
package com.syriza.chatr.messages;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceCache {
    private static final Hashtable<String, Typeface> typefaces = new Hashtable<String, Typeface>();

    public static Typeface getTypeface(Context context, String path) {
        // Locking the table makes the check and the insert one step, so each path is created only
        // once.
        synchronized (typefaces) {
            if (!typefaces.containsKey(path)) {
                Typeface typeface = Typeface.createFromAsset(context.getAssets(),
                        String.format("fonts/%s.ttf", path));
                typefaces.put(path, typeface);
            }

            return typefaces.get(path);
        }
    }

}
