/*
 * Volume up and down trigger scanning: a release starts the preview when none is running,
 * otherwise it completes the scan.
 */
package com.solvilio.cmbsdk;

import android.view.KeyEvent;
import android.view.View;

class VolumeKeyListener implements View.OnKeyListener {
    final KeyListenerAttacher attacher;

    VolumeKeyListener(KeyListenerAttacher keyListenerAttacher){
        this.attacher = keyListenerAttacher;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
                || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
            // Only ACTION_UP acts, so one press toggles once.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (!attacher.connector.previewing) {
                    attacher.connector.startPreview(false);
                } else {
                    attacher.connector.completeScan();
                }
            }
            // Both key-down and key-up are consumed, so the system volume does not change while
            // this listener has focus.
            return true;
        }
        return false;
    }
}
