/*
 * Splits its height into 26 equal cells, one per letter, drawing each letter centred in its cell
 * and mapping a touch's Y back to the cell under it. onTouchEvent reports the letter and its index
 * to the listener with touchable true while the finger is down or moving, and false on up or
 * cancel. That lets the listener show feedback during a drag and hide it at the end.
 */
package com.caldanex.pencilenglish.view.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical A-Z index bar. Touching a letter reports it with its index, which is the group index
 * of the A-Z country list.
 */
public class LetterView extends View {

    /**
     * The position in this array is the index passed to the listener as firstIndexOfLetter.
     */
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SlideTouchListener mListener;

    public interface SlideTouchListener {
        void onTouch(String letter, boolean touchable, int firstIndexOfLetter);
    }

    public LetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.GRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setTouchListener(SlideTouchListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getHeight() / (float) LETTERS.length;
        float x = getWidth() / 2f;
        for (int i = 0; i < LETTERS.length; i++) {
            // ascent is negative, so subtracting half of descent plus ascent lowers the baseline
            // until the glyphs are vertically centred on the cell's middle. With a 520 px height,
            // each cell is 20 px.
            float y = cell * i + cell / 2f - (mPaint.descent() + mPaint.ascent()) / 2f;
            canvas.drawText(LETTERS[i], x, y, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // For example, y = 130 in a 520 px view gives 130 / 520 * 26 = 6.5, truncated to 6, which
        // is G.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        // A drag can leave the view, making y negative or larger than the height. Clamping keeps
        // the index within 0..25.
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (mListener != null) {
                    mListener.onTouch(LETTERS[index], true, index);
                }
                // The event is consumed even with no listener, so the view keeps receiving the
                // rest of the gesture.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) {
                    mListener.onTouch(LETTERS[index], false, index);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
