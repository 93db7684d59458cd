package com.solvilio.cmbsdk;

/**
 * Undoes the rebuild state: invisible content is shown and a visible loading bar is removed. Later
 * messages do nothing.
 */
class VisibilityRunnable implements Runnable {
   final MessageHandler owner;

   VisibilityRunnable(MessageHandler owner) {
      this.owner = owner;
   }

   public void run() {
      if(this.owner.controller.contentLayout != null && this.owner.controller.contentLayout.getVisibility() == 4) {
         this.owner.controller.contentLayout.setVisibility(0);
      }

      if(this.owner.controller.loadingBar != null && this.owner.controller.loadingBar.getVisibility() == 0) {
         this.owner.controller.loadingBar.setVisibility(8);
      }

   }
}
