/*
 * Drives a camera barcode scan inside a host view and decodes frames with BarcodeScanner. start
 * posts a PreviewViewBuilder to build the views. When the texture surface appears, startCamera
 * opens the camera, onPreviewReady sizes the layout, and restartPreview routes frames to
 * resultHandler, whose MessageHandler passes each frame to scanFrame for decoding on a worker
 * thread. Found results come back as what 3 messages and go to the connector. Crop settings live
 * in connector.percentCrop as left, width, top and height percentages and reach the decoder
 * through updateScanRect. stop tears the scan down on the main thread; decodeStaticImage decodes
 * one encoded image without the camera.
 */
package com.solvilio.cmbsdk;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.solvilio.cmbsdk.enums.CameraPreviewResolution;
import com.solvilio.cmbsdk.mwoverlay.MWOverlay;
import com.lormebex.BarcodeScanner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as the surface listener of the texture view that PreviewViewBuilder creates, so camera
 * start, orientation updates and surface release follow that surface.
 */
class PreviewController implements TextureView.SurfaceTextureListener {
   private Toast toast = null;
   private final WindowManager windowManager;
   final DisplayMetrics metrics;
   final CameraConnector connector;
   RelativeLayout rootLayout;
   RelativeLayout scannerLayout;
   RelativeLayout viewFinderLayout;
   RelativeLayout contentLayout;
   ScrollView scrollView;
   TextureView textureView;
   ProgressBar loadingBar;
   ProgressBar scanProgress;
   ViewGroup parentView;
   ImageButton flashButton;
   ImageButton zoomButton;
   public ImageButton closeButton;
   private boolean flashOn = false;
   /**
    * Number of decode threads currently running. scanFrame starts a new one only while this is
    * below connector.decodeMode, and counts it before it starts; each thread takes itself off.
    */
   private final AtomicInteger decodeCount = new AtomicInteger();
   /**
    * Latest grayscale frame seen, kept with its size and rotation for getPreviewBitmap.
    */
   private byte[] previewData = null;
   public int previewRotation = 0;
   private int previewWidth = 0;
   private int previewHeight = 0;
   /**
    * Clone of the frame that produced the last results, read by getResultBitmap.
    */
   private byte[] resultData = null;
   public int resultRotation = 0;
   private int resultWidth = 0;
   private int resultHeight = 0;
   /**
    * Set by the first onFrameMessage call and never cleared, so only that first message's frame is
    * stored there.
    */
   private boolean frozen = false;
   private int progressValue = 0;
   private Handler progressHandler;
   private PreviewController.ProgressTicker progressTicker;
   /**
    * Frames that reach either QHD dimension are scanned at half size.
    */
   private final int qhdWidth;
   private final int qhdHeight;
   private Handler resultHandler;
   /**
    * True after a pixel crop is applied; getCropRect then returns pixelCrop unchanged.
    */
   private boolean fixedRect;
   /**
    * Crop in percent; updateScanRect overwrites it with the rectangle rotated for the display.
    */
   private Rect scanRect;
   /**
    * Codes that updateScanRect and decodeStaticImage pass to MWBsetScanningRect.
    */
   private final int[] scanCodes;
   final View.OnLayoutChangeListener layoutListener;

   private int getDisplayRotation() {
      return this.windowManager.getDefaultDisplay().getRotation();
   }

   /**
    * Maps a rectangle given as left, top, width and height in percent into the frame for the
    * current display rotation; right and bottom of the result hold width and height. ROTATION_90
    * and unknown values pass it through. Example with left 10, top 20, width 30, height 40:
    * ROTATION_0 gives left 20, top 60, width 40, height 30. ROTATION_180 gives left 40, top 10,
    * width 40, height 30. ROTATION_270 mirrors both axes to left 60, top 40, width 30, height 40.
    */
   private RectF computeRotatedRect(float left, float top, float width, float height) {
      RectF rect;
      switch(this.getDisplayRotation()) {
      case Surface.ROTATION_0:
         rect = new RectF();
         rect.left = top;
         rect.top = 100.0F - (left + width);
         rect.right = height;
         rect.bottom = width;
         break;
      case Surface.ROTATION_90:
      default:
         rect = new RectF(left, top, width, height);
         break;
      case Surface.ROTATION_180:
         rect = new RectF();
         rect.left = 100.0F - (top + height);
         rect.top = left;
         rect.right = height;
         rect.bottom = width;
         break;
      case Surface.ROTATION_270:
         rect = new RectF();
         rect.left = 100.0F - (left + width);
         rect.top = 100.0F - (top + height);
         rect.right = width;
         rect.bottom = height;
      }

      return rect;
   }

   public void setParentView(ViewGroup parentView) {
      this.parentView = parentView;
   }

   /**
    * Only posts the view build; the camera opens later, from onSurfaceTextureAvailable.
    */
   public void start() {
      this.showPreview();
   }

   /**
    * Returns the crop as left, right, top, bottom. The percent form is percentCrop as stored, and
    * a fixed pixel crop is pixelCrop as stored. Otherwise the percentages are applied to the
    * visible view rectangle, which is refreshed into connector.cropRect first. Example: view rect
    * 280, 1000, 0, 720 and percentCrop 10, 80, 20, 60 give left 280 + 72 = 352, right 352 + 576 =
    * 928, top 144 and bottom 144 + 432 = 576.
    */
   public int[] getCropRect(boolean inPercent) {
      int[] crop;
      if(inPercent) {
         crop = new int[]{this.connector.percentCrop.left, this.connector.percentCrop.right, this.connector.percentCrop.top, this.connector.percentCrop.bottom};
      } else if(this.fixedRect) {
         crop = new int[]{this.connector.pixelCrop.left, this.connector.pixelCrop.right, this.connector.pixelCrop.top, this.connector.pixelCrop.bottom};
      } else {
         this.connector.cropRect = this.getViewRect();
         RectF rect = new RectF();
         float width = this.connector.cropRect[1] - this.connector.cropRect[0];
         float height = this.connector.cropRect[3] - this.connector.cropRect[2];
         rect.left = this.connector.cropRect[0] + width * (this.connector.percentCrop.left / 100.0F);
         rect.right = rect.left + width * (this.connector.percentCrop.right / 100.0F);
         rect.top = this.connector.cropRect[2] + height * (this.connector.percentCrop.top / 100.0F);
         rect.bottom = rect.top + height * (this.connector.percentCrop.bottom / 100.0F);
         crop = new int[]{Math.round(rect.left), Math.round(rect.right), Math.round(rect.top), Math.round(rect.bottom)};
      }

      return crop;
   }

   /**
    * crop is ordered left, right, top, bottom. With apply false, nothing is stored and only
    * updateScanRect runs. A pixel crop is converted into left, width, top and height percentages
    * of the view rectangle. Example: with view rect 280, 1000, 0, 720, the crop 352, 928, 144, 576
    * becomes left 10, width 90 - 10 = 80, top 20 and height 80 - 20 = 60. In percent mode,
    * pixelCrop receives the percent values too, and getCropRect does not read it because fixedRect
    * is false.
    */
   public void setCropRect(int[] crop, boolean inPercent, boolean apply) {
      if(apply) {
         this.scanRect.left = this.connector.pixelCrop.left = crop[0];
         this.scanRect.right = this.connector.pixelCrop.right = crop[1];
         this.scanRect.top = this.connector.pixelCrop.top = crop[2];
         this.scanRect.bottom = this.connector.pixelCrop.bottom = crop[3];
         this.fixedRect = !inPercent;
         if(!inPercent) {
            // Convert the pixel crop into percentages of the visible preview area
            this.connector.cropRect = this.getViewRect();
            float width = this.connector.cropRect[1] - this.connector.cropRect[0];
            float height = this.connector.cropRect[3] - this.connector.cropRect[2];
            this.scanRect.left = Math.round((this.connector.pixelCrop.left - this.connector.cropRect[0]) / width * 100.0F);
            this.scanRect.right = Math.round((this.connector.pixelCrop.right - this.connector.cropRect[0]) / width * 100.0F) - this.scanRect.left;
            this.scanRect.top = Math.round((this.connector.pixelCrop.top - this.connector.cropRect[2]) / height * 100.0F);
            this.scanRect.bottom = Math.round((this.connector.pixelCrop.bottom - this.connector.cropRect[2]) / height * 100.0F) - this.scanRect.top;
         }

         this.connector.percentCrop = new Rect(this.scanRect);
      }

      this.updateScanRect();
   }

   /**
    * Returns the visible preview area from computeViewRect as left, right, top, bottom, the order
    * that connector.cropRect uses.
    */
   public int[] getViewRect() {
      Rect rect = this.computeViewRect();
      return new int[]{rect.left, rect.right, rect.top, rect.bottom};
   }

   /**
    * Sets the decoder defaults: the same fixed rectangle for each of the seventeen codes also held
    * in scanCodes, the active codes through applyActiveCodes(false), one parameter, and result
    * type 2, which scanFrame checks for. The constructor calls it; updateScanRect later replaces
    * these rectangles with the crop.
    */
   public void configureDecoder() {
      BarcodeScanner.MWBsetDirection(3);
      Rect rect = new Rect(2, 2, 96, 96);
      BarcodeScanner.MWBsetScanningRect(256, rect);
      BarcodeScanner.MWBsetScanningRect(8, rect);
      BarcodeScanner.MWBsetScanningRect(512, rect);
      BarcodeScanner.MWBsetScanningRect(32, rect);
      BarcodeScanner.MWBsetScanningRect(128, rect);
      BarcodeScanner.MWBsetScanningRect(2, rect);
      BarcodeScanner.MWBsetScanningRect(16, rect);
      BarcodeScanner.MWBsetScanningRect(64, rect);
      BarcodeScanner.MWBsetScanningRect(1, rect);
      BarcodeScanner.MWBsetScanningRect(4, rect);
      BarcodeScanner.MWBsetScanningRect(1024, rect);
      BarcodeScanner.MWBsetScanningRect(2048, rect);
      BarcodeScanner.MWBsetScanningRect(4096, rect);
      BarcodeScanner.MWBsetScanningRect(8192, rect);
      BarcodeScanner.MWBsetScanningRect(16384, rect);
      BarcodeScanner.MWBsetScanningRect(32768, rect);
      BarcodeScanner.MWBsetScanningRect(65536, rect);
      this.connector.commandProcessor.applyActiveCodes(false);
      BarcodeScanner.MWBsetParam(4, 16, 0);
      BarcodeScanner.MWBsetResultType(2);
   }

   /**
    * Finds the part of the preview frame, in preview pixels, that stays visible when the preview
    * is scaled to cover the view. Without a parent view, the display size is used. Equal aspects
    * keep the whole frame. Example: a 1000 by 1000 view and a 1280 by 720 preview give scale 1.389
    * and an overflow of 778 of 1778 scaled pixels (0.4375). The result is the rect 280..1000 by
    * 0..720, a centred 720 by 720 square.
    */
   private Rect computeViewRect() {
      float viewWidth;
      float viewHeight;
      if(this.parentView == null) {
         Point size = new Point(this.metrics.widthPixels, this.metrics.heightPixels);
         viewWidth = size.x;
         viewHeight = size.y;
      } else {
         viewWidth = this.parentView.getWidth();
         viewHeight = this.parentView.getHeight();
      }

      float viewAspect = viewWidth / viewHeight;
      float previewAspect = (float)this.connector.previewPoint.x / this.connector.previewPoint.y;
      Rect rect = new Rect(0, 0, this.connector.previewPoint.x, this.connector.previewPoint.y);
      if(viewAspect > previewAspect) {
         float scale = viewWidth / this.connector.previewPoint.x;
         float overflow = this.connector.previewPoint.y * scale - viewHeight;
         float cropFraction = overflow / (this.connector.previewPoint.y * scale);
         rect.left = 0;
         rect.top = Math.round(cropFraction / 2.0F * this.connector.previewPoint.y);
         rect.right = this.connector.previewPoint.x;
         rect.bottom = Math.round(rect.top + (1.0F - cropFraction) * this.connector.previewPoint.y);
      } else if(viewAspect < previewAspect) {
         float scale = viewHeight / this.connector.previewPoint.y;
         float overflow = this.connector.previewPoint.x * scale - viewWidth;
         float cropFraction = overflow / (this.connector.previewPoint.x * scale);
         rect.left = Math.round(cropFraction / 2.0F * this.connector.previewPoint.x);
         rect.top = 0;
         rect.right = Math.round(rect.left + (1.0F - cropFraction) * this.connector.previewPoint.x);
         rect.bottom = this.connector.previewPoint.y;
      }

      return rect;
   }

   /**
    * Decodes an encoded image into one gray byte per pixel. Returns null when length differs from
    * data.length, when the header gives no positive size, or when decoding fails. Large images are
    * decoded at a power-of-two sample size so that neither side exceeds 3000 pixels.
    */
   private ImageBuffer decodeToGrayscale(byte[] data, int length) {
      if(data.length != length) {
         return null;
      } else {
         BitmapFactory.Options options = new BitmapFactory.Options();
         options.inJustDecodeBounds = true;
         BitmapFactory.decodeByteArray(data, 0, length, options);
         if(options.outHeight > 0 && options.outWidth > 0) {
            int height = options.outHeight;
            int width = options.outWidth;

            // Halve the size until both sides fit into 3000 pixels
            int sampleSize;
            for(sampleSize = 1; width > 3000 || height > 3000; sampleSize *= 2) {
               width /= 2;
               height /= 2;
            }

            // Example: for 8000 by 6000 the loop runs twice, because 4000 by 3000 still has a side
            // over 3000 and 2000 by 1500 fits, so sampleSize is 4.
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, length, options);
            if(decoded == null) {
               return null;
            } else {
               // Drawing into a bitmap of exactly width by height lets getPixels read exactly
               // width * height pixels.
               Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
               Canvas canvas = new Canvas(bitmap);
               canvas.drawBitmap(decoded, 0.0F, 0.0F, new Paint());
               int pixelCount = width * height;
               int[] pixels = new int[pixelCount];
               bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
               ImageBuffer image = new ImageBuffer(width, height);

               for(int index = 0; index < pixelCount; ++index) {
                  int pixel = pixels[index];
                  int gray;
                  // Computes luma from the red, green and blue bytes with the weights 0.299, 0.587
                  // and 0.114; alpha is ignored. For 0xFF8040 this gives 76.2 + 75.1 + 7.3, stored
                  // as 158.
                  if((gray = (int)((pixel >> 16 & 255) * 0.299D + (pixel >> 8 & 255) * 0.587D + (pixel & 255) * 0.114D)) < 0) {
                     gray = 0;
                  }

                  if(gray > 255) {
                     gray = 255;
                  }

                  image.getData()[index] = (byte)gray;
               }

               // Both bitmaps are recycled; only the gray bytes in the ImageBuffer are kept.
               bitmap.recycle();
               decoded.recycle();
               return image;
            }
         } else {
            return null;
         }
      }
   }

   /**
    * Cycles the zoom mode 0 -> 1 -> 2 -> 0 and applies it at once.
    */
   final void cycleZoom() {
      ++this.connector.zoomMode;
      if(this.connector.zoomMode > 2) {
         this.connector.zoomMode = 0;
      }

      this.applyZoom(true);
   }

   /**
    * Flips the requested state even when no torch is available; in that case updateFlash hides the
    * button and sets torchOn to false.
    */
   final void toggleFlash() {
      this.flashOn = !this.flashOn;
      this.updateFlash();
   }

   /**
    * When the torch is unsupported, the button is hidden and connector.torchOn is forced to false.
    */
   private void updateFlash() {
      if(this.connector.cameraSession.isTorchSupported()) {
         if(this.flashButton != null) {
            if(this.flashOn) {
               this.flashButton.setImageResource(R.drawable.flashbuttonon);
            } else {
               this.flashButton.setImageResource(R.drawable.flashbuttonoff);
            }

            this.flashButton.postInvalidate();
         }

         this.connector.cameraSession.setTorch(this.flashOn);
         this.connector.torchOn = this.flashOn;
      } else {
         if(this.flashButton != null) {
            this.flashButton.setVisibility(View.GONE);
         }

         this.connector.torchOn = false;
      }

   }

   /**
    * The overlay is unpaused before the build is posted; the build itself runs later, on the main
    * thread.
    */
   @SuppressLint({"NewApi"})
   private void showPreview() {
      // Without the permission the call returns silently and no view is built.
      if(this.connector.context.getPackageManager().checkPermission("android.permission.CAMERA", this.connector.context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
         this.connector.overlay.setPaused(false);
         app.decoding.MainThreadRunner.post(new PreviewViewBuilder(this));
      }

   }

   /**
    * Sizing runs as a LayoutSizer on the main thread and is followed by the delayed scroll step in
    * ScrollRunnable.
    */
   final void updateLayout() {
      app.decoding.MainThreadRunner.post(new LayoutSizer(this));
   }

   /**
    * Called for each frame message. It records the frame as the current preview, then starts a
    * decode thread only while fewer than decodeMode threads are running and scanning is not
    * stopped; otherwise the frame is not decoded. Example: with decodeMode 2 and two threads still
    * decoding, a third frame only updates previewData.
    */
   private void scanFrame(final byte[] frame, final int width, final int height) {
      // decodeMode doubles as the thread cap, so it is clamped to CommandBase.maxThreads.
      if(this.connector.decodeMode > CommandBase.maxThreads) {
         this.connector.decodeMode = CommandBase.maxThreads;
      }

      if(frame != null) {
         this.previewData = frame;
         this.previewWidth = width;
         this.previewHeight = height;
         if(this.parentView != null) {
            Display display;
            if((display = this.parentView.getDisplay()) != null) {
               this.previewRotation = display.getRotation();
            }
         }
      }

      if(this.decodeCount.get() < this.connector.decodeMode && this.connector.scanState != CameraConnector.State.STOPPED) {
         this.decodeCount.incrementAndGet();
         (new Thread(new Runnable() {
            public void run() {
               if(frame != null) {
                  // The worker decodes a clone, which also becomes resultData on success, so later
                  // writes to frame do not change it.
                  byte[] frameCopy = frame.clone();
                  long startTime;
                  byte[] rawResults;
                  // Example: a 3000 by 2000 frame that reaches either QHD dimension is downsampled
                  // and scanned as 1500 by 1000.
                  if(width < PreviewController.this.qhdWidth && height < PreviewController.this.qhdHeight) {
                     startTime = System.currentTimeMillis();
                     rawResults = BarcodeScanner.MWBscanGrayscaleImage(frameCopy, width, height);
                  } else {
                     // Large frames are scanned at half resolution
                     byte[] halved = app.decoding.ImageDownsampler.downsample(frameCopy, width, height);
                     // Timing starts after downsampling, so decodeTime covers only the scan call.
                     startTime = System.currentTimeMillis();
                     rawResults = BarcodeScanner.MWBscanGrayscaleImage(halved, width / 2, height / 2);
                  }

                  int decodeTime = (int)(System.currentTimeMillis() - startTime);
                  // A stop during the scan discards this thread's result, and the thread releases
                  // its count before returning.
                  if(PreviewController.this.connector.scanState == CameraConnector.State.STOPPED) {
                     PreviewController.this.decodeCount.decrementAndGet();
                     return;
                  }

                  ArrayList<BarcodeScanner.MWResult> results = new ArrayList<>();
                  // Raw bytes are parsed only when the decoder's result type is 2, the type that
                  // configureDecoder sets.
                  if(rawResults != null && BarcodeScanner.MWBgetResultType() == 2) {
                     BarcodeScanner.MWResults decoded = new BarcodeScanner.MWResults(rawResults);

                     for(int index = 0; index < decoded.count; ++index) {
                        results.add(decoded.getResult(index));
                     }
                  }

                  Message message;
                  if(results.size() > 0) {
                     // The first thread that finds results stops scanning, so no new threads
                     // start, and threads that finish later drop their results.
                     PreviewController.this.connector.scanState = CameraConnector.State.STOPPED;
                     PreviewController.this.resultData = frameCopy;
                     PreviewController.this.resultWidth = width;
                     PreviewController.this.resultHeight = height;
                     if(PreviewController.this.parentView != null) {
                        Display display;
                        if((display = PreviewController.this.parentView.getDisplay()) != null) {
                           PreviewController.this.resultRotation = display.getRotation();
                        }
                     }

                     for(BarcodeScanner.MWResult result : results) {
                        BarcodeScanner.MWBsetDuplicate(result.bytes, result.bytesLength);
                     }

                     // The message goes to MessageHandler as what 3, with the result list as obj
                     // and decodeTime in arg1. When resultHandler is null, the message has no
                     // target and is not sent.
                     message = Message.obtain(PreviewController.this.resultHandler, 3, results);
                     if(message != null) {
                        message.arg1 = decodeTime;
                        if(message.getTarget() != null) {
                           message.sendToTarget();
                        }
                     }
                  } else if(PreviewController.this.resultHandler != null) {
                     // MessageHandler's switch has no case for what 4, so this message only
                     // triggers the steps that run for every message.
                     message = Message.obtain(PreviewController.this.resultHandler, 4);
                     if(message != null && message.getTarget() != null) {
                        message.sendToTarget();
                     }
                  }
               }

               // Also reached when frame was null; then the thread only held a slot.
               PreviewController.this.decodeCount.decrementAndGet();
            }
         })).start();
      }
   }

   /**
    * Runs for every message but acts only on the first. It stores a non-null obj as preview data,
    * with arg1 and arg2 as width and height, and records the display rotation.
    */
   private void onFrameMessage(Message message, int mode) {
      if(!this.frozen) {
         this.frozen = true;
         if(message.obj != null) {
            this.previewData = (byte[])message.obj;
            this.previewWidth = message.arg1;
            this.previewHeight = message.arg2;
            if(this.parentView != null) {
               Display display;
               if((display = this.parentView.getDisplay()) != null) {
                  this.previewRotation = display.getRotation();
               }
            }
         }

      }
   }

   /**
    * Opens the camera on the texture view, or, with openCamera false, only restarts the preview.
    * The listener reports back: onOpened leads to onPreviewReady and onError to showError. The
    * zoom button and the decoder's orientation flag are set right after the open call.
    */
   final void startCamera(boolean openCamera) {
      // Created on the first call, on the calling thread's looper, and reused until
      // stopOnMainThread clears it.
      if(this.resultHandler == null) {
         this.resultHandler = new Handler(new MessageHandler(this));
      }

      if(openCamera) {
         try {
            // Resolution order of preference: QHD when useQhd is set, else FHD when useFhd is set,
            // else HD.
            if(this.connector.useQhd) {
               this.connector.cameraSession.setResolution(CameraPreviewResolution.QHD);
            } else if(this.connector.useFhd) {
               this.connector.cameraSession.setResolution(CameraPreviewResolution.FHD);
            } else {
               this.connector.cameraSession.setResolution(CameraPreviewResolution.HD);
            }

            this.connector.cameraSession.open(this.textureView, new app.camera.CameraPreview.Listener() {
               public void onOpened() {
                  PreviewController.this.onPreviewReady();
               }

               public void onError(RuntimeException error) {
                  PreviewController.this.showError(error.getMessage());
               }
            });
            // maxZoom is read from the session only while it still holds -1.
            if(this.connector.maxZoom == -1) {
               this.connector.maxZoom = this.connector.cameraSession.getMaxZoom();
            }

            // A maximum of 100 or less hides the zoom button; above that, the button is shown only
            // when zoomButtonEnabled is set.
            if(this.connector.maxZoom <= 100) {
               if(this.zoomButton != null) {
                  this.zoomButton.setVisibility(View.GONE);
               }
            } else if(this.connector.zoomButtonEnabled && this.zoomButton != null) {
               this.zoomButton.setVisibility(View.VISIBLE);
            }

            // A camera orientation of 270 marks the preview as rotated 180, and a different flag
            // value is passed to the decoder.
            Camera.CameraInfo info = new Camera.CameraInfo();
            this.connector.rotated180 = false;
            Camera.getCameraInfo(app.camera.CameraPreview.useFrontCamera?1:0, info);
            if(info.orientation == 270) {
               BarcodeScanner.MWBenableFlag(0, 24);
               this.connector.rotated180 = true;
            } else {
               BarcodeScanner.MWBenableFlag(0, 16);
            }
         } catch (RuntimeException error) {
            // Any runtime failure while opening ends in showError, which tears the scan down.
            this.showError(error.getMessage());
         }
      } else {
         // Without openCamera the camera is not opened again; only the preview is restarted.
         this.restartPreview();
      }

   }

   /**
    * Callback for a successful open. Without a parent view or display it returns, and the preview
    * is not started. Otherwise the resolution is refreshed before the layout and view rectangle,
    * which read connector.previewPoint, are recomputed. Then the preview restarts, and flash is
    * applied according to isContinuous when no trigger button is shown.
    */
   private void onPreviewReady() {
      if(this.parentView != null) {
         Display display;
         if((display = this.parentView.getDisplay()) != null) {
            this.connector.updateResolution(display);
            this.updateLayout();
            this.connector.cropRect = this.getViewRect();
            this.restartPreview();
            if(!this.connector.triggerButtonVisible) {
               this.connector.applyFlash(this.connector.isContinuous());
            }

         }
      }
   }

   /**
    * Order matters: frames are routed to resultHandler as what 1 only after the preview has
    * started and scanState has been reset to displayState.
    */
   private void restartPreview() {
      try {
         this.connector.cameraSession.startPreview();
         this.connector.scanState = this.connector.displayState;
         this.connector.cameraSession.setFrameHandler(this.resultHandler, 1);
         // Re-applies the current zoom mode without the immediate flag.
         this.applyZoom(false);
      } catch (RuntimeException error) {
         this.showError(error.getMessage());
      }

   }

   /**
    * Shows a long toast or only logs, depending on errorsAsToast, then tears the scan down 100
    * ms later on the main looper.
    */
   private void showError(String message) {
      if(app.camera.CameraPreview.errorsAsToast) {
         // Any earlier toast is cancelled, so only the latest error shows.
         if(this.toast != null) {
            this.toast.cancel();
         }

         this.toast = Toast.makeText(this.connector.context, message, Toast.LENGTH_LONG);
         this.toast.show();
      } else {
         Log.e(app.camera.CameraPreview.TAG, message);
      }

      (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
         public void run() {
            PreviewController.this.connector.completeScan();
            PreviewController.this.clearViews();
            PreviewController.this.connector.cameraSession.close();
         }
      }, 100L);
   }

   /**
    * All teardown runs in one task on the main thread, so stop may be called from any thread.
    */
   private void stopOnMainThread() {
      app.decoding.MainThreadRunner.post(new Runnable() {
         public void run() {
            // scanState is set to STOPPED first, so decode threads still running drop their
            // results and scanFrame starts no more.
            PreviewController.this.connector.scanState = CameraConnector.State.STOPPED;
            PreviewController.this.connector.zoomMode = 0;
            PreviewController.this.setFlash(false);
            // Frames now go to a new Handler with no callback, so they no longer reach
            // MessageHandler.
            PreviewController.this.connector.cameraSession.setFrameHandler(new Handler(), 1);
            if(PreviewController.this.parentView != null) {
               PreviewController.this.parentView.removeOnLayoutChangeListener(PreviewController.this.layoutListener);
            }

            if(PreviewController.this.rootLayout != null) {
               PreviewController.this.connector.overlay.removeOverlay();
               // zoomMode was reset to 0 above, so this sets the zoom back to 100 at once.
               PreviewController.this.applyZoom(true);
               PreviewController.this.connector.cameraSession.stopPreview();
               // In activity mode the view tree is destroyed. Otherwise it is only hidden, and the
               // next PreviewViewBuilder run takes its reuse path.
               if(PreviewController.this.connector.activityMode) {
                  PreviewController.this.clearViews();
               } else {
                  PreviewController.this.rootLayout.setVisibility(View.GONE);
               }

               // Cleared so that the next startCamera creates a new result handler.
               // showProgress(0) hides the progress bar and stops its ticker.
               PreviewController.this.resultHandler = null;
               PreviewController.this.showProgress(0);
            }

         }
      });
   }

   /**
    * Modes 1 and 2 change the zoom only when zoomLow or zoomHigh is at least 100. The button icon
    * updates either way.
    */
   public void applyZoom(boolean immediately) {
      this.connector.updateZoomLimits();
      switch(this.connector.zoomMode) {
      case 0:
         this.connector.cameraSession.setZoom(100, immediately);
         if(this.zoomButton != null) {
            this.zoomButton.setImageResource(R.drawable.zoom);
         }
         break;
      case 1:
         if(this.connector.zoomLow >= 100) {
            this.connector.cameraSession.setZoom(this.connector.zoomLow, immediately);
         }

         if(this.zoomButton != null) {
            this.zoomButton.setImageResource(R.drawable.zoom);
         }
         break;
      case 2:
         if(this.connector.zoomHigh >= 100) {
            this.connector.cameraSession.setZoom(this.connector.zoomHigh, immediately);
         }

         if(this.zoomButton != null) {
            // Only mode 2 shows the zoom_out icon; the next click from there wraps to mode 0 in
            // cycleZoom.
            this.zoomButton.setImageResource(R.drawable.zoom_out);
         }
      }

   }

   /**
    * In preview mode 1 the root stays hidden unless keepPreview is set.
    */
   public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
      app.decoding.MainThreadRunner.post(new Runnable() {
         public void run() {
            if(PreviewController.this.connector.previewMode == 1 && !PreviewController.this.connector.keepPreview) {
               PreviewController.this.rootLayout.setVisibility(View.GONE);
            }

            // Opening waits for the surface, because startCamera hands textureView to the session.
            PreviewController.this.startCamera(true);
         }
      });
   }

   /**
    * Size changes only refresh the display orientation, on the main thread.
    */
   public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
      app.decoding.MainThreadRunner.post(new Runnable() {
         public void run() {
            PreviewController.this.connector.cameraSession.updateDisplayOrientation();
         }
      });
   }

   /**
    * Returning false leaves the surface release to this listener, as the TextureView contract
    * requires. The release runs 200 ms later on the calling thread's looper.
    */
   public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
      (new Handler()).postDelayed(new Runnable() {
         public void run() {
            if(surface != null) {
               surface.release();
            }

         }
      }, 200L);
      return false;
   }

   public void onSurfaceTextureUpdated(SurfaceTexture surface) {
   }

   /**
    * Converts the stored grayscale preview through the camera session. It returns null when no
    * frame is stored or when the conversion throws.
    */
   public Bitmap getPreviewBitmap() {
      if(this.previewData != null) {
         try {
            return this.connector.cameraSession.grayscaleToBitmap(this.previewData, this.previewWidth, this.previewHeight);
         } catch (Exception ignored) {
            return null;
         }
      }

      return null;
   }

   /**
    * Falls back to the preview bitmap when no result frame is stored.
    */
   public Bitmap getResultBitmap() {
      if(this.resultData != null) {
         try {
            return this.connector.cameraSession.grayscaleToBitmap(this.resultData, this.resultWidth, this.resultHeight);
         } catch (Exception ignored) {
            return null;
         }
      } else {
         return this.getPreviewBitmap();
      }
   }

   /**
    * Empties and detaches the built view tree and drops the view references listed below, so the
    * next PreviewViewBuilder run builds everything again. Children are removed before the
    * references are nulled, and the root is taken out of its parent last.
    */
   public void clearViews() {
      if(this.contentLayout != null) {
         this.contentLayout.removeAllViews();
      }

      if(this.scrollView != null) {
         this.scrollView.removeView(this.contentLayout);
      }

      if(this.rootLayout != null) {
         this.rootLayout.removeAllViews();
      }

      this.flashButton = null;
      this.zoomButton = null;
      this.closeButton = null;
      this.scannerLayout = null;
      this.viewFinderLayout = null;
      this.textureView = null;
      this.contentLayout = null;
      this.scrollView = null;
      this.loadingBar = null;
      if(this.rootLayout != null && this.rootLayout.getParent() != null) {
         ((ViewGroup)this.rootLayout.getParent()).removeView(this.rootLayout);
      }

      this.rootLayout = null;
   }

   /**
    * The reference is set on the main thread; PreviewViewBuilder places this view in the content
    * layout, and LayoutSizer positions it.
    */
   public void setOverlay(final RelativeLayout overlay) {
      app.decoding.MainThreadRunner.post(new Runnable() {
         public void run() {
            PreviewController.this.viewFinderLayout = overlay;
         }
      });
   }

   /**
    * Runs a countdown on scanProgress. A running ticker is stopped first; max 0 then hides the
    * bar, and any other value restarts the count from max. Example: with max 1000 the bar shows
    * 750 at once, then 500, 250 and 0 at 250 ms steps, after which ticking stops.
    */
   public void showProgress(int max) {
      if(this.progressHandler != null) {
         this.stopProgressTicker();
      }

      if(this.scanProgress != null) {
         if(max == 0) {
            this.scanProgress.setVisibility(View.GONE);
         } else {
            this.scanProgress.setVisibility(View.VISIBLE);
            this.progressValue = 0;
            this.scanProgress.setMax(max);
            this.startProgressTicker();
         }
      }
   }

   /**
    * The first step runs at once on the calling thread; later steps go through progressHandler on
    * that thread's looper.
    */
   private void startProgressTicker() {
      this.progressHandler = new Handler();
      this.progressTicker = new PreviewController.ProgressTicker(this);
      this.progressTicker.run();
   }

   private void advanceProgress() {
      this.progressValue += 250;
      if(this.scanProgress != null) {
         this.scanProgress.setProgress(this.scanProgress.getMax() - this.progressValue);
      }

   }

   /**
    * Removing the queued ticker and nulling progressHandler also stops a running ticker, since it
    * reposts only while the handler is set.
    */
   private void stopProgressTicker() {
      try {
         if(this.progressHandler != null && this.progressTicker != null) {
            this.progressHandler.removeCallbacks(this.progressTicker);
         }

         this.progressHandler = null;
         this.progressTicker = null;
      } catch (Exception ignored) {
      }

   }

   // Entry points for MessageHandler, which cannot reach the private members
   static void dispatchFrameMessage(PreviewController controller, Message message, int mode) {
      controller.onFrameMessage(message, mode);
   }

   static void dispatchFrame(PreviewController controller, byte[] frame, int width, int height) {
      controller.scanFrame(frame, width, height);
   }

   /**
    * Prepares the decoder and the preview state; nothing is shown until start.
    */
   public PreviewController(ViewGroup parentView, WindowManager windowManager, DisplayMetrics metrics, CameraConnector connector) {
      CameraPreviewResolution resolution;
      this.qhdWidth = (resolution = CameraPreviewResolution.QHD).getWidth();
      this.qhdHeight = resolution.getHeight();
      this.fixedRect = false;
      this.scanRect = new Rect();
      this.scanCodes = new int[]{32, 256, 8, 512, 128, 2, 16, 64, 1, 4, 1024, 2048, 4096, 8192, 16384, 32768, 65536};
      // Reacts only when the parent's bounds actually change. It then refreshes the camera
      // orientation, the resolution, the layout and the visible view rectangle, and pushes the
      // crop to the decoder again.
      this.layoutListener = new View.OnLayoutChangeListener() {
         public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if(left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
               if(PreviewController.this.connector.cameraSession.opened) {
                  PreviewController.this.connector.cameraSession.updateDisplayOrientation();
               }

               if(PreviewController.this.parentView != null) {
                  Display display;
                  if((display = PreviewController.this.parentView.getDisplay()) == null) {
                     return;
                  }

                  PreviewController.this.connector.updateResolution(display);
                  PreviewController.this.updateLayout();
                  PreviewController.this.connector.cropRect = PreviewController.this.getViewRect();
                  if(!PreviewController.this.connector.fullScreen) {
                     // fullScreen is false here, so apply is false as well; the call stores
                     // nothing and only re-sends the current percent crop.
                     PreviewController.this.setCropRect(new int[4], PreviewController.this.connector.fullScreen, false);
                  }

               }
            }
         }
      };
      this.windowManager = windowManager;
      this.metrics = metrics;
      this.connector = connector;
      // The default preview size is HD, rotated for the rotations 0 and 180. It must be set before
      // getViewRect below divides by it.
      if(this.connector.previewPoint == null) {
         switch(this.getDisplayRotation()) {
         case Surface.ROTATION_0:
         case Surface.ROTATION_180:
            this.connector.previewPoint = CameraPreviewResolution.HD.toRotatedPoint();
            break;
         case Surface.ROTATION_90:
         default:
            this.connector.previewPoint = CameraPreviewResolution.HD.toPoint();
         }
      }

      this.setParentView(parentView);
      this.connector.cropRect = this.getViewRect();
      this.configureDecoder();
      // restartPreview copies displayState into scanState, and scanFrame starts no decode thread
      // while scanState is STOPPED.
      this.connector.displayState = CameraConnector.State.STOPPED;
   }

   /**
    * Decodes one encoded image and always reports exactly once through handleResultsBatch. An
    * image that cannot be read reports an empty list with time 0. ROTATION_90 is recorded for both
    * the preview and the result.
    */
   public void decodeStaticImage(byte[] imageData, int length) {
      ImageBuffer image = this.decodeToGrayscale(imageData, length);
      if(image != null) {
         if(image.getData() != null) {
            this.previewData = image.getData();
            this.previewWidth = image.getWidth();
            this.previewHeight = image.getHeight();
            this.previewRotation = Surface.ROTATION_90;
         }

         byte[] rawResults = null;
         int[] codes;
         int codeCount = (codes = this.scanCodes).length;

         // Opens the scanning area to the full image for every code until the next updateScanRect
         // call.
         for(int index = 0; index < codeCount; ++index) {
            BarcodeScanner.MWBsetScanningRect(codes[index], 0.0F, 0.0F, 100.0F, 100.0F);
         }

         int decodeTime = 0;
         // In the multi-level path, decodeTime holds only the last attempt, not the sum. Any
         // levelMode above 1 makes a single pass at level 4.
         if(this.connector.levelMode <= 1) {
            // Try increasing effort levels until something is found
            for(int level = 1; level <= 5; ++level) {
               BarcodeScanner.MWBsetLevel(level);
               long startTime = System.currentTimeMillis();
               rawResults = BarcodeScanner.MWBscanGrayscaleImage(image.getData(), image.getWidth(), image.getHeight());
               decodeTime = (int)(System.currentTimeMillis() - startTime);
               if(rawResults != null) {
                  break;
               }
            }
         } else {
            BarcodeScanner.MWBsetLevel(4);
            long startTime = System.currentTimeMillis();
            rawResults = BarcodeScanner.MWBscanGrayscaleImage(image.getData(), image.getWidth(), image.getHeight());
            decodeTime = (int)(System.currentTimeMillis() - startTime);
         }

         // The configured effort is restored whatever the outcome.
         BarcodeScanner.MWBsetLevel(this.connector.decoderEffort);
         if(rawResults != null) {
            BarcodeScanner.MWResults decoded;
            if((decoded = new BarcodeScanner.MWResults(rawResults)).count > 0) {
               if(image.getData() != null) {
                  this.resultData = image.getData();
                  this.resultWidth = image.getWidth();
                  this.resultHeight = image.getHeight();
                  this.resultRotation = Surface.ROTATION_90;
               }

               ArrayList<BarcodeScanner.MWResult> results = new ArrayList<>();

               for(int index = 0; index < decoded.count; ++index) {
                  results.add(decoded.getResult(index));
               }

               this.connector.handleResultsBatch(results, decodeTime);
            } else {
               this.connector.handleResultsBatch(new ArrayList<BarcodeScanner.MWResult>(), decodeTime);
            }
         } else {
            this.connector.handleResultsBatch(new ArrayList<BarcodeScanner.MWResult>(), decodeTime);
         }
      } else {
         this.connector.handleResultsBatch(new ArrayList<BarcodeScanner.MWResult>(), 0);
      }
   }

   /**
    * Pushes connector.percentCrop to the decoder as scanning rectangles for every code in
    * scanCodes, and then sets or clears the target rectangle. Percentages of the whole texture are
    * mapped to percentages of the visible scroll window through an offset and a scale per axis. It
    * needs rootLayout, and with it textureView and scrollView, to be set.
    */
   public void updateScanRect() {
      if(this.rootLayout != null) {
         // The offset is the fraction hidden on one side and the scale is the fraction visible. A
         // 1080 by 1920 texture in a 1080 by 1440 window gives offsetY 0.125 and scaleY 0.75, with
         // 0 and 1 for x.
         float offsetX = (this.textureView.getWidth() - this.scrollView.getWidth()) / 2.0F / this.textureView.getWidth();
         float offsetY = (this.textureView.getHeight() - this.scrollView.getHeight()) / 2.0F / this.textureView.getHeight();
         float scaleX = (float)this.scrollView.getWidth() / this.textureView.getWidth();
         float scaleY = (float)this.scrollView.getHeight() / this.textureView.getHeight();
         // When the texture is taller than wide, the x and y factors swap; the example then has
         // offsetX 0.125 and scaleX 0.75.
         if(this.textureView.getWidth() < this.textureView.getHeight()) {
            float swap = offsetY;
            offsetY = offsetX;
            offsetX = swap;
            swap = scaleY;
            scaleY = scaleX;
            scaleX = swap;
         }

         // percentCrop is read as left, top, width and height.
         RectF rotated = this.computeRotatedRect(this.connector.percentCrop.left, this.connector.percentCrop.top, this.connector.percentCrop.right, this.connector.percentCrop.bottom);
         this.scanRect = new Rect(Math.round(rotated.left), Math.round(rotated.top), Math.round(rotated.right), Math.round(rotated.bottom));

         for(int index = 0; index < this.scanCodes.length; ++index) {
            // Each value reduces to (offset + percent / 100 * scale) * 100 for a position and to
            // percent * scale for a size. With offsetX 0.125 and scaleX 0.75, left 20 becomes 27.5
            // and width 40 becomes 30.
            BarcodeScanner.MWBsetScanningRect(this.scanCodes[index], (offsetX + this.scanRect.left / 100.0F * (this.textureView.getWidth() * scaleX) / this.textureView.getWidth()) * 100.0F, (offsetY + this.scanRect.top / 100.0F * (this.textureView.getHeight() * scaleY) / this.textureView.getHeight()) * 100.0F, this.scanRect.right / 100.0F * (this.textureView.getWidth() * scaleX) / this.textureView.getWidth() * 100.0F, this.scanRect.bottom / 100.0F * (this.textureView.getWidth() * scaleY) / this.textureView.getWidth() * 100.0F);
         }

         // The default target is used unless useRoiCustom is set; a custom target is used only
         // when at least one of its four values is non-zero.
         if(this.connector.targetDecoding && (this.connector.roiCenterX != 0 || this.connector.roiCenterY != 0 || this.connector.roiWidth != 0 || this.connector.roiHeight != 0 || !this.connector.useRoiCustom)) {
            float centerX;
            float centerY;
            float targetWidth;
            float targetHeight;
            if(this.connector.useRoiCustom) {
               centerX = this.connector.roiCenterX;
               centerY = this.connector.roiCenterY;
               targetWidth = this.connector.roiWidth;
               targetHeight = this.connector.roiHeight;
            } else {
               // The default target is 1 by 1 percent, centred at 50, 50.
               centerX = 50.0F;
               centerY = 50.0F;
               targetWidth = 1.0F;
               targetHeight = 1.0F;
            }

            // Clipping example: centre 5 and width 20 give left -5, so the width becomes 15 and
            // the left 0. Centre 95 and width 20 give left 85 and width 15.
            float targetTop = centerY - targetHeight / 2.0F;
            float targetLeft = centerX - targetWidth / 2.0F;
            boolean leftClipped = targetLeft < 0.0F;
            boolean topClipped = targetTop < 0.0F;
            // Clip the target rectangle to the 0..100 range
            if(!leftClipped) {
               if(targetLeft + targetWidth > 100.0F) {
                  targetWidth = 100.0F - targetLeft;
               }
            } else {
               targetWidth = targetLeft + targetWidth;
            }

            if(!topClipped) {
               if(targetTop + targetHeight > 100.0F) {
                  targetHeight = 100.0F - targetTop;
               }
            } else {
               targetHeight = targetTop + targetHeight;
            }

            if(leftClipped) {
               targetLeft = 0.0F;
            }

            if(topClipped) {
               targetTop = 0.0F;
            }

            RectF target = this.computeRotatedRect(targetLeft, targetTop, targetWidth, targetHeight);
            BarcodeScanner.MWBsetTargetRect((offsetX + target.left / 100.0F * (this.textureView.getWidth() * scaleX) / this.textureView.getWidth()) * 100.0F, (offsetY + target.top / 100.0F * (this.textureView.getHeight() * scaleY) / this.textureView.getHeight()) * 100.0F, target.right / 100.0F * (this.textureView.getWidth() * scaleX) / this.textureView.getWidth() * 100.0F, target.bottom / 100.0F * (this.textureView.getWidth() * scaleY) / this.textureView.getWidth() * 100.0F);
         } else {
            // Zeros are passed when target decoding is off, or when a custom target is requested
            // with all four values zero.
            BarcodeScanner.MWBsetTargetRect(0.0F, 0.0F, 0.0F, 0.0F);
         }
      }

   }

   /**
    * Acts only once the view tree exists. Deactivating stops scanning, pauses the overlay and
    * removes it if attached. Activating sets PREVIEW, so scanFrame can start decode threads again;
    * it also unpauses the overlay, attaches it to the texture view, and in OM_CMB mode adds the
    * view finder to the scanner layout.
    */
   public void setActive(boolean active) {
      if(this.rootLayout != null) {
         if(!active) {
            this.connector.scanState = CameraConnector.State.STOPPED;
            this.connector.overlay.setPaused(true);
            if(this.connector.overlay.isAttached() && this.connector.scanState == CameraConnector.State.STOPPED) {
               this.connector.overlay.removeOverlay();
            }
         } else {
            this.connector.scanState = CameraConnector.State.PREVIEW;
            this.connector.overlay.setPaused(false);
            if(!this.connector.overlay.isAttached() && this.connector.scanState != CameraConnector.State.STOPPED) {
               this.connector.overlay.addOverlay(this.connector.context.getResources().getDisplayMetrics(), this.textureView);
            }

            if(MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB && this.scannerLayout != null) {
               this.connector.overlay.addViewFinderToView(this.scannerLayout, this.connector.activityMode);
            }
         }

      }
   }

   /**
    * Toggles only when the requested state differs from the current one, so repeated calls with
    * the same value do nothing.
    */
   public void setFlash(boolean on) {
      if(this.flashOn != on) {
         this.toggleFlash();
      }

   }

   /**
    * Returns at once; the teardown runs later on the main thread.
    */
   public void stop() {
      this.stopOnMainThread();
   }

   /**
    * Holds the controller weakly, so a queued ticker does not keep it reachable. Each run advances
    * the countdown and reposts the current ticker after 250 ms while progress is below max and
    * progressHandler is set.
    */
   private static class ProgressTicker implements Runnable {
      final WeakReference<PreviewController> controller;

      public ProgressTicker(PreviewController controller) {
         this.controller = new WeakReference<>(controller);
      }

      public void run() {
         PreviewController owner;
         if((owner = this.controller.get()) != null) {
            owner.advanceProgress();
            if(owner.progressValue < owner.scanProgress.getMax() && owner.progressHandler != null) {
               owner.progressHandler.postDelayed(owner.progressTicker, 250L);
            }
         }
      }
   }
}
