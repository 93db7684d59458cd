package com.solvilio.cmbsdk;

/**
 * Contains list of camera modus
 */
public class CameraMode {
    /**
     * No aimer
     */
    public static final int NO_AIMER = 0;
    /**
     * Passive aimer
     */
    public static final int PASSIVE_AIMER = 1;
    /**
     * Front camera
     */
    public static final int FRONT_CAMERA = 2;
}
