/*
 * Click handler for the flash button built in code in legacy overlay mode; each click flips the
 * torch through the controller.
 */
package com.solvilio.cmbsdk;

import android.view.View;

class FlashClickListener implements View.OnClickListener {
   final PreviewViewBuilder builder;

   FlashClickListener(PreviewViewBuilder builder) {
      this.builder = builder;
   }

   public void onClick(View view) {
      this.builder.controller.toggleFlash();
   }
}
