/*
 * Click handler for the zoom button built in code in legacy overlay mode; each click advances the
 * controller's zoom cycle.
 */
package com.solvilio.cmbsdk;

import android.view.View;

class ZoomClickListener implements View.OnClickListener {
   final PreviewViewBuilder builder;

   ZoomClickListener(PreviewViewBuilder builder) {
      this.builder = builder;
   }

   public void onClick(View view) {
      this.builder.controller.cycleZoom();
   }
}
