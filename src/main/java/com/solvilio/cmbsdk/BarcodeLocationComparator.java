package com.solvilio.cmbsdk;

import com.lormebex.BarcodeScanner;

import java.util.Comparator;

/**
 * Orders results by location. Mode 1 sorts by p1.y ascending, 2 by p4.x descending, 3 by p1.y
 * descending, and any other value by p4.x ascending.
 */
class BarcodeLocationComparator implements Comparator {
    private int mode;

    public BarcodeLocationComparator(int NewMode) {
        mode = NewMode;
    }

    public int compareLocations(BarcodeScanner.MWResult Lhs, BarcodeScanner.MWResult Rhs) {
        switch (mode) {
            case 1: {
                return Float.compare(Lhs.locationPoints.p1.y, Rhs.locationPoints.p1.y);
            }
            case 2: {
                return Float.compare(Rhs.locationPoints.p4.x, Lhs.locationPoints.p4.x);
            }
            case 3: {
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
