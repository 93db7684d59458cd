/*
 * Click handler for the zoom button found in the inflated scanner layout; each click advances the
 * controller's zoom cycle.
 */
package com.solvilio.cmbsdk;

import android.view.View;

class ZoomButtonListener implements View.OnClickListener {
   final PreviewViewBuilder builder;

   ZoomButtonListener(PreviewViewBuilder builder) {
      this.builder = builder;
   }

   public void onClick(View view) {
      this.builder.controller.cycleZoom();
   }
}
