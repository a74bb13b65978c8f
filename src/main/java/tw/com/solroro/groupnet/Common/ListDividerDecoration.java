/*
 * Draws a divider drawable, loaded once from a resource, under each visible RecyclerView item.
 */
package tw.com.solroro.groupnet.Common;

import app.core.DrawableIds;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ListDividerDecoration extends RecyclerView.ItemDecoration {
    public Drawable divider;

    public ListDividerDecoration(Context context) {
        // The drawable is shared by all rows; onDraw resets its bounds before each draw.
        divider = context.getResources().getDrawable(DrawableIds.listDivider);
    }

    // Draws the divider below each child, starting 30px from the left edge
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        // Only attached children are counted, so rows that have scrolled out of view get no
        // divider.
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            int top = child.getBottom() + params.bottomMargin;
            // If the child's bottom is 120 with no margin and the drawable is 2px tall, the bounds
            // are (30, 120, right, 122).
            int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(30, top, right, bottom);
            divider.draw(c);
        }
    }
}
