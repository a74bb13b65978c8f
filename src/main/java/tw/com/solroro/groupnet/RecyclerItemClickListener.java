package tw.com.solroro.groupnet;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a single tap on a row of the list it is added to, with the row's adapter position, when
 * the tap lands on no clickable view of the row: those report their taps themselves, so a tap is
 * never handled twice. It never consumes the touch.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    public OnItemClickListener listener;
    public GestureDetector gestureDetector;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)
                && !hasClickableViewAt(child, e.getX() - child.getLeft(), e.getY() - child.getTop())) {
            int position = view.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION)
                listener.onItemClick(child, position);
        }
        return false;
    }

    /** Whether a view inside the row at x, y (row coordinates) takes the tap itself. */
    public static boolean hasClickableViewAt(View row, float x, float y) {
        if (!(row instanceof ViewGroup))
            return false;
        ViewGroup group = (ViewGroup) row;
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v.getVisibility() != View.VISIBLE || x < v.getLeft() || x >= v.getRight() || y < v.getTop() || y >= v.getBottom())
                continue;
            if (v.isClickable() || hasClickableViewAt(v, x - v.getLeft(), y - v.getTop()))
                return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
