package com.syriza.chatr.util;

import android.graphics.drawable.GradientDrawable;

/**
 * Builds the plain shape backgrounds of the dialogs.
 */
public class ShapeFactory {
    private static final ShapeFactory instance = new ShapeFactory();

    public static ShapeFactory getInstance() {
        return instance;
    }

    /** shape is a GradientDrawable shape (0 a rectangle); a stroke is drawn when its width is above 0. */
    public GradientDrawable createDrawable(int color, int shape, int cornerRadius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadius);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }
}
