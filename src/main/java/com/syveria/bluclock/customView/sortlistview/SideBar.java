/*
 * Draws 27 labels, A to Z and "#", in equal bands down the view's height and maps touch position
 * to a band. The band under the finger is kept in choose, so a letter is reported only when the
 * finger moves into a different band. Lift or cancel resets choose to -1, redraws without a
 * highlight and hides the overlay. The listener and the overlay TextView are both optional and may
 * stay null.
 */
package com.syveria.bluclock.customView.sortlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Vertical letter bar A..Z and "#". Touching or sliding over a letter reports it to the listener
 * and shows it in the overlay TextView until the finger is lifted.
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private OnTouchingLetterChangedListener listener;
    /**
     * Index into LETTERS of the highlighted label, or -1 when none is pressed.
     */
    private int choose = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextView textDialog;

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextView(TextView textDialog) {
        this.textDialog = textDialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        // Each label gets an equal band, so a 540-px bar gives 20 px per label.
        float singleHeight = (float) height / LETTERS.length;
        // Text is 80 percent of a band but at most 12sp. Short bars shrink the letters, while tall
        // bars keep them at 12sp.
        paint.setTextSize(Math.min(singleHeight * 0.8f,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics())));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? Color.parseColor("#1565C0") : Color.DKGRAY);
            paint.setFakeBoldText(i == choose);
            // The baseline sits 80 percent into each band, so with 20-px bands "B" is drawn at y =
            // 20 + 16 = 36.
            canvas.drawText(LETTERS[i], width / 2f, singleHeight * i + singleHeight * 0.8f, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Scales y to a band index, so y = 100 in a 540-px bar gives 100 / 540 * 27 = 5, which is
        // "F". A y at or past the bottom gives 27 or more, which the range check below ignores.
        int c = (int) (event.getY() / getHeight() * LETTERS.length);
        // Runs before the range check, so lifting the finger outside the bar still clears the
        // highlight.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            choose = -1;
            invalidate();
            if (textDialog != null) {
                textDialog.setVisibility(View.INVISIBLE);
            }
            return true;
        }
        // Moves within the same band are skipped, so the listener fires once per letter crossed
        // rather than once per move event.
        if (c != choose && c >= 0 && c < LETTERS.length) {
            if (listener != null) {
                listener.onTouchingLetterChanged(LETTERS[c]);
            }
            if (textDialog != null) {
                textDialog.setText(LETTERS[c]);
                textDialog.setVisibility(View.VISIBLE);
            }
            choose = c;
            invalidate();
        }
        // Consumes every event so later move and up events of the gesture keep arriving here.
        return true;
    }
}
