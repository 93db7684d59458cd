/*
 * Handles the messages sent to the controller's result handler. Every message reveals the preview
 * and goes to onFrameMessage; what 1 carries a camera frame to decode, and what 3 carries the
 * decode results.
 */
package com.solvilio.cmbsdk;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

class MessageHandler implements Handler.Callback {
   final PreviewController controller;

   MessageHandler(PreviewController controller) {
      this.controller = controller;
   }

   public boolean handleMessage(Message message) {
      app.decoding.MainThreadRunner.post(new VisibilityRunnable(this));
      PreviewController.dispatchFrameMessage(this.controller, message, 1);
      switch(message.what) {
      case 1:
         // arg1 and arg2 carry the frame's width and height.
         PreviewController.dispatchFrame(this.controller, (byte[])message.obj, message.arg1, message.arg2);
         break;
      case 3:
         this.controller.connector.scanState = CameraConnector.State.STOPPED;
         this.controller.connector.handleResults((ArrayList)message.obj, message.arg1);
      }

      // Returning false lets the Handler's own handleMessage run as well.
      return false;
   }
}
