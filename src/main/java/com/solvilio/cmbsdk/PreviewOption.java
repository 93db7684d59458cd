package com.solvilio.cmbsdk;

/**
 * A set of flags representing various preview options.
 */
public class PreviewOption {
    /**
     *  The default options.
     */
    public static final int DEFAULTS = 0x00000000;

    /**
     *  Do not show zoom button in the preview.
     */
    public static final int NO_ZOOM_BUTTON = 0x00000001;

    /**
     * Do not show illumination button in the preview.
     */
    public static final int NO_ILLUMINATION_BUTTON = 0x00000002;

    /**
     * Use a hardware trigger.
     */
    public static final int HARDWARE_TRIGGER = 0x00000004;

    /**
     * Start preview from a paused state.
     */
    public static final int PAUSED = 0x00000008;

    /**
     * Always show the preview.
     */
    public static final int ALWAYS_SHOW = 0x00000010;

    /**
     * Sets high image resolution.
     */
    public static final int HIGH_RESOLUTION = 0x00000020;

    /**
     * Sets high frame rate.
     */
    public static final int HIGH_FRAME_RATE = 0x00000040;

    /**
     * Shows the close button.
     */
    public static final int SHOW_CLOSE_BUTTON = 0x00000080;

    /**
     * Keeps the preview shown in the paused state.
     */
    public static final int KEEP_PREVIEW_IN_PAUSED_STATE = 0x00000100;

    /**
     * Sets qHD resolution.
     */
    public static final int QHD_RESOLUTION = 0x00000200;
}
