/*
 * Sets up the scanner preview when its dialog appears. It attaches the preview to the container,
 * adds the trigger overlay, updates the resolution, starts the preview, moves key focus, shows
 * progress, and wires the close button. It only reads and configures fields of the connector.
 */
package com.solvilio.cmbsdk;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

class DialogShowListener implements DialogInterface.OnShowListener {
    final CameraConnector connector;

    DialogShowListener(CameraConnector connector){
        this.connector = connector;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if (connector.previewController != null) {
            connector.previewController.setParentView((ViewGroup) connector.previewContainer);
        }
        // The trigger overlay is added when the button is visible or in continuous mode; in
        // continuous mode with the button hidden, the overlay is added but the button is GONE.
        if (connector.previewController != null && (connector.triggerButtonVisible || connector.continuousMode)) {
            connector.previewController.setOverlay(connector.triggerLayout);
            if (connector.triggerButton != null) {
                ImageButton button = connector.triggerButton;
                button.setVisibility(connector.triggerButtonVisible ? View.VISIBLE : View.GONE);
            }
        }

        // Called whether or not a preview controller exists, so previewContainer must be non-null.
        connector.updateResolution(connector.previewContainer.getDisplay());

        if (connector.previewController != null) {
            connector.previewController.start();
        }
        //start attaching key listener to the preview container that was added to activity content
        if (connector.contentView != null) {
            connector.previewContainer.setOnKeyListener(connector.keyListener);
            connector.previewContainer.setFocusableInTouchMode(true);
            connector.previewContainer.requestFocus();
        }

        // Without a trigger button, progress runs for timeoutMs.
        if (!connector.triggerButtonVisible && connector.previewController != null) {
            connector.previewController.showProgress(connector.timeoutMs);
        }

        if (connector.previewController != null && connector.previewController.closeButton != null) {
            connector.previewController.closeButton.setOnClickListener(new ButtonClickListener(this));
        }
    }
}
