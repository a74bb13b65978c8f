/*
 * Turns theme attributes into concrete colors and mixes colors by alpha. Attribute lookups go
 * through b_2, and each resolved TypedValue is read the same way: a nonzero resourceId is passed
 * to G.b_2, otherwise the raw data field is the color. The OrDefault variants return the caller's
 * fallback when the lookup gives null. The blend methods scale an overlay's alpha and hand both
 * colors to I.a_2.
 */
package app.theme;

import L3.b_2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

/**
 * Resolves color theme attributes and blends colors.
 */
public abstract class ColorAttributes {

    /**
     * Scales the existing alpha instead of replacing it: with a color alpha of 128, alpha 0xff
     * keeps 128, and alpha 128 gives 128*128/255 = 64 after integer division.
     */
    public static int withAlpha(int color, int alpha) {
        final int currentAlpha = Color.alpha(color) * alpha / 0xff;
        return I.a_2.k(color, currentAlpha);
    }

    public static int resolveColorOrDefault(Context context, int attribute, int defaultValue) {
        TypedValue resolvedValue = b_2.a(context, attribute);
        // When b_2.a returns null, defaultValue is returned without reading any resource.
        return resolvedValue != null ? resolveColorValue(context, resolvedValue) : defaultValue;
    }

    public static int resolveColorForStyle(Context context, int themeAttributeId, String fallbackAppliedStyle) {
        return resolveColorValue(context, b_2.e(context, themeAttributeId, fallbackAppliedStyle));
    }

    public static int resolveViewColor(View view, int attribute) {
        return resolveColorValue(view.getContext(), b_2.f(view, attribute));
    }

    public static int resolveViewColorOrDefault(View view, int attribute, int defaultValue) {
        return resolveColorOrDefault(view.getContext(), attribute, defaultValue);
    }

    public static ColorStateList resolveColorStateListOrDefault(
            Context context,
            int attribute,
            ColorStateList defaultValue) {
        TypedValue resolvedValue = b_2.a(context, attribute);
        // Both a null lookup and a null ColorStateList fall back to defaultValue.
        ColorStateList resolvedColor = resolvedValue != null ? resolveColorStateListValue(context, resolvedValue) : null;
        return resolvedColor != null ? resolvedColor : defaultValue;
    }

    public static ColorStateList resolveColorStateList(Context context, int attribute) {
        TypedValue resolvedValue = b_2.a(context, attribute);
        if (resolvedValue == null) {
            return null;
        }

        if (resolvedValue.resourceId != 0) {
            return G.b_2.getColorStateList(context, resolvedValue.resourceId);
        }

        // Unlike resolveColorStateListValue, a zero data value gives null here instead of a
        // single-color list, so a literal 0 color counts as absent.
        if (resolvedValue.data != 0) {
            return ColorStateList.valueOf(resolvedValue.data);
        }

        return null;
    }

    public static boolean isLightColor(int color) {
        // Color.TRANSPARENT (0) is reported as not light before I.a_2.d is called; any other color
        // is light only when I.a_2.d gives more than 0.5.
        return color != Color.TRANSPARENT && I.a_2.d(color) > 0.5;
    }

    public static int overlayColor(int overlay, int base) {
        // The order flips: I.a_2.g receives base first, then overlay.
        return I.a_2.g(base, overlay);
    }

    public static int blendColors(int baseColor, int overlayColor, float overlayStrength) {
        // The overlay's own alpha is scaled, not replaced: alpha 200 at strength 0.5 becomes
        // Math.round(100.0) = 100.
        int alphaApplied = Math.round(Color.alpha(overlayColor) * overlayStrength);
        // Because overlayColor swaps its arguments, I.a_2.g receives the faded overlay first and
        // baseColor second.
        return overlayColor(baseColor, I.a_2.k(overlayColor, alphaApplied));
    }

    public static int blendViewColors(View view, int baseAttribute, int overlayAttribute, float overlayStrength) {
        return blendColors(
                resolveViewColor(view, baseAttribute),
                resolveViewColor(view, overlayAttribute),
                overlayStrength
        );
    }

    public static int resolveColorValue(Context context, TypedValue resolvedValue) {
        // A nonzero resourceId means the attribute points to a resource, loaded through
        // G.b_2.getColor; otherwise data holds the color literal.
        return resolvedValue.resourceId != 0 ? G.b_2.getColor(context, resolvedValue.resourceId) : resolvedValue.data;
    }

    public static ColorStateList resolveColorStateListValue(Context context, TypedValue resolvedValue) {
        // A literal value always becomes a single-color list here, including 0, unlike
        // resolveColorStateList.
        return resolvedValue.resourceId != 0
                ? G.b_2.getColorStateList(context, resolvedValue.resourceId)
                : ColorStateList.valueOf(resolvedValue.data);
    }

}
