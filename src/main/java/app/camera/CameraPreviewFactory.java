/*
 * Chooses the preview implementation: Camera2Preview when the camera facing the way useFrontCamera
 * asks reports a LIMITED or higher hardware level, and Camera1Preview otherwise. createPreview
 * asks isCamera2Supported, which builds the accepted levels for the running API and hands them to
 * isLevelSupported, which finds the camera and compares its level.
 */
package app.camera;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.view.WindowManager;

import java.util.Arrays;

/**
 * Factory for camera preview strategy
 */
public class CameraPreviewFactory {
    /**
     * LEVEL_3 exists only from API 24, so it is accepted only there, and LEGACY is never accepted.
     * Each array must stay in ascending constant order, since isLevelSupported searches it with
     * Arrays.binarySearch.
     */
    private static boolean isCamera2Supported(Context context) {
        if (Build.VERSION.SDK_INT >= 24) {
            return isLevelSupported(context, new int[]{
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3
            });
        } else {
            return isLevelSupported(context, new int[]{
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
            });
        }
    }

    /**
     * useFrontCamera must be set before this call, since it decides which camera's level is
     * checked.
     */
    public static CameraPreview createPreview(Context context) {
        if (isCamera2Supported(context)) {
            return createCamera2(context);
        } else {
            return createCamera1(context);
        }
    }

    private static Camera1Preview createCamera1(Context context) {
        if (context == null) {
            return null;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Resources r = context.getResources();
        return new Camera1Preview(windowManager, r);
    }

    private static Camera2Preview createCamera2(Context context) {
        if (context == null) {
            return null;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Resources r = context.getResources();
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        return new Camera2Preview(windowManager, r, cameraManager);
    }

    /**
     * Takes the first camera whose facing matches useFrontCamera. With no match, the last camera
     * listed is checked; with no cameras at all, the result is false.
     */
    private static boolean isLevelSupported(Context context, int[] supportedLevels) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return false;
        }
        CameraCharacteristics result = null;
        try {
            for (String id : manager.getCameraIdList()) {
                result = manager.getCameraCharacteristics(id);
                Integer facing = result.get(CameraCharacteristics.LENS_FACING);
                if (facing != null) {
                    if (facing.intValue() == CameraCharacteristics.LENS_FACING_FRONT && CameraPreview.useFrontCamera) {
                        break;
                    }
                    if (facing.intValue() == CameraCharacteristics.LENS_FACING_BACK && !CameraPreview.useFrontCamera) {
                        break;
                    }
                }
            }
        } catch (CameraAccessException | IllegalArgumentException e) {
            return false;
        }
        if (result == null) {
            return false;
        } else {
            // Levels ordered from least to most capable; unlike supportedLevels, this is not in
            // numeric order.
            int[] sortedLevels;
            if (Build.VERSION.SDK_INT >= 24) {
                sortedLevels = new int[]{
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3
                };
            } else {
                sortedLevels = new int[]{
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
                };
            }
            int deviceLevel = result.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            if (Arrays.binarySearch(supportedLevels, deviceLevel) >= 0) {
                return true;
            }
            // Otherwise walk up from the weakest level: meeting an accepted level first gives
            // true, and meeting the device's own level first gives false. Example: a LEGACY device
            // stops at the first entry and gets false, while a level absent from this list reaches
            // LIMITED and gets true.
            for (int sortedLevel : sortedLevels) {
                if (Arrays.binarySearch(supportedLevels, sortedLevel) >= 0) {
                    return true;
                } else if (sortedLevel == deviceLevel) {
                    return false;
                }
            }
            return false;
        }
    }
}
