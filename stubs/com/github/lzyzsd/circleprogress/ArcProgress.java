// Stand-in for the circleprogress library's ArcProgress view (com.github.lzyzsd.circleprogress):
// draws progress/max as an open arc with the percentage inside and a text below it.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArcProgress extends View {

    private static final float ARC_ANGLE = 288f;
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress = 0;
    private int max = 100;
    private String bottomText = "";

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Colours, stroke and text styling are fixed here; the arc_ attributes a layout may set
        // are not read, unlike the library, which styles the view from them.
        float density = getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(4 * density);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        this.progress = Math.min(progress, max);
        invalidate();
    }

    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = arcPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        bounds.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
        float start = 270 - ARC_ANGLE / 2;
        arcPaint.setColor(Color.argb(80, 255, 255, 255));
        canvas.drawArc(bounds, start, ARC_ANGLE, false, arcPaint);
        arcPaint.setColor(Color.WHITE);
        canvas.drawArc(bounds, start, ARC_ANGLE * progress / max, false, arcPaint);
        textPaint.setTextSize(size / 4);
        canvas.drawText(progress * 100 / max + "%", bounds.centerX(), bounds.centerY() + size / 12, textPaint);
        if (bottomText != null) {
            textPaint.setTextSize(size / 8);
            canvas.drawText(bottomText, bounds.centerX(), bounds.bottom - size / 16, textPaint);
        }
    }
}
