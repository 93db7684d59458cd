/*
 * Click handler for the preview's close button; a click finishes the scan through the dialog's
 * connector.
 */
package com.solvilio.cmbsdk;

import android.view.View;

class ButtonClickListener implements View.OnClickListener {
    final DialogShowListener listener;

    ButtonClickListener(DialogShowListener dialogShowListener) {
        this.listener = dialogShowListener;
    }

    @Override
    public void onClick(View v) {
        listener.connector.completeScan();
    }
}
