/*
 * Draws a fixed white arc with a 6-pixel anti-aliased stroke, 120 degrees long, starting at 0
 * degrees (three o'clock) and running clockwise.
 */
package com.solvilio.cmbsdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

class CircleView extends View {
    private final Paint paint;
    private final RectF bounds;
    private float sweepAngle;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
        paint.setColor(Color.WHITE);

        // The box runs from 6 to 206 pixels on each axis, so the circle is 200 pixels across and
        // does not scale with the view's size.
        bounds = new RectF(6, 6, 206, 206);
        sweepAngle = 120f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawArc(bounds, 0f, sweepAngle, false, paint);
    }
}
