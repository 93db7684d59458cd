/*
 * Carries the preview and view sizes that LayoutSizer computed into the later scroll step. When
 * run, it hands a ScrollRunnable built from these values to MainThreadRunner.post, so the scroll
 * happens after the new sizes are set.
 */
package com.solvilio.cmbsdk;

class LayoutPostRunnable implements Runnable {
   final LayoutSizer sizer;
   final float scaledWidth;
   final double measuredWidth;
   final float scaledHeight;
   final double measuredHeight;

   LayoutPostRunnable(LayoutSizer sizer, float scaledWidth, double measuredWidth, float scaledHeight, double measuredHeight) {
      this.sizer = sizer;
      this.scaledWidth = scaledWidth;
      this.measuredWidth = measuredWidth;
      this.scaledHeight = scaledHeight;
      this.measuredHeight = measuredHeight;
   }

   public void run() {
      app.decoding.MainThreadRunner.post(new ScrollRunnable(this));
   }
}
