/*
 * Draws two shaded bands, one across the top and one across the bottom of the view, each 100
 * density-scaled pixels tall. On every draw it reads the shaders and density from the owning
 * MWOverlay, which builds both gradients in addViewFinderToView. The overlay adds this view only
 * when gradients are requested.
 */
package com.solvilio.cmbsdk.mwoverlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

@SuppressLint("ViewConstructor")
class GradientShadeView extends View {

    private final MWOverlay overlay;
    private final Paint paint;

    public GradientShadeView(final MWOverlay overlay, final Context context) {
        super(context);
        this.overlay = overlay;

        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        setDrawingCacheEnabled(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        paint.setShader(overlay.topGradient);
        // Example: with density 2.0 each band is 200 pixels tall, and the bottom band spans from
        // getHeight()-200 to getHeight().
        canvas.drawRect(0,0, getWidth(), 100*overlay.density, paint);

        paint.setShader(overlay.bottomGradient);
        canvas.drawRect(0, getHeight() - (100 * overlay.density), getWidth(), getHeight(), paint);
    }
}
