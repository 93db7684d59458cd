package com.solvilio.cmbsdk.mwoverlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * The viewfinder of the CMB overlay: four corner brackets around the view tagged "1115" that
 * holds it.
 */
@SuppressLint("ViewConstructor")
class ViewFinderView extends View {
    private final MWOverlay overlay;
    private final Paint paint;

    public ViewFinderView(final MWOverlay overlay, final Context context) {
        super(context);
        this.overlay = overlay;
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.SQUARE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(MWOverlay.viewportLineColor);
        paint.setAlpha((int) (MWOverlay.viewportLineAlpha * 255));
        float lineWidth = MWOverlay.viewportLineWidth * overlay.density;
        paint.setStrokeWidth(lineWidth);
        // Inset by half a line so the stroke stays inside; each arm is a fifth of the shorter side.
        float in = lineWidth / 2, l = in, t = in, r = getWidth() - in, b = getHeight() - in;
        float arm = Math.min(getWidth(), getHeight()) / 5f;
        canvas.drawLines(new float[] {
                l, t, l + arm, t, l, t, l, t + arm,
                r, t, r - arm, t, r, t, r, t + arm,
                l, b, l + arm, b, l, b, l, b - arm,
                r, b, r - arm, b, r, b, r, b - arm}, paint);
    }
}
