/*
 * Posted by MessageHandler for every message. It shows contentLayout again after
 * PreviewViewBuilder's reuse path hid it, and hides the loading bar.
 */
package com.solvilio.cmbsdk;

import android.view.View;

class VisibilityRunnable implements Runnable {
   final MessageHandler owner;

   VisibilityRunnable(MessageHandler owner) {
      this.owner = owner;
   }

   public void run() {
      if(this.owner.controller.contentLayout != null && this.owner.controller.contentLayout.getVisibility() == View.INVISIBLE) {
         this.owner.controller.contentLayout.setVisibility(View.VISIBLE);
      }

      if(this.owner.controller.loadingBar != null && this.owner.controller.loadingBar.getVisibility() == View.VISIBLE) {
         this.owner.controller.loadingBar.setVisibility(View.GONE);
      }

   }
}
