/*
 * Sizes the preview views to the parent view so that the camera preview covers it at the camera's
 * aspect ratio. The texture view and content layout get the enlarged size, while the scroll view
 * and root keep the parent's size, so the overflow stays hidden. Buttons, the scanner layout and
 * the view finder are then placed relative to the visible window. Last, a LayoutPostRunnable is
 * posted, which scrolls the content to its centre and refreshes the scan rectangle and the
 * overlay.
 */
package com.solvilio.cmbsdk;

import android.os.Handler;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.solvilio.cmbsdk.mwoverlay.MWOverlay;

class LayoutSizer implements Runnable {
   final PreviewController controller;

   LayoutSizer(PreviewController controller) {
      this.controller = controller;
   }

   /**
    * Runs on the main thread through updateLayout. It does nothing until the root, the parent and
    * the parent's display all exist.
    */
   public void run() {
      if(this.controller.rootLayout != null && this.controller.parentView != null) {
         if(this.controller.parentView.getDisplay() == null) {
            return;
         }

         double measuredWidth = this.controller.parentView.getMeasuredWidth();
         double measuredHeight = this.controller.parentView.getMeasuredHeight();
         // aspect is preview height over width; for example, a 720 by 1280 preview point gives
         // 1280 / 720 = 1.778.
         double aspect = (float)this.controller.connector.previewPoint.y / this.controller.connector.previewPoint.x;
         float scaledHeight;
         float scaledWidth;
         // Scale the preview so it covers the whole parent view
         if(measuredWidth * aspect >= measuredHeight) {
            scaledHeight = Math.round(measuredWidth * aspect);
            scaledWidth = Math.round(measuredWidth);
         } else {
            // Example: a 1080 by 2340 parent with aspect 1.778 gives 1080 * 1.778 = 1920, which is
            // less than 2340, so this branch sizes the preview to 1316 by 2340. That is 236 px
            // wider than the view.
            scaledWidth = Math.round(measuredHeight / aspect);
            scaledHeight = Math.round(measuredHeight);
         }

         RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams((int)Math.round(measuredWidth), (int)Math.round(measuredHeight));
         this.controller.scrollView.setLayoutParams(scrollParams);

         // A failure while resizing the root is ignored, so the remaining views are still sized.
         try {
            ViewGroup.LayoutParams rootParams = this.controller.rootLayout.getLayoutParams();
            if(rootParams != null) {
               rootParams.width = scrollParams.width;
               rootParams.height = scrollParams.height;
               this.controller.rootLayout.setLayoutParams(rootParams);
            }
         } catch (Exception ignored) {
         }

         this.controller.contentLayout.setLayoutParams(new FrameLayout.LayoutParams(Math.round(scaledWidth), Math.round(scaledHeight)));
         this.controller.textureView.setLayoutParams(new RelativeLayout.LayoutParams(Math.round(scaledWidth), Math.round(scaledHeight)));
         // In legacy mode each button margin is 6 dp plus half the overflow, which places the
         // button 6 dp inside the visible window. With 236 px of horizontal overflow and density
         // 3, the right margin is 118 + 18 = 136.
         if(MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {
            RelativeLayout.LayoutParams params;
            int margin;
            if(this.controller.connector.flashButtonEnabled && this.controller.flashButton != null) {
               margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0F, this.controller.metrics);
               params = (RelativeLayout.LayoutParams)this.controller.flashButton.getLayoutParams();
               params.topMargin = (int)(scaledHeight / 2.0F - measuredHeight / 2.0D) + margin;
               params.rightMargin = (int)((scaledWidth - measuredWidth) / 2.0D) + margin;
               this.controller.flashButton.setLayoutParams(params);
            }

            if(this.controller.connector.zoomButtonEnabled && this.controller.zoomButton != null) {
               params = (RelativeLayout.LayoutParams)this.controller.zoomButton.getLayoutParams();
               margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0F, this.controller.metrics);
               params.topMargin = (int)((scaledHeight - measuredHeight) / 2.0D) + margin;
               params.leftMargin = (int)((scaledWidth - measuredWidth) / 2.0D) + margin;
               this.controller.zoomButton.setLayoutParams(params);
            }

            if((this.controller.connector.closeButtonEnabled || this.controller.connector.activityMode) && this.controller.closeButton != null) {
               params = (RelativeLayout.LayoutParams)this.controller.closeButton.getLayoutParams();
               margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0F, this.controller.metrics);
               // This top margin moves the top-aligned close button to the visible bottom: half
               // the vertical overflow plus the view height, minus its own size and 6 dp.
               params.topMargin = (int)((scaledHeight - measuredHeight) / 2.0D + measuredHeight) - params.width - margin;
               params.rightMargin = (int)((scaledWidth - measuredWidth) / 2.0D) + margin;
               this.controller.closeButton.setLayoutParams(params);
            }
         } else if(this.controller.scannerLayout != null) {
            RelativeLayout.LayoutParams scannerParams;
            scannerParams = (RelativeLayout.LayoutParams)this.controller.scannerLayout.getLayoutParams();
            scannerParams.height = (int)measuredHeight;
            scannerParams.width = (int)measuredWidth;
            scannerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.controller.scannerLayout.setLayoutParams(scannerParams);
         }

         if(this.controller.viewFinderLayout != null) {
            RelativeLayout.LayoutParams finderParams = (RelativeLayout.LayoutParams)this.controller.viewFinderLayout.getLayoutParams();
            // The top margin places the view finder 74 dp above the visible bottom: it moves 6 dp
            // down, then 80 dp up.
            finderParams.topMargin = (int)((scaledHeight - measuredHeight) / 2.0D + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0F, this.controller.metrics) + measuredHeight - (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80.0F, this.controller.metrics));
            this.controller.viewFinderLayout.setLayoutParams(finderParams);
         }

         (new Handler()).postDelayed(new LayoutPostRunnable(this, scaledWidth, measuredWidth, scaledHeight, measuredHeight), 1L);
      }

   }
}
