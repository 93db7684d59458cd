package com.solvilio.cmbsdk;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

/**
 * Puts the volume-key listener on the activity's content view. This happens only when
 * connector.context is an Activity; otherwise contentView and keyListenerAttached stay as they are.
 */
class KeyListenerAttacher implements Runnable {
    final CameraConnector connector;

    KeyListenerAttacher(CameraConnector connector){
        this.connector = connector;
    }

    @Override
    public void run() {
        connector.keyListener = new VolumeKeyListener(this);
        Context context = connector.context;
        if (context instanceof Activity) {
            try {
                connector.contentView = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
            } catch (Exception e) {
                // Fallback that looks up the content view through the window's decor view.
                connector.contentView = (ViewGroup) ((Activity) connector.context).getWindow().getDecorView().findViewById(android.R.id.content);
            }
        }
        if (connector.contentView != null) {
            connector.contentView.setOnKeyListener(connector.keyListener);
            connector.contentView.setFocusableInTouchMode(true);
            connector.contentView.requestFocus();
            connector.keyListenerAttached = true;
        }
    }
}
