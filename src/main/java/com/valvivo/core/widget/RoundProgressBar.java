/*
 * Stores a clamped percentage and redraws on every change. onDraw paints a full grey ring and a
 * progress arc that starts at twelve o'clock and runs clockwise, inside the top-left square of the
 * view, with the number centred in the ring.
 */
package com.valvivo.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条：灰色底环，蓝色弧线表示进度，中间显示百分比。进度范围 0~100。
 */
public class RoundProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置进度（0~100），可在任意线程调用
     */
    public void setProgress(int progress) {
        // Out-of-range input is clamped: 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        // postInvalidate, rather than invalidate, is what allows this call from threads other than
        // the UI thread.
        postInvalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float stroke = 6 * density;
        float size = Math.min(getWidth(), getHeight());
        // The oval is inset by half the stroke because strokes straddle their path: at density 2
        // the stroke is 12 px, so a 200 px square gives an oval from 6 to 194.
        oval.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.parseColor("#555555"));
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.parseColor("#4aa5ff"));
        // -90 starts the arc at the top. 100f forces float math, so 37% sweeps 133.2 degrees
        // instead of a truncated 133.
        canvas.drawArc(oval, -90, 360 * progress / 100f, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // The text is a quarter of the square, for example 50 px in a 200 px square.
        paint.setTextSize(size / 4);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative, so subtracting (ascent + descent) / 2 moves the baseline down until
        // the glyphs sit centred vertically.
        canvas.drawText(progress + "%", size / 2, size / 2 - (fm.ascent + fm.descent) / 2, paint);
    }
}
