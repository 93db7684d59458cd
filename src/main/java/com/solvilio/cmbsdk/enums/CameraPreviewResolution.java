package com.solvilio.cmbsdk.enums;

import android.graphics.Point;

/**
 * Camera preview resolutions, in landscape (sensor) orientation: width is the longer side.
 */
public enum CameraPreviewResolution {
    HD(1280, 720),
    FHD(1920, 1080),
    QHD(2560, 1440);

    private final int width;
    private final int height;

    CameraPreviewResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The longer side in pixels. */
    public int getWidth() {
        return width;
    }

    /** The shorter side in pixels. */
    public int getHeight() {
        return height;
    }

    /**
     * Returns (width, height), the size as the sensor delivers it.
     */
    public Point toPoint() {
        return new Point(width, height);
    }

    /**
     * Returns (height, width), the size as shown on a display in portrait.
     */
    public Point toRotatedPoint() {
        return new Point(height, width);
    }
}
