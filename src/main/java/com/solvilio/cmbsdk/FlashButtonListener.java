/*
 * Click handler for the flash button taken from the inflated scanner layout; each click toggles
 * the torch through the controller.
 */
package com.solvilio.cmbsdk;

import android.view.View;

class FlashButtonListener implements View.OnClickListener {
   final PreviewViewBuilder builder;

   FlashButtonListener(PreviewViewBuilder builder) {
      this.builder = builder;
   }

   public void onClick(View view) {
      this.builder.controller.toggleFlash();
   }
}
