// Stand-in for the AVLoadingIndicatorView library view (com.wang.avi): an indicator of three
// pulsing dots that animates while visible, with the library's show()/hide().
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {

    private static final long PERIOD = 750;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void show() {
        // Shows at once, while the library's show() posts the showing after a short delay.
        setVisibility(VISIBLE);
        invalidate();
    }

    public void hide() {
        // Hides at once, while the library keeps a shown indicator up for a minimum time.
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float gap = getWidth() / 12f;
        float radius = Math.min((getWidth() - 4 * gap) / 6f, getHeight() / 2f);
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++) {
            // each dot runs a third of a period behind the previous one
            float phase = ((now + i * PERIOD / 3) % PERIOD) / (float) PERIOD;
            float scale = 0.3f + 0.7f * Math.abs(1f - 2f * phase);
            float cx = gap + radius + i * (2 * radius + gap);
            canvas.drawCircle(cx, getHeight() / 2f, radius * scale, paint);
        }
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
