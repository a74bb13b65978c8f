/*
 * Copies the arguments of one static call into a new b_2.a_2 and returns it. Bounds and area are
 * reduced to their width/height and x/y, and every other argument is stored as passed.
 */
package app.attribution;

import M5.s_2;

import C2.b_2;

import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import java.util.Map;

/**
 * Builds {@link b_2.a_2} instances populated from the input data.
 */
public final class AttributionFactory {

    public static final AttributionFactory instance = new AttributionFactory();

    public static b_2.a_2 create(
            Map componentAttribution,
            Map shortcutAttribution,
            Map extras,
            Map payload,
            Rect bounds,
            String type,
            PointF area,
            Map dropData,
            Object transferData,
            boolean nop,
            Uri uri
    ) {

        s_2.e(componentAttribution, "componentAttribution");
        s_2.e(shortcutAttribution, "shortcutAttribution");

        b_2.a_2 data = new b_2.a_2();
        // A null bounds or area leaves the matching fields unset; a Rect(10, 20, 110, 70) sets h
        // to 100 and i to 50.
        if (bounds != null) {
            data.h = bounds.width();
            data.i = bounds.height();
        }
        data.j = type;
        if (area != null) {
            data.k = area.x;
            data.l = area.y;
        }
        data.f =  transferData;
        data.m = nop;
        data.g =  uri;
        data.c = extras;
        data.d = dropData;
        data.b = shortcutAttribution;
        data.a = componentAttribution;
        data.e = payload;

        return data;
    }

}
