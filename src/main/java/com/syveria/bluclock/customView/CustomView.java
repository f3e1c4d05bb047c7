/*
 * A RelativeLayout whose background turns light grey when disabled and goes back to its starting
 * colour when enabled. While a view animation runs, it also keeps redrawing itself.
 */
package com.syveria.bluclock.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CustomView extends RelativeLayout {

	/**
	 * enabledColor is the background colour the view was given, restored on enabling; without a
	 * colour background it stays 0, transparent.
	 */
	final int disabledColor = Color.parseColor("#E2E2E2");
	int enabledColor;

	boolean animating = false;

	public CustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getBackground() instanceof ColorDrawable)
			enabledColor = ((ColorDrawable) getBackground()).getColor();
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
		// Calling invalidate inside onDraw asks for another frame, so drawing repeats until
		// onAnimationEnd clears the flag.
		if(animating) invalidate();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// setBackgroundColor replaces any non-colour background with a plain colour, both here and
		// in the disabled branch.
		if(enabled)
			this.setBackgroundColor(enabledColor);
		else
			this.setBackgroundColor(disabledColor);
		invalidate();
	}
}
