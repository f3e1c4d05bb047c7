/*
 * A ListView that lets the user drag its content past the top or bottom edge at half the finger
 * distance, then animates it back. onTouchEvent records the press position and turns moves into a
 * scrollTo offset. On release the view posts itself as a Runnable whose run steps the offset back
 * to zero with a growing step. downY and scrollOffset are shared by both methods and act as a
 * lock: a new press is taken only when both are zero again.
 */
package com.syveria.bluclock.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class BaseListView extends ListView implements Runnable {
    private Context context;
    // 按下时的Y值
    private float downY = 0;

    // 滑动时的偏移量
    private int scrollOffset = 0;

    // Runnable一次滑动的距离
    private int scrollStep = 10;

    /**
     * 来自顶部的回弹
     */
    private boolean reboundFromTop = false;

    // 可以拉过头的距离
    private int overScrollLimit;

    public BaseListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initOverScrollLimit();
    }

    public BaseListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initOverScrollLimit();
    }

    public BaseListView(final Context context) {
        super(context);
        this.context = context;
        initOverScrollLimit();
    }

    // 可以拉过头200dp显示
    private void initOverScrollLimit() {
        final float density = context.getResources().getDisplayMetrics().density;
        // 200 dp in pixels; for example, density 3 gives 600 px. overScrollBy passes this as the
        // vertical limit.
        overScrollLimit = (int) (20 * 10 * density);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN :
                // A press at exactly y 0 stores 0 and so looks like no gesture in progress.
                if (downY == 0 && scrollOffset == 0) { // 确保在回弹结束前不会触发事件
                    downY = e.getY();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE :
                if (downY != 0) {
                    final float newY = e.getY();
                    // A negative offset means the finger moved down, pulling at the top; a
                    // positive one means it moved up, pulling at the bottom. Example: press at 500
                    // and move to 700 gives -200, which is halved to -100, so scrollTo shows a 100
                    // px gap above the first item.
                    scrollOffset = (int) (downY - newY);
                    // Pulling is allowed only at the very top, with the first child flush at 0 (or
                    // no child at all), or when the last item is visible; the offset is halved for
                    // resistance.
                    if ((scrollOffset < 0 && getFirstVisiblePosition() == 0
                            && (getChildCount() == 0 || getChildAt(0).getTop() == 0))
                            || (scrollOffset > 0
                                    && getLastVisiblePosition() == getCount() - 1)) {
                        scrollOffset /= 2;
                        scrollTo(0, scrollOffset);
                        return true;
                    }
                }
                // Away from an edge the offset is cleared and the move goes to normal ListView
                // scrolling.
                scrollOffset = 0;
                break;
            case MotionEvent.ACTION_CANCEL :
            case MotionEvent.ACTION_UP :
                if (scrollOffset != 0) {
                    // reboundFromTop is set when the offset is positive, so run stops once the
                    // offset reaches or passes zero from above. For a negative offset, run stops
                    // once it reaches zero from below.
                    scrollStep = 1;
                    reboundFromTop = scrollOffset >= 0;
                    post(this);
                    return true;
                } else {
                    downY = 0;
                    scrollOffset = 0;
                }
                break;
        }
        return super.onTouchEvent(e);
    }

    @Override
    protected boolean overScrollBy(final int deltaX, final int deltaY, final int scrollX,
            final int scrollY, final int scrollRangeX, final int scrollRangeY,
            final int maxOverScrollX, final int maxOverScrollY, final boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, overScrollLimit, isTouchEvent);
    }

    @Override
    public void run() {
        // Each frame moves the offset toward zero by scrollStep, which grows by 1 every 10 ms.
        // Example: from 100, steps 1 through 13 leave 9, and step 14 overshoots to -5.
        scrollOffset += scrollOffset > 0 ? -scrollStep : scrollStep;
        scrollTo(0, scrollOffset);
        if ((reboundFromTop && scrollOffset <= 0)
                || (!reboundFromTop && scrollOffset >= 0)) {
            // Snapping to exactly 0 absorbs the overshoot. Clearing downY lets the next press
            // start a gesture.
            scrollTo(0, 0);
            scrollOffset = 0;
            downY = 0;
        } else {
            scrollStep++;
            postDelayed(this, 10);
        }
    }
}
