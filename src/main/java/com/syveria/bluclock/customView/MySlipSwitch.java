/*
 * Draws a two-state switch from three bitmaps supplied through setSwitchImages. onDraw draws
 * nothing until all three are set, and onMeasure uses the default size until the "on" image is
 * set. The view sizes itself to the "on" image and draws the track for the current state at the
 * origin. The knob sits at the left edge when off and flush right when on, centred vertically.
 * While enabled, touches are consumed and a finger lift calls performClick, which flips switchOn,
 * redraws and notifies the listener.
 */
package com.syveria.bluclock.customView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * On/off switch drawn from three images: the "on" track, the "off" track and the sliding knob.
 * A tap toggles it and reports the new state to the listener; setSwitchState does not report.
 */
public class MySlipSwitch extends View {

    public interface OnSwitchListener {
        void onSwitched(boolean isSwitchOn);
    }

    private Bitmap onImage, offImage, slipImage;
    private boolean switchOn = false;
    private OnSwitchListener listener;

    public MySlipSwitch(Context context) {
        super(context);
    }

    public MySlipSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Decodes all three images, then requests a new layout because the measured size comes from
     * the "on" image, then a redraw.
     */
    public void setSwitchImages(int onRes, int offRes, int slipRes) {
        onImage = BitmapFactory.decodeResource(getResources(), onRes);
        offImage = BitmapFactory.decodeResource(getResources(), offRes);
        slipImage = BitmapFactory.decodeResource(getResources(), slipRes);
        requestLayout();
        invalidate();
    }

    /**
     * Because no listener call happens here, a listener may call this without looping back into
     * itself.
     */
    public void setSwitchState(boolean on) {
        switchOn = on;
        invalidate();
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (onImage == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(onImage.getWidth(), onImage.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (onImage == null || offImage == null || slipImage == null) {
            return;
        }
        canvas.drawBitmap(switchOn ? onImage : offImage, 0, 0, null);
        // A 100-px track with a 40-px knob puts the knob at x = 60 when on. A 40-px track height
        // with a 30-px knob gives top = 5.
        float left = switchOn ? onImage.getWidth() - slipImage.getWidth() : 0;
        float top = (onImage.getHeight() - slipImage.getHeight()) / 2f;
        canvas.drawBitmap(slipImage, left, top, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled switch returns false, so the touch is not consumed and nothing toggles.
        if (!isEnabled()) {
            return false;
        }
        // Only the lift toggles. Returning true for the down event keeps the rest of the gesture
        // coming to this view.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    /** A tap (touch or accessibility click) toggles the switch and reports the new state. */
    @Override
    public boolean performClick() {
        switchOn = !switchOn;
        invalidate();
        if (listener != null) {
            listener.onSwitched(switchOn);
        }
        // Runs after the toggle, so any OnClickListener that the platform's performClick calls
        // already sees the new state.
        return super.performClick();
    }

    public boolean isSwitchOn() {
        return switchOn;
    }
}
