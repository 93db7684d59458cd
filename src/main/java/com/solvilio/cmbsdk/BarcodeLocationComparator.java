package com.solvilio.cmbsdk;

import android.view.Surface;

import com.lormebex.BarcodeScanner;

import java.util.Comparator;

/**
 * Orders results by location for the display rotation. ROTATION_90 sorts by p1.y ascending,
 * ROTATION_180 by p4.x descending, ROTATION_270 by p1.y descending, and any other value by p4.x
 * ascending.
 */
class BarcodeLocationComparator implements Comparator {
    private int rotation;

    public BarcodeLocationComparator(int rotation) {
        this.rotation = rotation;
    }

    public int compareLocations(BarcodeScanner.MWResult Lhs, BarcodeScanner.MWResult Rhs) {
        switch (rotation) {
            case Surface.ROTATION_90: {
                return Float.compare(Lhs.locationPoints.p1.y, Rhs.locationPoints.p1.y);
            }
            case Surface.ROTATION_180: {
                return Float.compare(Rhs.locationPoints.p4.x, Lhs.locationPoints.p4.x);
            }
            case Surface.ROTATION_270: {
                return Float.compare(Rhs.locationPoints.p1.y, Lhs.locationPoints.p1.y);
            }

            default: {
                return Float.compare(Lhs.locationPoints.p4.x, Rhs.locationPoints.p4.x);
            }
        }


    }

    @Override
    public int compare(Object Lhs, Object Rhs) {
        // Raw Comparator: every element must be a BarcodeScanner.MWResult, or the cast throws
        // ClassCastException.
        return compareLocations((BarcodeScanner.MWResult)Lhs, (BarcodeScanner.MWResult)Rhs);
    }



}
