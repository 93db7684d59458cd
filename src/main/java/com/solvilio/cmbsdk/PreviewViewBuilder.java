/*
 * Builds or reuses the scanner view tree on the main thread after showPreview posts it. On the
 * first run it adds a root layout to the parent view. The root holds a loading bar and a
 * ScrollView that cannot be scrolled by hand, around a content layout with a TextureView whose
 * surface callbacks reach the controller. The content also gets either code-built legacy buttons
 * or an inflated scanner layout whose controls are found by tag. When the root already exists, the
 * builder reuses it and restarts the camera directly. Both paths call updateLayout and then
 * register the controller's layout listener on the parent view.
 */
package com.solvilio.cmbsdk;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.solvilio.cmbsdk.mwoverlay.MWOverlay;

class PreviewViewBuilder implements Runnable {
   final PreviewController controller;

   PreviewViewBuilder(PreviewController controller) {
      this.controller = controller;
   }

   public void run() {
      // rootLayout is null on first use and after clearViews, so the whole tree is built anew
      // here.
      if(this.controller.rootLayout == null) {
         this.controller.rootLayout = new RelativeLayout(this.controller.connector.context);
         // The root goes straight into parentView, which must already be set when this runs.
         this.controller.parentView.addView(this.controller.rootLayout);
         if(this.controller.contentLayout == null) {
            this.controller.contentLayout = new RelativeLayout(this.controller.connector.context);
         }

         if(this.controller.scrollView == null) {
            // With fill viewport on and no scroll bar, the scroll view acts as a fixed window.
            // LayoutSizer sizes it to the parent, and ScrollRunnable scrolls it to centre the
            // larger content.
            this.controller.scrollView = new ScrollView(this.controller.connector.context);
            this.controller.scrollView.setClipToPadding(true);
            this.controller.scrollView.setFillViewport(true);
            this.controller.scrollView.setVerticalScrollBarEnabled(false);
            // Swallow touches so the user cannot scroll the preview
            this.controller.scrollView.setOnTouchListener(new View.OnTouchListener() {
               public boolean onTouch(View view, MotionEvent event) {
                  return true;
               }
            });
            this.controller.scrollView.addView(this.controller.contentLayout);
            this.controller.rootLayout.addView(this.controller.scrollView);
         }

         if(this.controller.textureView == null) {
            this.controller.textureView = new TextureView(this.controller.connector.context);
            // The controller becomes the surface listener, so the camera opens only once this
            // texture's surface is available.
            this.controller.textureView.setSurfaceTextureListener(this.controller);
            this.controller.contentLayout.addView(this.controller.textureView);
         }

         if(this.controller.loadingBar == null) {
            // The spinner is centred in the root and kept in front of the scroll view until a
            // handler message hides it.
            this.controller.loadingBar = new ProgressBar(this.controller.connector.context);
            RelativeLayout.LayoutParams barParams;
            (barParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            this.controller.loadingBar.setLayoutParams(barParams);
            this.controller.loadingBar.setVisibility(View.VISIBLE);
            this.controller.rootLayout.addView(this.controller.loadingBar);
            this.controller.rootLayout.bringChildToFront(this.controller.loadingBar);
         }

         // Legacy mode builds 50 dp buttons in code inside contentLayout, and LayoutSizer then
         // sets their margins. The flash and zoom buttons are created only when enabled; the close
         // button is created when enabled or in activity mode.
         if(MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {
            RelativeLayout.LayoutParams params;
            if(this.controller.connector.flashButtonEnabled) {
               int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0F, this.controller.metrics);
               this.controller.flashButton = new ImageButton(this.controller.connector.context);
               params = new RelativeLayout.LayoutParams(size, size);
               // Top right. LayoutSizer sets margins so it sits inside the visible area.
               params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
               params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
               this.controller.flashButton.setImageResource(R.drawable.flashbuttonoff);
               this.controller.flashButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
               this.controller.flashButton.setBackgroundColor(Color.TRANSPARENT);
               if(this.controller.flashButton != null) {
                  this.controller.flashButton.setOnClickListener(new FlashClickListener(this));
               }

               this.controller.contentLayout.addView(this.controller.flashButton, params);
               this.controller.contentLayout.bringChildToFront(this.controller.flashButton);
            }

            if(this.controller.connector.zoomButtonEnabled) {
               int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0F, this.controller.metrics);
               this.controller.zoomButton = new ImageButton(this.controller.connector.context);
               params = new RelativeLayout.LayoutParams(size, size);
               // Top left.
               params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
               params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
               this.controller.zoomButton.setImageResource(R.drawable.zoom);
               this.controller.zoomButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
               this.controller.zoomButton.setBackgroundColor(Color.TRANSPARENT);
               if(this.controller.zoomButton != null) {
                  this.controller.zoomButton.setOnClickListener(new ZoomClickListener(this));
               }

               this.controller.contentLayout.addView(this.controller.zoomButton, params);
               this.controller.contentLayout.bringChildToFront(this.controller.zoomButton);
            }

            if(this.controller.connector.closeButtonEnabled || this.controller.connector.activityMode) {
               this.controller.closeButton = new ImageButton(this.controller.connector.context);
               // Aligned top right like the flash button; LayoutSizer's top margin moves it to the
               // bottom right of the visible area.
               params = new RelativeLayout.LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0F, this.controller.metrics), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0F, this.controller.metrics));
               params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
               params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
               this.controller.closeButton.setImageResource(R.drawable.close_scanner);
               this.controller.closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
               this.controller.closeButton.setBackgroundColor(Color.TRANSPARENT);
               this.controller.contentLayout.addView(this.controller.closeButton, params);
               this.controller.contentLayout.bringChildToFront(this.controller.closeButton);
            }
         } else {
            // Any earlier scanner layout still attached to a parent is detached before a new one
            // is inflated.
            if(this.controller.scannerLayout != null && this.controller.scannerLayout.getParent() != null) {
               ((ViewGroup)this.controller.scannerLayout.getParent()).removeView(this.controller.scannerLayout);
            }

            // Activity mode inflates the full scanner view, otherwise the partial one, and the
            // result is used as a RelativeLayout.
            this.controller.scannerLayout = (RelativeLayout)LayoutInflater.from(this.controller.connector.context).inflate(this.controller.connector.activityMode?R.layout.cmb_scanner_view:R.layout.cmb_scanner_partial_view, null);
            this.controller.contentLayout.addView(this.controller.scannerLayout);
            this.controller.contentLayout.bringChildToFront(this.controller.scannerLayout);
            // Controls are found by tag. A tag missing from the layout leaves that reference null,
            // and the null checks below skip it.
            this.controller.zoomButton = (ImageButton)this.controller.scannerLayout.findViewWithTag("1110");
            this.controller.flashButton = (ImageButton)this.controller.scannerLayout.findViewWithTag("1111");
            this.controller.closeButton = (ImageButton)this.controller.scannerLayout.findViewWithTag("1112");
            // scanProgress is assigned only here, so showProgress has a bar to drive only in this
            // mode.
            this.controller.scanProgress = (ProgressBar)this.controller.scannerLayout.findViewWithTag("1116");
            if(this.controller.zoomButton != null) {
               if(!this.controller.connector.zoomButtonEnabled) {
                  this.controller.zoomButton.setVisibility(View.GONE);
               } else {
                  this.controller.zoomButton.setOnClickListener(new ZoomButtonListener(this));
               }
            }

            if(this.controller.flashButton != null) {
               if(!this.controller.connector.flashButtonEnabled) {
                  this.controller.flashButton.setVisibility(View.GONE);
               } else {
                  this.controller.flashButton.setOnClickListener(new FlashButtonListener(this));
               }
            }

            // The close button stays visible when enabled or in activity mode; its click handler
            // is set below for both modes.
            if(this.controller.closeButton != null && !this.controller.connector.closeButtonEnabled && !this.controller.connector.activityMode) {
               this.controller.closeButton.setVisibility(View.GONE);
            }
         }

         // The close button exists only from here on: the dialog's and the container's wiring ran
         // before this posted build, so it is wired here.
         if(this.controller.closeButton != null) {
            this.controller.closeButton.setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                  PreviewViewBuilder.this.controller.connector.completeScan();
               }
            });
         }

         RelativeLayout.LayoutParams finderParams;
         // A view finder set through setOverlay is moved from any old parent into contentLayout as
         // a 70 dp square at the top centre; LayoutSizer then pushes it down with a top margin.
         if(this.controller.viewFinderLayout != null) {
            if(this.controller.viewFinderLayout.getParent() != null) {
               ((RelativeLayout)this.controller.viewFinderLayout.getParent()).removeView(this.controller.viewFinderLayout);
            }

            finderParams = new RelativeLayout.LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70.0F, this.controller.metrics), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70.0F, this.controller.metrics));
            finderParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            finderParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            this.controller.contentLayout.addView(this.controller.viewFinderLayout, finderParams);
            this.controller.contentLayout.bringChildToFront(this.controller.viewFinderLayout);
         }

         // Sizing is posted rather than done here, while the root becomes visible right away.
         this.controller.updateLayout();
         this.controller.rootLayout.setVisibility(View.VISIBLE);
      } else {
         // Reuse path after a non-activity stop: the content is hidden behind the loading bar
         // until VisibilityRunnable sees a message.
         this.controller.updateLayout();
         this.controller.loadingBar.setVisibility(View.VISIBLE);
         this.controller.contentLayout.setVisibility(View.INVISIBLE);
         // Preview mode 1 keeps the root hidden unless keepPreview is set, as
         // onSurfaceTextureAvailable does for a new surface.
         if(this.controller.connector.previewMode == 1 && !this.controller.connector.keepPreview) {
            this.controller.rootLayout.setVisibility(View.GONE);
         } else {
            this.controller.rootLayout.setVisibility(View.VISIBLE);
         }

         // The surface already exists, so only the preview restarts; the camera is not opened
         // again.
         this.controller.startCamera(false);
      }

      // Added on every run; stopOnMainThread removes it again.
      this.controller.parentView.addOnLayoutChangeListener(this.controller.layoutListener);
   }
}
