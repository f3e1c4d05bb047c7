/*
 * Draws a vertical list of adapter strings, with the current item enlarged between two lines, and
 * turns it by touch. Drags feed scrollBy directly, while flings and the final snap (justify) run a
 * Scroller whose frames animateStep feeds into scrollBy. scrollBy keeps scrollOffset within one
 * row by moving currentItem through setCurrentItem, which tells the item listeners. The scrolling
 * flag keeps the started and finished callbacks from repeating, and touching holds the snap back
 * until the finger lifts.
 */
package com.syveria.bluclock.customView.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import wheel.WheelAdapter;
import wheel.WheelItemListener;
import wheel.WheelScrollListener;

/**
 * Vertical picker wheel: drag or fling to turn it, it settles on the item in the centre band.
 * Items come from a WheelAdapter; in cyclic mode the last item is followed by the first.
 */
public class WheelView extends View {

    private WheelAdapter adapter;
    private int currentItem = 0;
    private int visibleItems = 5;
    private boolean cyclic = false;
    private float scrollOffset = 0; // pixels the items are moved down from their rest position
    private final int itemHeight;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final List<WheelItemListener> changingListeners = new ArrayList<>();
    private final List<WheelScrollListener> scrollingListeners = new ArrayList<>();
    private final GestureDetector gestureDetector;
    private final Scroller scroller;
    /**
     * Scroller positions count from 0 at each fling or justify, so this keeps the last position
     * fed in and animateStep passes on only the difference; it is reset to 0 before each start.
     */
    private int lastScrollerY;
    /**
     * True from the first drag or fling until the wheel settles; startScrolling and
     * finishScrolling fire their listeners only when this flips, however many gestures feed one
     * turn.
     */
    private boolean scrolling = false;
    private boolean touching = false;
    /** Runs the fling and justify frames on the Choreographer (not from drawing, which may not happen). */
    private final Runnable animator = this::animateStep;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        centerPaint.setTextSize(textSize * 1.2f);
        centerPaint.setColor(Color.BLACK);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(2);
        // Row height is twice the unselected text size, so 20sp text gives 40sp rows; every offset
        // and step below is measured in it.
        itemHeight = (int) (textSize * 2);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the previous y minus the new y, so it is negated to make a finger
                // moving down a positive offset.
                startScrolling();
                scrollBy(-distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                startScrolling();
                // The fling runs from 0 with limits too wide to stop it; the ends of a non-cyclic
                // list are enforced in scrollBy, which also stops the scroller there.
                lastScrollerY = 0;
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -100000, 100000);
                postOnAnimation(animator);
                return true;
            }
        });
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // A negative default leaves currentItem as it was; the item is set directly, so no item
        // listener hears of it.
        if (adapter != null && adapter.getDefaultIndex() >= 0) {
            currentItem = adapter.getDefaultIndex();
        }
        scrollOffset = 0;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        if (cyclic) {
            // Wraps into 0..count-1 for negative input too: with 60 items, -1 gives ((-1 % 60) +
            // 60) % 60 = 59 and 61 gives 1; without cycling, 75 clamps to 59.
            index = ((index % count) + count) % count;
        } else {
            index = Math.max(0, Math.min(count - 1, index));
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (WheelItemListener l : changingListeners) {
                l.onItemSelected(this, old, currentItem);
            }
        }
        invalidate();
    }

    public void addChangingListener(WheelItemListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(WheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private void startScrolling() {
        if (!scrolling) {
            scrolling = true;
            for (WheelScrollListener l : scrollingListeners) {
                l.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        if (scrolling) {
            scrolling = false;
            for (WheelScrollListener l : scrollingListeners) {
                l.onScrollingFinished(this);
            }
        }
    }

    /** Moves the items by dy pixels (down is positive), stepping the current item per item height. */
    private void scrollBy(float dy) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        scrollOffset += dy;
        // The cast truncates toward zero, so only whole rows step: with 40px rows an offset of
        // -100 gives -2 steps, moves the item two forward and leaves -20 in scrollOffset.
        int steps = (int) (scrollOffset / itemHeight);
        if (steps != 0) {
            int target = currentItem - steps;
            int count = adapter.getItemsCount();
            // Past either end of a non-cyclic list the item is clamped and both the offset and any
            // fling are dropped, so the wheel stops at the end.
            if (!cyclic && (target < 0 || target > count - 1)) {
                target = Math.max(0, Math.min(count - 1, target));
                scrollOffset = 0;
                scroller.forceFinished(true);
            } else {
                scrollOffset -= steps * itemHeight;
            }
            setCurrentItem(target);
        }
        // At the first or last item the offset may not point beyond the list, so a drag cannot
        // pull empty space into the centre band.
        if (!cyclic && ((currentItem == 0 && scrollOffset > 0)
                || (currentItem == adapter.getItemsCount() - 1 && scrollOffset < 0))) {
            scrollOffset = 0;
        }
        invalidate();
    }

    /** Animates the remaining offset so the nearest item comes to rest in the centre. */
    private void justify() {
        int delta;
        // Snaps to the nearest row: with 40px rows an offset of 30 gets delta 10, carrying
        // scrollBy to a whole row and one item back; -30 gets -10; 15 gets -15, back to rest.
        if (scrollOffset > itemHeight / 2f) {
            delta = (int) (itemHeight - scrollOffset);
        } else if (scrollOffset < -itemHeight / 2f) {
            delta = (int) (-itemHeight - scrollOffset);
        } else {
            delta = (int) -scrollOffset;
        }
        if (delta == 0) {
            scrollOffset = 0;
            invalidate();
            finishScrolling();
            return;
        }
        lastScrollerY = 0;
        scroller.startScroll(0, 0, 0, delta, 200);
        postOnAnimation(animator);
    }

    /** One animation frame of a fling or justify. */
    private void animateStep() {
        // While the scroller runs, each frame feeds its movement in and books the next frame; the
        // first frame after it ends settles the wheel.
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            scrollBy(y - lastScrollerY);
            lastScrollerY = y;
            postOnAnimation(animator);
        } else if (scrolling && !touching) {
            if (Math.abs(scrollOffset) >= 1) {
                justify();
            } else {
                scrollOffset = 0;
                invalidate();
                finishScrolling();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A new touch halts any fling or justify so the finger takes over from where the wheel
            // is.
            scroller.forceFinished(true);
            touching = true;
        }
        gestureDetector.onTouchEvent(event);
        // On lift, a drag that left no fling running is snapped now; if the detector has just
        // started a fling, animateStep snaps after it instead.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            touching = false;
            if (scrolling && scroller.isFinished()) {
                justify();
            }
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getSuggestedMinimumWidth();
        if (adapter != null) {
            for (int i = 0; i < adapter.getItemsCount(); i++) {
                String item = adapter.getItem(i);
                if (item != null) {
                    width = Math.max(width, (int) centerPaint.measureText(item));
                }
            }
        }
        width += getPaddingLeft() + getPaddingRight() + itemHeight;
        // Height shows exactly visibleItems rows, for example 7 rows of 40px make 280px plus
        // padding, before resolveSize applies the parent's spec.
        int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        // One extra row is drawn on each side so rows sliding in during a turn appear: 5 visible
        // items give i from -3 to 3, seven rows.
        int half = visibleItems / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index > count - 1) {
                continue;
            }
            String text = adapter.getItem(index);
            if (text == null) {
                continue;
            }
            // Each row sits i rows from the centre, all moved together by scrollOffset; i == 0 is
            // the current item in the larger paint.
            float y = centerY + i * itemHeight + scrollOffset;
            Paint paint = (i == 0) ? centerPaint : textPaint;
            Paint.FontMetrics fm = paint.getFontMetrics();
            // ascent is negative, so subtracting half of ascent plus descent lowers the baseline
            // until the text is centred on y.
            canvas.drawText(text, centerX, y - (fm.ascent + fm.descent) / 2f, paint);
        }
    }
}
