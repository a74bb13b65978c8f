/*
 * Scans the layout manager's attached children and compares each one's decorated edges with the
 * padded viewport on the scroll axis, then maps the chosen view to an adapter position through the
 * RecyclerView. The layout manager is read once, when the finder is built.
 */
package app.core;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Finds the adapter positions of the first and last visible items of a {@link androidx.recyclerview.widget.RecyclerView}.
 */
public class VisibleItemFinder {

    /**
     * A null RecyclerView is rejected with NullPointerException instead of building a finder.
     */
    public static VisibleItemFinder of(@Nullable RecyclerView recyclerView) {
        if (recyclerView == null)
            throw new NullPointerException("Recycler View is null");

        return new VisibleItemFinder(recyclerView);
    }

    //region Fields ---------------------------------------------------------------------------------

    @NonNull
    public final RecyclerView recyclerView;
    @Nullable
    public final RecyclerView.LayoutManager layoutManager;

    //endregion

    //region Constructor ----------------------------------------------------------------------------

    public VisibleItemFinder(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Captured once, so a layout manager set later is not seen; while this is null, only
        // getItemCount runs without a NullPointerException.
        this.layoutManager = recyclerView.getLayoutManager();
    }

    //endregion

    //region Public methods -------------------------------------------------------------------------

    public View findOneVisibleChild(int fromIndex, int toIndex, boolean completelyVisible, boolean acceptPartiallyVisible) {

        OrientationHelper helper;
        // A layout manager that cannot scroll vertically is measured along the horizontal axis.
        if (layoutManager.canScrollVertically()) {
            helper = OrientationHelper.createVerticalHelper(layoutManager);
        } else {
            helper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        int start = helper.getStartAfterPadding();
        int end = helper.getEndAfterPadding();
        // toIndex is exclusive and the step follows the scan direction, so 0 to count scans
        // forward and count-1 to -1 scans backward.
        int next = toIndex > fromIndex ? 1 : -1;
        View partiallyVisible = null;

        for(int i = fromIndex; i != toIndex; i += next) {
            View child = layoutManager.getChildAt(i);
            int childStart = helper.getDecoratedStart(child);
            int childEnd = helper.getDecoratedEnd(child);
            // A child overlaps the viewport when it starts before end and ends after start; with
            // start 0 and end 1000, a child spanning 950 to 1100 overlaps but is not completely
            // inside.
            if (childStart < end && childEnd > start) {
                if (!completelyVisible) {
                    return child;
                }

                if (childStart >= start && childEnd <= end) {
                    return child;
                }

                // Only the first partly visible child in scan order is kept, and it is returned
                // only if no completely visible child turns up.
                if (acceptPartiallyVisible && partiallyVisible == null) {
                    partiallyVisible = child;
                }
            }
        }

        return partiallyVisible;
    }

    public int findFirstVisiblePosition() {
        // Forward scan that accepts any overlap, so the first overlapping child wins; the result
        // is -1 when no child overlaps.
        View child = findOneVisibleChild(0, layoutManager.getChildCount(), false, true);
        return child == null ? -1 : recyclerView.getChildAdapterPosition(child);
    }

    public int findLastVisiblePosition() {
        // Backward scan that needs a child fully inside the viewport: if the last child is cut
        // off, an earlier fully visible one is returned, and -1 if none is fully visible.
        View child = findOneVisibleChild(layoutManager.getChildCount() - 1, -1, true, false);
        return child != null ? recyclerView.getChildAdapterPosition(child) : -1;
    }

    //endregion

    public int getItemCount() {
        return layoutManager == null ? 0 : layoutManager.getItemCount();
    }
}
