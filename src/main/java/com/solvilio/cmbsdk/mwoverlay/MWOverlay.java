package com.solvilio.cmbsdk.mwoverlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import app.decoding.MainThreadRunner;

import com.lormebex.BarcodeScanner;

import java.util.Timer;

/**
 * Default overlay view with decorative objects, which highlight target area, blinking line
 * and other elements of the UI of the mobile app.
 */
public class MWOverlay {

	/** Whether the viewport tinting is enabled or disabled. */
	public static boolean isViewportVisible = true;

	/** Whether the blinking line is enabled or disabled. */
	public static boolean isBlinkingLineVisible = true;

	/** Whether the target rect is enabled or disabled. */
	public static boolean isTargetRectVisible = true;

	/** Whether the location line is enabled or disabled. */
	public static boolean isLocationLineVisible = true;

	/**
	 * Style fields are static, so a change affects every overlay instance at once.
	 */
	public static float targetRectLineWidth = 3;
	public static float targetRectLineAlpha = .5f; //0=100%transparent, 1=opaque

	/** The target rect line color. */
	public static int targetRectLineColor = 0xFFFF00;


	public static float viewportLineWidth = 3;

	/** The transparency of viewport tint. 0=100% transparent, 1=opaque */
	public static float viewportAlpha = .5f; //0=100%transparent, 1=opaque

	/** The transparency of viewport lines. 0=100% transparent, 1=opaque */
	public static float viewportLineAlpha = 1;

	/** The viewport line color. */
	public static int viewportLineColor = 0xFF0000;

	public static float blinkingLineWidth = 1;
	public static float blinkingLineAlpha = 1; //0=100%transparent, 1=opaque
	/**
	 * Seconds per fade. startBlinking multiplies by 1000, so .25f fades out in 250 ms and back in
	 * 250 ms.
	 */
	public static float blinkingSpeed = .25f;
	/**
	 * Colors have no alpha byte; ScanLineView sets alpha afterwards from blinkingLineAlpha, so 1
	 * becomes 255.
	 */
	public static int blinkingLineColor = 0xFF0000;

	public static float locationLineWidth = 4;
	public static float locationLineAlpha = 1; //0=100%transparent, 1=opaque
	public static int locationLineColor = 0x00FF00;

	/** Represents the modes of the decorative objects (cmb mode or legacy MWOverlay). */
	public enum OverlayMode {OM_CMB, OM_LEGACY}

	/** Represents the way the scan line is displayed when scanning is paused. */
	public enum PauseMode {PM_NONE, PM_PAUSE, PM_STOP_BLINKING}

	private ViewportView viewportView;
	private ScanLineView scanLineView;
	private LocationOverlayView locationView;
	private ViewFinderView viewFinderView;
	private GradientShadeView gradientView;

	/** The overlay mode. */
	public static OverlayMode overlayMode = OverlayMode.OM_CMB;

	/** The mode of blinking line when the scan is paused. */
	PauseMode pauseMode = PauseMode.PM_PAUSE;

	/**
	 * -1 means not read yet. refresh fills these on its first run, and computeScaledRect
	 * overwrites them on every draw.
	 */
	private float scanRectLeft  = -1;
	private float scanRectTop 	 = -1;
	private float scanRectRight = -1;
	private float scanRectBottom= -1;

	/**
	 * -1 never matches a real direction or speed, so the first comparison counts as a change.
	 */
	int lastDirection = -1;
	float lastBlinkingSpeed = -1;


	float targetRectLeft  = 0;
	float targetRectTop 	 = 0;
	float targetRectRight = 0;
	float targetRectBottom= 0;

	float density = 1.0f;

	private Timer refreshTimer;
	private AlphaAnimation hideAnimation;

	/**
	 * Guards addOverlay and removeOverlay against running twice.
	 */
	boolean attached = false;
	boolean paused = false;

	Shader topGradient;
	Shader bottomGradient;

	public MWOverlay(final Context context) {
		viewportView = new ViewportView(this, context);
		scanLineView = new ScanLineView(this, context);
		locationView = new LocationOverlayView(this, context);
		viewFinderView = new ViewFinderView(this, context);
		gradientView = new GradientShadeView(this, context);
	}

	/**
	 * Runs on the main thread every 200 ms and invalidates only when something drawn may have
	 * changed.
	 */
	final void refresh() {
		RectF rect = BarcodeScanner.MWBgetScanningRect(0);

		// Seeds the stored rect on the first call so that call is not seen as a change.
		if (scanRectLeft == -1 || scanRectTop == -1 || scanRectRight == -1 || scanRectBottom == -1) {
			scanRectLeft 	= rect.left;
			scanRectTop 	= rect.top;
			scanRectRight 	= rect.right;
			scanRectBottom 	= rect.bottom;
		}

		RectF tRect = BarcodeScanner.MWBgetTargetRect();
		int mDir = BarcodeScanner.MWBgetDirection();
		if (lastDirection == -1) {
			lastDirection = mDir;
		}

		// && binds tighter than ||. A direction change matters only with the line shown, a scan
		// rect change only with viewport or line shown, and a target rect change always.
		if (isBlinkingLineVisible && mDir != lastDirection || (isViewportVisible || isBlinkingLineVisible ) && (rect.left != scanRectLeft || rect.top != scanRectTop || rect.right != scanRectRight || rect.bottom != scanRectBottom) ||
				tRect.left != targetRectLeft || tRect.top != targetRectTop || tRect.right != targetRectRight || tRect.bottom != targetRectBottom) {
			viewportView.postInvalidate();
			if (isBlinkingLineVisible)
				scanLineView.postInvalidate();
		}


		// Restarts the animation so a changed blinkingSpeed takes effect.
		if (overlayMode == OverlayMode.OM_LEGACY  && isBlinkingLineVisible && lastBlinkingSpeed != blinkingSpeed) {
			scanLineView.startBlinking();
		}

		// Visibility and flag disagree; the redraw lets the view's onDraw bring them in line.
		if (overlayMode == OverlayMode.OM_LEGACY && (isBlinkingLineVisible == (scanLineView.getVisibility() == View.VISIBLE)) == false) {
			scanLineView.postInvalidate();
		}

		if (overlayMode == OverlayMode.OM_LEGACY && (isViewportVisible == (viewportView.getVisibility() == View.VISIBLE)) == false) {
			viewportView.postInvalidate();
		}
	}

	/**
	 * Can be called when nothing is attached; views without a parent are skipped.
	 */
	private void detachViewFinderViews() {
		if (viewFinderView.getParent() != null) {
			((ViewGroup) viewFinderView.getParent()).removeView(viewFinderView);
		}
		if (gradientView.getParent() != null) {
			((ViewGroup) gradientView.getParent()).removeView(gradientView);
		}
	}

	/**
	 * Sets how the blinking line behaves while scanning is paused.
	 */
	public void setPauseMode(final PauseMode mode) {
		pauseMode = mode;
	}

	/**
	 * Returns true if the overlay is attached to the parent view, false otherwise.
	 */
	public boolean isAttached() {
		return attached;
	}

	/**
	 * Adds the overlay to the area used for camera preview.
	 */
	public void addOverlay(final DisplayMetrics displayMetrics, final View view) {
		// A second call while attached does nothing.
		if (attached) return;

		attached = true;

		// Overlays become siblings of the preview view, so its parent must be a ViewGroup.
		final ViewGroup parent = (ViewGroup) view.getParent();

		density = displayMetrics.density;

		int width = view.getWidth();
		int height = view.getHeight();

		ViewGroup.LayoutParams params  = null;


		// A view not laid out yet reports 0×0, so fall back to MATCH_PARENT. One params object
		// serves all three views.
		if (width + height > 0) {
			params = new ViewGroup.LayoutParams(width, height);
		}
		else {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}

		// Insertion order sets stacking: the location view ends up above the scan line, which is
		// above the viewport.
		parent.addView(viewportView, params);

		parent.addView(scanLineView, params);

		parent.addView(locationView, params);

		View v;

		// Every other child is moved to the end, so the unvisited range shrinks by one each time
		int childCount = parent.getChildCount();
		// Example: [preview, button, viewport, scan, loc] with count 5. At i=1 the button moves to
		// the end, giving [preview, viewport, scan, loc, button]. i goes back to 1 and count to 4,
		// and the loop ends with all other children above the overlays.
		for (int i = 0; i < childCount; i++) {
			v = parent.getChildAt(i);
			if (!v.equals(view) &&
					!v.equals(viewportView) &&
					!v.equals(scanLineView) &&
					!v.equals(locationView)) {
				v.bringToFront();
				i--;
				childCount--;
			}
		}


		// A cancelled Timer cannot schedule again, so each attach needs a new one.
		refreshTimer = new Timer();

		// First refresh after 200 ms, then every 200 ms.
		refreshTimer.schedule(new OverlayRefreshTask(this), 200, 200);


		viewportView.postInvalidate();
		scanLineView.postInvalidate();

		scanLineView.startBlinking();
	}

	/**
	 * Removes the overlay from the camera preview area.
	 */
	public void removeOverlay() {
		if (!attached) return;

		attached = false;

		// Stops future ticks, but a refresh already posted to the main thread may still run.
		refreshTimer.cancel();
		refreshTimer.purge();

		Animation anim = scanLineView.getAnimation();
		if (anim != null){
			anim.cancel();
			anim.reset();
		}

		ViewGroup parent = (ViewGroup) scanLineView.getParent();
		if (parent != null) {
			// Zero duration with fill-after sets alpha to 0 at once and holds it. The animation is
			// reused across removals.
			if (hideAnimation == null) {
				hideAnimation = new AlphaAnimation(1.0f, 0.0f);
				hideAnimation.setDuration(0);
				hideAnimation.setFillAfter(true);
			}
			scanLineView.startAnimation(hideAnimation);
			parent.removeView(scanLineView);
			parent.removeView(viewportView);
			// Cleared before removal so stale locations are gone if the view is added again.
			locationView.clear();
			parent.removeView(locationView);
		}

		// Runs even when the scan line had no parent.
		detachViewFinderViews();
	}

	/**
	 * Animates the scan line based on the state of the camera preview.
	 * To pause the animation, call setPaused(true).
	 */
	public void setPaused(final boolean isPaused) {
		// The posted runnable reads paused when it runs, so the last call wins.
		paused = isPaused;
		MainThreadRunner.post(new Runnable() {
			@Override
			public void run() {
				if (viewportView != null && scanLineView != null) {
					scanLineView.postInvalidate();

					// In PM_STOP_BLINKING, onDraw cancels the animation while paused, so resuming
					// must restart it.
					if (!paused && pauseMode == PauseMode.PM_STOP_BLINKING) {
						scanLineView.startBlinking();
					}
				}
			}
		});

	}

	/**
	 * Marks barcode location on preview.
	 */
	public void showLocations(final PointF[] points, final int width, final int height) {
		locationView.showLocations(points, width, height);
	}

	/**
	 * Adds the view finder to the view tagged "1115" inside the given layout.
	 *
	 * @param containingView Layout that contains the view finder placeholder.
	 * @param addBackgroundGradients If true, gradient shades are added to the scanner interface.
	 */
	public void addViewFinderToView(final RelativeLayout containingView, final boolean addBackgroundGradients) {
		// Does nothing for a null layout or in legacy mode.
		if (containingView == null) return;
		if (overlayMode != OverlayMode.OM_CMB) return;

		// Detaches first: addView throws if a view already has a parent, so repeat calls would
		// fail.
		detachViewFinderViews();

		RelativeLayout finderView = (RelativeLayout) containingView.findViewWithTag("1115");
		if (finderView != null){
			finderView.addView(viewFinderView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}

		if (addBackgroundGradients) {
			// 153 of 255 is about 60% opaque black.
			int shaderTop = Color.argb(153, 0, 0, 0);
			int shaderBottom = Color.argb(153, 0, 0, 0);
			// Band height is 100 dp, e.g. 300 px at density 3. The bottom gradient uses the
			// measured height, so containingView must be measured before this call.
			topGradient = new LinearGradient(0.0f, 0.0f, 0.0f, 100 * density, shaderTop, Color.TRANSPARENT, Shader.TileMode.CLAMP);
			bottomGradient = new LinearGradient(0.0f, containingView.getMeasuredHeight() - (100 * density), 0.0f, containingView.getMeasuredHeight(), Color.TRANSPARENT, shaderBottom, Shader.TileMode.CLAMP);
			// Index 0 puts the shade beneath every other child.
			containingView.addView(gradientView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * The scanner rect is read as x, y, width and height in percent. This also stores it for
	 * refresh to compare against.
	 */
	RectF computeScaledRect(int orientation, int width, int height) {
		RectF rect = BarcodeScanner.MWBgetScanningRect(0);

		scanRectLeft 	= rect.left;
		scanRectTop 	= rect.top;
		scanRectRight 	= rect.right;
		scanRectBottom 	= rect.bottom;

		// Swaps axes: x becomes 100 - y - h, y becomes x, and width and height trade places.
		if (orientation == Surface.ROTATION_0) {
			rect.left = 100 - scanRectTop - scanRectBottom;
			rect.top = scanRectLeft;
			rect.right = scanRectBottom;
			rect.bottom = scanRectRight;
		} else if (orientation == Surface.ROTATION_180) {
			rect.left = scanRectTop;
			rect.top = 100 - scanRectLeft - scanRectRight;
			rect.right = scanRectBottom;
			rect.bottom = scanRectRight;
		} else if (orientation == Surface.ROTATION_270) {
			rect.left = 100 - scanRectLeft - scanRectRight;
			rect.top = 100 - scanRectTop - scanRectBottom;
		}

		// Example: (10, 20, 80, 60) in a 1000×500 view gives left 100, top 100, right 900, bottom
		// 400.
		float right = (width * rect.left) / 100 + (width * rect.right) / 100;
		float bottom = (height * rect.top) / 100 + (height * rect.bottom) / 100;
		rect.left = (width * rect.left) / 100;
		rect.top = (height * rect.top) / 100;
		rect.right = right;
		rect.bottom = bottom;
		return rect;
	}
}
