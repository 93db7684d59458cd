/*
 * Stand-in for the phone's camera host under Robolectric: it grants (or not) the CAMERA
 * permission, gives Robolectric's ShadowCamera a back camera, hands the preview's TextureView
 * the SurfaceTexture a device would create, and feeds the open camera a preview frame (NV21,
 * 640x480, ShadowCamera's largest default size) holding a QR code that ZXing encodes from text,
 * or makes the image file of a code that the app loads as a still.
 * It sits in the library's package only to find the Camera that the preview opened.
 */
package com.solvilio.cmbsdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import app.camera.Camera1Preview;

public final class CameraHost {
    public static final int WIDTH = 640, HEIGHT = 480;

    private CameraHost() {
    }

    /** Gives the app a back camera (id 0, mounted at 90 degrees) and the CAMERA permission or not. */
    public static void setUp(Application app, boolean granted) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        PackageInfo pkg = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Robolectric grants every permission the app's own package requests, so a denied one is
        // one left out of the list.
        pkg.requestedPermissions = granted ? new String[]{Manifest.permission.CAMERA} : new String[0];
        pkg.requestedPermissionsFlags = granted ? new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED} : new int[0];
    }

    /** The preview's TextureView under root, or null while none is shown. */
    public static TextureView findTexture(View root) {
        if (root instanceof TextureView) {
            return (TextureView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextureView found = findTexture(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The camera reader whose preview the view shows. */
    public static CameraConnector connectorOf(TextureView view) {
        return ((PreviewController) view.getSurfaceTextureListener()).connector;
    }

    /** What a device does once the preview view is on screen: it makes the surface and tells the listener. */
    public static void showSurface(TextureView view) {
        SurfaceTexture surface = new SurfaceTexture(false);
        view.setSurfaceTexture(surface);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, WIDTH, HEIGHT);
    }

    /** Shows the surface; returns the camera the preview then opens, once frames are being decoded. */
    public static Camera openCamera(TextureView view) throws InterruptedException {
        showSurface(view);
        CameraConnector connector = connectorOf(view);
        await(() -> connector.scanState == CameraConnector.State.PREVIEW);
        return ((Camera1Preview) connector.cameraSession).camera;
    }

    /** An NV21 frame: a QR code of text in the middle of a white picture, or blank when text is null. */
    public static byte[] frame(String text) throws WriterException {
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 0x80);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            int left = (WIDTH - code.getWidth()) / 2, top = (HEIGHT - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        frame[(top + y) * WIDTH + left + x] = 0;
                    }
                }
            }
        }
        return frame;
    }

    /** Delivers one preview frame to the camera's frame callback. */
    public static void feed(Camera camera, byte[] frame) {
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** An image file (format "png" or "jpg") of code, black on white with a 20-pixel margin. */
    public static byte[] still(BitMatrix code, String format) throws IOException {
        BufferedImage image = new BufferedImage(code.getWidth() + 40, code.getHeight() + 40, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                boolean dark = x >= 20 && y >= 20 && x < code.getWidth() + 20 && y < code.getHeight() + 20 && code.get(x - 20, y - 20);
                image.setRGB(x, y, dark ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** Pumps the paused main looper until condition holds; the example's launcher waits with it. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        TestHarness.await(condition);
    }
}
