/*
 * Draws the scanning lines inside the scan rectangle, which MWOverlay.computeScaledRect maps to
 * view pixels for the display rotation, and makes them blink with a repeating alpha animation.
 * Each draw matches the view's visibility to MWOverlay.isBlinkingLineVisible and stores the
 * scanner direction in overlay.lastDirection, so the overlay's refresh can detect later changes.
 * While the overlay is paused, pauseMode decides whether the animation stops or a pause icon is
 * drawn. startBlinking stores the speed it used, so refresh can restart blinking when
 * blinkingSpeed changes.
 */
package com.solvilio.cmbsdk.mwoverlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.lormebex.BarcodeScanner;

@SuppressLint("ViewConstructor")
class ScanLineView extends View {
	private MWOverlay overlay;
	private Paint paint;

	public ScanLineView(final MWOverlay overlay, final Context context) {
		super(context);
		this.overlay = overlay;

		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		setDrawingCacheEnabled(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		//Compensate the preview orientation changes

        int rotation = 0;
        if (getDisplay() != null) {
			rotation = getDisplay().getRotation();
        }
		RectF rect = overlay.computeScaledRect(rotation, getWidth(), getHeight());

		// Acts only when the flag and the current visibility disagree; showing the view restarts
		// blinking, and hiding it cancels the running animation first.
		if (MWOverlay.isBlinkingLineVisible != (getVisibility() == View.VISIBLE)) {
			if (MWOverlay.isBlinkingLineVisible) {
				setVisibility(View.VISIBLE);
				startBlinking();
			} else {
				Animation anim = getAnimation();
				if (anim != null){
					anim.cancel();
					anim.reset();
				}
				setVisibility(View.INVISIBLE);
			}
		}

		if (!MWOverlay.isBlinkingLineVisible) return;

		paint.setColor(MWOverlay.blinkingLineColor);
		paint.setAlpha((int) (MWOverlay.blinkingLineAlpha * 255));
		paint.setStrokeWidth(MWOverlay.blinkingLineWidth * overlay.density);
		int dir = BarcodeScanner.MWBgetDirection();
		overlay.lastDirection = dir;

		// In portrait the horizontal and vertical direction bits are swapped
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			int dirLast = dir & 12;
			// These are bit indexes 0 and 1, taken as log2 of the masks 1 and 2; the +0.01 stops
			// truncation from losing a result that lands just below the integer.
			int dirLeft = (int) (Math.log(1)/Math.log(2)+0.01);
			int dirRight = (int) (Math.log(2)/Math.log(2)+0.01);
			int leftBit = (dir >> dirLeft) & 1;
			int rightBit = (dir >> dirRight) & 1;

			// Example: dir 5 gives dirLast 4, leftBit 1 and rightBit 0, so dir becomes 4 | 2 = 6.
			dir = dirLast | leftBit << dirRight | rightBit << dirLeft;
		}

		if (overlay.paused) {
			if (overlay.pauseMode == MWOverlay.PauseMode.PM_STOP_BLINKING) {
				Animation anim = getAnimation();
				if (anim != null){
					anim.cancel();
					anim.reset();
				}
			}
			else if (overlay.pauseMode == MWOverlay.PauseMode.PM_PAUSE) {
				// Two bars, each a third of barSize wide and barSize tall, with a gap of
				// barSize/3, centered on the rectangle; a 300x500 view gives 10-pixel bars 30
				// pixels tall.
				float barSize = Math.min(getHeight(), getWidth()) / 10.0f;
				canvas.drawRect(rect.left + (rect.width() / 2) - (barSize / 2),
						rect.top	+ (rect.height() / 2) - (barSize / 2),
						rect.left + (rect.width() / 2) - (barSize / 2) + (barSize / 3),
						rect.top	+ (rect.height() / 2) - (barSize / 2) + barSize, paint);
				canvas.drawRect(rect.left + (rect.width() / 2) + (barSize / 6),
						rect.top 	+ (rect.height() / 2) - (barSize / 2),
						rect.left + (rect.width() / 2) + (barSize / 6) + (barSize / 3),
						rect.top 	+ (rect.height() / 2) - (barSize / 2) + barSize, paint);
				// Returning here skips the direction lines, so only the pause icon shows.
				return;
			}
		}


		// Bit 4 also draws both center lines along with the diagonals below.
		if ((dir & 1) > 0 || (dir & 4) > 0) { // Horizontal
			float posY = rect.top + rect.height() / 2;
			canvas.drawLine(rect.left, posY, rect.right, posY, paint);
		}

		if ((dir & 2) > 0 || (dir & 4) > 0) { // Vertical

			float posX = rect.left + rect.width() / 2;
			canvas.drawLine(posX, rect.top, posX, rect.bottom - 1, paint);
		}
		if ((dir & 4) > 0) {
			// The diagonals are inset by 2 pixels from each corner.
			canvas.drawLine(rect.left + 2, rect.top + 2, rect.right - 2, rect.bottom - 2, paint);
			canvas.drawLine(rect.right - 2, rect.top + 2, rect.left + 2, rect.bottom - 2, paint);
		}
	}

	public void startBlinking() {
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setRepeatCount(Animation.INFINITE);
		// blinkingSpeed is the length of one fade in seconds, so the default 0.25 fades over 250
		// ms and then reverses, without end.
		anim.setDuration((long) (MWOverlay.blinkingSpeed * 1000));
		startAnimation(anim);
		overlay.lastBlinkingSpeed = MWOverlay.blinkingSpeed;
	}

}
