package com.solvilio.cmbsdk.mwoverlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.Surface;
import android.view.View;

/**
 * Outlines the located codes on the preview, then fades them out.
 */
@SuppressLint("ViewConstructor")
class LocationOverlayView extends View {
    /** How long a location stays, fading out, so no stale outline lingers on a live preview. */
    private static final long FADE_MS = 1000;

    private final MWOverlay overlay;
    private final Paint paint;
    private final Path path = new Path();
    /** Four points per code, in pixels of an imageWidth x imageHeight frame; null when clear. */
    private volatile PointF[] points;
    private int imageWidth;
    private int imageHeight;
    private long shownAt;

    public LocationOverlayView(final MWOverlay overlay, final Context context) {
        super(context);
        this.overlay = overlay;
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
    }

    /**
     * Shows the outlines of the codes found in a frame; may be called from any thread.
     */
    void showLocations(PointF[] points, int imageWidth, int imageHeight) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.shownAt = SystemClock.uptimeMillis();
        // Set last: onDraw reads the sizes only once it sees the points.
        this.points = points;
        postInvalidate();
    }

    void clear() {
        points = null;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        PointF[] pts = points;
        if (pts == null || !MWOverlay.isLocationLineVisible || imageWidth <= 0 || imageHeight <= 0) return;
        long age = SystemClock.uptimeMillis() - shownAt;
        if (age >= FADE_MS) {
            points = null;
            return;
        }
        int rotation = getDisplay() != null ? getDisplay().getRotation() : Surface.ROTATION_0;
        paint.setColor(MWOverlay.locationLineColor);
        paint.setAlpha((int) (MWOverlay.locationLineAlpha * 255 * (FADE_MS - age) / FADE_MS));
        paint.setStrokeWidth(MWOverlay.locationLineWidth * overlay.density);

        path.reset();
        for (int i = 0; i + 3 < pts.length; i += 4) {
            for (int j = 0; j < 4; j++) {
                PointF p = pts[i + j];
                // Frame percent, turned for the display like MWOverlay.computeScaledRect turns
                // the scanning rect.
                float x = 100 * p.x / imageWidth, y = 100 * p.y / imageHeight, vx = x, vy = y;
                if (rotation == Surface.ROTATION_0) {
                    vx = 100 - y;
                    vy = x;
                } else if (rotation == Surface.ROTATION_180) {
                    vx = y;
                    vy = 100 - x;
                } else if (rotation == Surface.ROTATION_270) {
                    vx = 100 - x;
                    vy = 100 - y;
                }
                vx = vx * getWidth() / 100;
                vy = vy * getHeight() / 100;
                if (j == 0) path.moveTo(vx, vy); else path.lineTo(vx, vy);
            }
            path.close();
        }
        canvas.drawPath(path, paint);
        postInvalidateOnAnimation();
    }
}
