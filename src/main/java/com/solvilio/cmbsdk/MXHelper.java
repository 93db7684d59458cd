/*
 * Finds out whether an MXconnect app is installed by checking if either of two package ids
 * declares a known service class. getMXConnectApplicationId returns the id to use and prefers the
 * main package over the appconfigtest one. The string constants are the intent actions and status
 * names that go with that app.
 */
package com.solvilio.cmbsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

@SuppressWarnings("WeakerAccess")
public final class MXHelper {

    public static final String ACTION_MX_ATTACHED = "com.solvilio.mxconnect.action.MX_ATTACHED";
    public static final String ACTION_MX_DETACHED = "com.solvilio.mxconnect.action.MX_DETACHED";
    /**
     * Status indicating that a reader configured in MXconnect is available.
     * */
    public static final String READER_AVAILABLE = "com.solvilio.mxconnect.status.READER_AVAILABLE";

    public static String getMXConnectApplicationId(Context context) {
        String applicationId = null;
        // The main package is checked first, so it wins when both are installed; the result is
        // null when neither is.
        if (isMXConnectPackageInstalled(context)) {
            applicationId = "com.solvilio.mxconnect";
        } else if (isMXConnectAppConfigTestInstalled(context)) {
            applicationId = "com.solvilio.mxconnect.appconfigtest";
        }
        return applicationId;
    }

    public static boolean isMXConnectInstalled(Context context) {
        return isMXConnectPackageInstalled(context) || isMXConnectAppConfigTestInstalled(context);
    }

    static boolean isMXConnectPackageInstalled(Context context) {
        return isPackageInstalled(context, "com.solvilio.mxconnect");
    }

    static boolean isMXConnectAppConfigTestInstalled(Context context) {
        return isPackageInstalled(context, "com.solvilio.mxconnect.appconfigtest");
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        final String serviceClassName = "com.solvilio.mxconnect.service.MXConnectService";

        //noinspection SpellCheckingInspection
        ComponentName comp = new ComponentName(packageName, serviceClassName);
        Intent mxConnectService = new Intent();
        mxConnectService.setComponent(comp);
        // With an explicit component set, the query only matches if that exact package declares
        // this service, so an empty list means the package is absent or lacks the service.
        return context.getPackageManager().queryIntentServices(mxConnectService, 0).size() > 0;
    }
}
