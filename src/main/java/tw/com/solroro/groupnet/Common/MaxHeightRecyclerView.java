/*
 * Caps a RecyclerView's height at a value read from a layout attribute or set in code; zero or
 * less leaves the height unlimited.
 */
package tw.com.solroro.groupnet.Common;

import app.core.StyleableResources;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class MaxHeightRecyclerView extends RecyclerView {
    public int maxHeight;

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    /**
     * This is called from the constructor and is final, so a subclass cannot override it. When the
     * attribute is absent, maxHeight keeps its default of 0.
     */
    public final void readAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, StyleableResources.attrIdsPrimary);
        maxHeight = attributes.getLayoutDimension(StyleableResources.styleIndex, maxHeight);
        attributes.recycle();
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // A positive cap replaces the parent's height spec, so with a cap of 400, content 600 tall
        // measures 400 and content 200 tall measures 200.
        super.onMeasure(widthSpec, maxHeight > 0
                ? MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
                : heightSpec);
    }

    public void setMaxHeight(int value) {
        maxHeight = value;
        // The new cap takes effect only at the next measure, which requestLayout triggers.
        requestLayout();
    }
}
