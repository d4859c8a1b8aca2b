/*
 * Draws a gray full circle, then an arc from the top going clockwise for progress over max, then
 * the raw progress number. Every setter redraws at once. The drawing sits in the top-left square
 * whose side is the view's smaller dimension, and the text color also colors the filled arc.
 */
package com.solvevia.playerads.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled in proportion to progress over max, with the progress number in its middle.
 */
public class CircularProgressBar extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * The default max of 100 makes progress read as a percentage until setmMaxProgress changes it.
     */
    private int mMaxProgress = 100;
    private int progress;

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
    }

    public void setmMaxProgress(int maxProgress) {
        mMaxProgress = maxProgress;
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // The stroke is a tenth of the side, and the arc box is inset by half the stroke so the
        // ring stays inside the view. A side of 100 gives a stroke of 10 and a box from 5 to 95.
        float stroke = size / 10;
        ringPaint.setStrokeWidth(stroke);
        bounds.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
        ringPaint.setColor(Color.GRAY);
        canvas.drawArc(bounds, 0, 360, false, ringPaint);
        // The filled arc takes the text color, so setTextColor recolors both the number and the
        // progress.
        ringPaint.setColor(textPaint.getColor());
        // The sweep starts at -90 degrees, the top. Progress 25 of 100 sweeps 90 degrees. A max of
        // 0 or less is treated as 1, so there is never a divide by zero.
        canvas.drawArc(bounds, -90, 360f * progress / Math.max(mMaxProgress, 1), false, ringPaint);
        textPaint.setTextSize(size / 2.5f);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // and centers the digits vertically on the ring.
        canvas.drawText(String.valueOf(progress), size / 2, size / 2 - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
