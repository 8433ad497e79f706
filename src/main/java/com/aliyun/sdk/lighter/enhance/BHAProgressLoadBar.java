/*
 * Draws a circular progress indicator: a translucent full ring, and over it a blue arc that starts
 * at the top and runs clockwise with a sweep proportional to the clamped progress.
 */
package com.aliyun.sdk.lighter.enhance;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress bar: a faint ring with an arc for the progress (0-100).
 */
public class BHAProgressLoadBar extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress;

    public BHAProgressLoadBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setProgress(int progress) {
        // Clamps to 0..100, so 130 becomes 100 and -5 becomes 0. invalidate then schedules onDraw
        // with the new sweep.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a twelfth of the smaller side, but at least 4 px: a 120 px view gets 10
        // px. The oval is inset by one stroke width so the ring stays inside the bounds.
        float stroke = Math.max(4f, Math.min(getWidth(), getHeight()) / 12f);
        mPaint.setStrokeWidth(stroke);
        mOval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        mPaint.setColor(0x33000000);
        canvas.drawOval(mOval, mPaint);
        mPaint.setColor(0xff3388ff);
        // -90 degrees starts at the top. A progress of 25 sweeps 360 * 25 / 100 = 90 degrees.
        canvas.drawArc(mOval, -90, 360f * mProgress / 100, false, mPaint);
    }
}
