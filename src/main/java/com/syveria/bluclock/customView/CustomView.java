package com.syveria.bluclock.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CustomView extends RelativeLayout {

	/**
	 * enabledColor is never assigned here, so enabling sets the int default 0, which is
	 * transparent.
	 */
	final int disabledColor = Color.parseColor("#E2E2E2");
	int enabledColor;

	boolean animating = false;

	public CustomView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		animating = false;
	}

	@Override
	protected void onAnimationStart() {
		super.onAnimationStart();
		animating = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// While an animation runs, each draw schedules another one so the view keeps redrawing
		// every frame.
		if(animating) invalidate();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if(enabled)
			this.setBackgroundColor(enabledColor);
		else
			this.setBackgroundColor(disabledColor);
		invalidate();
	}
}
