/*
 * A ViewPager that passes a horizontal over-scroll limit of -10 dp, converted to pixels, to
 * View.overScrollBy in place of the caller's value. The vertical limit passes through unchanged.
 */
package com.syveria.bluclock.customView;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class MyViewpager extends ViewPager {
    private Context context;
    // 可以拉过头的距离
    private int overScrollLimit;

    public MyViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initOverScrollLimit();
    }

    public MyViewpager(final Context context) {
        super(context);
        this.context = context;
        initOverScrollLimit();
    }

    // 可以拉过头-10dp显示
    private void initOverScrollLimit() {
        final float density = context.getResources().getDisplayMetrics().density;
        // The negative sign is kept after scaling; for example, density 2 gives -20 px.
        overScrollLimit = (int) (-10 * density);
    }

    @Override
    protected boolean overScrollBy(final int deltaX, final int deltaY, final int scrollX,
            final int scrollY, final int scrollRangeX, final int scrollRangeY,
            final int maxOverScrollX, final int maxOverScrollY, final boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                overScrollLimit, maxOverScrollY, isTouchEvent);
    }
}
