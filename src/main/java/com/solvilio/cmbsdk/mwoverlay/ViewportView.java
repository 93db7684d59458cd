package com.solvilio.cmbsdk.mwoverlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Surface;
import android.view.View;

import com.lormebex.BarcodeScanner;

/**
 * Tints the preview outside the scanning rect, outlines that rect and draws the target rect.
 */
@SuppressLint("ViewConstructor")
class ViewportView extends View {
    private final MWOverlay overlay;
    private final Paint paint;

    public ViewportView(final MWOverlay overlay, final Context context) {
        super(context);
        this.overlay = overlay;
        paint = new Paint();
        setDrawingCacheEnabled(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int rotation = getDisplay() != null ? getDisplay().getRotation() : Surface.ROTATION_0;
        int width = getWidth();
        int height = getHeight();
        // Also records the scan rect that refresh compares against.
        RectF rect = overlay.computeScaledRect(rotation, width, height);

        if (MWOverlay.isViewportVisible) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setAlpha((int) (MWOverlay.viewportAlpha * 255));
            canvas.drawRect(0, 0, width, rect.top, paint);
            canvas.drawRect(0, rect.bottom, width, height, paint);
            canvas.drawRect(0, rect.top, rect.left, rect.bottom, paint);
            canvas.drawRect(rect.right, rect.top, width, rect.bottom, paint);

            stroke(MWOverlay.viewportLineColor, MWOverlay.viewportLineAlpha, MWOverlay.viewportLineWidth);
            canvas.drawRect(rect, paint);
        }

        // Stored raw (percent) so refresh sees no change until the decoder's target does.
        RectF target = BarcodeScanner.MWBgetTargetRect();
        overlay.targetRectLeft = target.left;
        overlay.targetRectTop = target.top;
        overlay.targetRectRight = target.right;
        overlay.targetRectBottom = target.bottom;

        // An all-zero target means targeting is off.
        if (MWOverlay.isTargetRectVisible && target.right > 0 && target.bottom > 0) {
            stroke(MWOverlay.targetRectLineColor, MWOverlay.targetRectLineAlpha, MWOverlay.targetRectLineWidth);
            canvas.drawRect(toView(target, rotation, width, height), paint);
        }
    }

    /**
     * Style colours carry no alpha byte, so the alpha is set after the colour.
     */
    private void stroke(int color, float alpha, float lineWidth) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setAlpha((int) (alpha * 255));
        paint.setStrokeWidth(lineWidth * overlay.density);
    }

    /**
     * Maps a frame rect in percent (x, y, width, height) to view pixels, turned for the display
     * rotation the same way as MWOverlay.computeScaledRect.
     */
    private static RectF toView(RectF pct, int rotation, int width, int height) {
        float x = pct.left, y = pct.top, w = pct.right, h = pct.bottom;
        if (rotation == Surface.ROTATION_0) {
            x = 100 - pct.top - pct.bottom;
            y = pct.left;
            w = pct.bottom;
            h = pct.right;
        } else if (rotation == Surface.ROTATION_180) {
            x = pct.top;
            y = 100 - pct.left - pct.right;
            w = pct.bottom;
            h = pct.right;
        } else if (rotation == Surface.ROTATION_270) {
            x = 100 - pct.left - pct.right;
            y = 100 - pct.top - pct.bottom;
        }
        return new RectF(width * x / 100, height * y / 100, width * (x + w) / 100, height * (y + h) / 100);
    }
}
