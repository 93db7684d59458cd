/*
 * Final step of a layout pass, run on the main thread after LayoutSizer's new sizes are set. It
 * recomputes the decoder scan rectangle and scrolls by half the overflow, so a 1316-pixel-wide
 * preview in a 1080-pixel view scrolls to x 118. It then re-attaches the overlay to the texture
 * view, unpauses it, and asks the root to lay out again.
 */
package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.mwoverlay.MWOverlay;

class ScrollRunnable implements Runnable {
   final LayoutPostRunnable runnable;

   ScrollRunnable(LayoutPostRunnable runnable) {
      this.runnable = runnable;
   }

   public void run() {
      if(this.runnable.sizer.controller.rootLayout != null) {
         this.runnable.sizer.controller.updateScanRect();
         // Center the oversized preview inside the visible area
         this.runnable.sizer.controller.scrollView.scrollTo((int)(this.runnable.scaledWidth / 2.0F - this.runnable.measuredWidth / 2.0D), (int)(this.runnable.scaledHeight / 2.0F - this.runnable.measuredHeight / 2.0D));
         // The overlay is removed and added again so that it is attached to the resized texture
         // view.
         this.runnable.sizer.controller.connector.overlay.removeOverlay();
         this.runnable.sizer.controller.connector.overlay.addOverlay(this.runnable.sizer.controller.connector.context.getResources().getDisplayMetrics(), this.runnable.sizer.controller.textureView);
         if(MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB && this.runnable.sizer.controller.scannerLayout != null) {
            this.runnable.sizer.controller.connector.overlay.addViewFinderToView(this.runnable.sizer.controller.scannerLayout, this.runnable.sizer.controller.connector.activityMode);
         }

         this.runnable.sizer.controller.connector.overlay.setPaused(false);
         this.runnable.sizer.controller.rootLayout.requestLayout();
      }

   }
}
