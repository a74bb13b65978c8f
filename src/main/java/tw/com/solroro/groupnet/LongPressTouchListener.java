/*
 * Watches touches on a RecyclerView whose adapter is a MessageAdapter and reports a short tap on a
 * message row through OnLongPressListener.onLongPress. On each down it records position and time,
 * cancels pending tasks and posts two delayed ones. A move beyond touch slop re-posts those tasks.
 * An up cancels them, restores the pressed row's bubble background or image opacity, and decides
 * between tap and long press from the elapsed time. The listener is called only for a touch that
 * did not move and was released within longPressDelay. onInterceptTouchEvent always returns false,
 * so the RecyclerView and its rows still handle every touch.
 */
package tw.com.solroro.groupnet;

import adapter.MessageAdapter;

import app.core.DrawableIds;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

public class LongPressTouchListener implements RecyclerView.OnItemTouchListener {
    public OnLongPressListener listener;
    /**
     * In milliseconds, this is both the delay before the long-press task runs and the cut-off
     * between tap and long press on release.
     */
    public final int longPressDelay = 500;
    /**
     * Milliseconds between a down and the action-check task; after a large move the task is
     * re-posted with 200 ms instead.
     */
    public final int holdDelay = 500;
    public int touchSlop;  // 滑動距離閾值
    public int downX, downY;   // 按下時的座標
    public long downTime; // 按下時的時間
    public boolean clickDetected = false; // 標誌是否為點一下
    public boolean longPressed = false; // 標誌是否為長按
    public boolean moved = false; // 標誌是否有移動
    public Handler longPressHandler;
    public Runnable longPressRunnable;
    public Handler actionHandler;
    public Runnable actionCheckRunnable;
    /**
     * Replaced on every intercepted event by the holder under the finger, so on release it refers
     * to the row under the up position. It can be null.
     */
    public MessageAdapter.MessageViewHolder pressedHolder;

    public LongPressTouchListener(Context context, OnLongPressListener listener) {
        // Read once, in pixels scaled for the context's display density.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // The adapter must be a MessageAdapter, because any other adapter makes this cast throw.
        final MessageAdapter mAdapter = (MessageAdapter) rv.getAdapter();

        View child = rv.findChildViewUnder(event.getX(), event.getY());
        // A touch over no row, e.g. below the last one, returns here before any state changes,
        // even on release.
        if (child == null) {
            return false;
        }
        int position = rv.getChildAdapterPosition(child);
        int id = child.getId();
        pressedHolder = (MessageAdapter.MessageViewHolder) rv.findViewHolderForAdapterPosition(position);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                downTime = System.currentTimeMillis();
                moved = false;
                // Tasks left from an earlier gesture are cancelled first, so at most one of each
                // is pending.
                if (longPressHandler != null && longPressRunnable != null) {
                    longPressHandler.removeCallbacks(longPressRunnable);
                    longPressHandler = null;
                }
                if (actionHandler != null && actionCheckRunnable != null) {
                    actionHandler.removeCallbacks(actionCheckRunnable);
                    actionHandler = null;
                }
                if (longPressHandler == null) {
                    longPressHandler = new Handler();
                    longPressRunnable = new LongPressRunnable(child, position);
                    longPressHandler.postDelayed(longPressRunnable, longPressDelay);
                }
                // With no flagged click and a found holder, the action check is posted. Otherwise
                // the adapter's isItemClicked flag is cleared and this gesture gets no check.
                if (!mAdapter.isItemClicked && pressedHolder != null) {
                    if (actionHandler == null) {
                        actionHandler = new Handler();
                        actionCheckRunnable = new ActionCheckRunnable();
                        actionHandler.postDelayed(actionCheckRunnable, holdDelay);
                    }
                }
                else {
                    mAdapter.isItemClicked = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Either axis past touchSlop counts, e.g. with a slop of 16 px a 20 px sideways
                // drag sets moved with no vertical change.
                if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
                    moved = true;
                    if (longPressHandler != null && longPressRunnable != null) {
                        // 移除之前的 Runnable
                        longPressHandler.removeCallbacks(longPressRunnable);
                        // 重新排程同一個 Runnable
                        longPressHandler.postDelayed(longPressRunnable, longPressDelay);
                    }
                    if (actionHandler != null && actionCheckRunnable != null) {
                        actionHandler.removeCallbacks(actionCheckRunnable);
                        // The action check is pushed back to 200 ms after the latest large move,
                        // shorter than the initial holdDelay.
                        actionHandler.postDelayed(actionCheckRunnable, 200);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // Both tasks and their handlers are dropped, so the next down starts with none
                // pending.
                if (longPressHandler != null && longPressRunnable != null) {
                    longPressHandler.removeCallbacks(longPressRunnable);
                    longPressHandler = null;
                    longPressRunnable = null;
                }
                if (actionHandler != null && actionCheckRunnable != null) {
                    actionHandler.removeCallbacks(actionCheckRunnable);
                    actionHandler = null;
                    actionCheckRunnable = null;
                }
                //at bubble mode
                if (pressedHolder != null && pressedHolder.isTextOnly) {
                    // A text-only row that is neither a right nor a left bubble ends the up
                    // handling here, skipping the opacity reset and the tap decision.
                    if (pressedHolder.isRightBubble)
                        pressedHolder.bubbleContainer.setBackgroundResource (DrawableIds.bubble_right);
                    else if (pressedHolder.isLeftBubble)
                        pressedHolder.bubbleContainer.setBackgroundResource (DrawableIds.bubble_left);
                    else
                        break;
                }
                // Non-text rows get their content image back to full opacity on release.
                if (pressedHolder != null && !pressedHolder.isTextOnly) {
                    pressedHolder.contentImage.setAlpha(1f);
                }
                // a moved touch is not a click
                if (!moved) {
                    // E.g. down at 1000 ms and up at 1300 ms gives 300 < 500, a tap. An up at 1600
                    // ms gives 600, which sets longPressed.
                    if (System.currentTimeMillis() - downTime < longPressDelay) {
                        // 如果時間差小於長按閾值，表示是點一下
                        clickDetected = true;
                    } else {
                        if (System.currentTimeMillis() - downTime > longPressDelay && System.currentTimeMillis() - downTime < longPressDelay)
                            clickDetected = false;
                        else if (System.currentTimeMillis() - downTime >= longPressDelay) {
                            // 如果時間差大於長按閾值，表示是長按
                            longPressed = true;
                        }
                    }
                }
                break;
        }
        // The flag is cleared right after use so each tap reports once, and the position is read
        // again from the child.
        if (clickDetected) {
            // 標記點擊事件已處理
            clickDetected = false;
            listener.onLongPress(child, rv.getChildAdapterPosition(child));
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent event) {
        // 不需要實作
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // 不需要實作
    }

    /**
     * Called with the row view and its adapter position when an unmoved tap is detected.
     */
    public interface OnLongPressListener {
        void onLongPress(View view, int position);
    }

    /**
     * Posted longPressDelay after a down unless cancelled; when it runs it sets longPressed back
     * to false.
     */
    public class LongPressRunnable implements Runnable {
        public View itemView;
        public int position;

        public LongPressRunnable(View view, int position) {
            this.itemView = view;
            this.position = position;
        }

        @Override
        public void run() {
            longPressed = false;
        }
    }
    /**
     * Posted holdDelay after a qualifying down, or 200 ms after a large move, and reads
     * pressedHolder as it is when it runs.
     */
    public class ActionCheckRunnable implements Runnable {
        @Override
        public void run() {
            if (pressedHolder != null && pressedHolder.isTextOnly && !pressedHolder.isRightBubble && !pressedHolder.isLeftBubble) {
                return;
            }
            if (pressedHolder != null) {
                boolean textOnly = pressedHolder.isTextOnly;
            }
        }
    }
}
