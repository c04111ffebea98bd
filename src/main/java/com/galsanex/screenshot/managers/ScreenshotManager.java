/*
 * Captures one screenshot of the device display through the MediaProjection API and delivers it as
 * a Bitmap to registered listeners. requestScreenshotPermission opens the system consent screen
 * with request code 2. The host forwards the answer to onActivityResult, which keeps the returned
 * Intent for reuse. takeScreenshot turns that Intent into a projection, sizes an ImageReader to
 * the real display and mirrors the screen into it through a virtual display. The first frame
 * triggers onImageAvailable, which stops the projection, converts the frame on the computation
 * scheduler and notifies listeners on the main thread.
 */
package com.galsanex.screenshot.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

public class ScreenshotManager extends MediaProjection.Callback implements ImageReader.OnImageAvailableListener {

    private static final String SCREENCAP_NAME = "screencap";
    private static final int VIRTUAL_DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static ScreenshotManager INSTANCE;
    private int REQUEST_CODE = 2;

    /**
     * The consent result, kept after an accepted request and reused by every later takeScreenshot;
     * it is set back to null when consent is refused.
     */
    private Intent mIntent;
    private String fileName = "";
    private String filePath = "";
    private String fileType = "";

    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ImageReader.OnImageAvailableListener mImageAvailableListener;
    private ImageReader imageReader;
    /**
     * Real display size in pixels taken at the last takeScreenshot call, and used again when
     * cropping the captured frame.
     */
    private int width;
    private int height;

    private Set<PermissionListener> permissionListeners = new HashSet<>();
    private Set<Listener> listeners = new HashSet<>();

    public static ScreenshotManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ScreenshotManager();
        }
        return INSTANCE;
    }

    public void addPermissionListener(PermissionListener permissionListener) {
        this.permissionListeners.add(permissionListener);
    }

    public void removePermissionListener(PermissionListener permissionListener) {
        this.permissionListeners.remove(permissionListener);
    }

    public Set<PermissionListener> getPermissionListener() {
        return permissionListeners;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public Set<Listener> getListener() {
        return listeners;
    }

    /**
     * With a stored grant, listeners are told at once; otherwise the consent screen opens and its
     * answer must be forwarded to onActivityResult.
     */
    public void requestScreenshotPermission(Activity activity) {
        if (mIntent == null){
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (mediaProjectionManager != null) {
                activity.startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);
            }
        } else {
            for (PermissionListener permissionListener : getPermissionListener()) {
                permissionListener.onScreenshotPermissionStatus(true, false);
            }
        }
    }

    /**
     * Takes resultCode before requestCode, the reverse of the platform's onActivityResult order,
     * so callers must swap them.
     */
    public void onActivityResult(int resultCode, int requestCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (resultCode != Activity.RESULT_OK || data == null) {
                mIntent = null;
                for (PermissionListener permissionListener : getPermissionListener()) {
                    permissionListener.onScreenshotPermissionStatus(false, false);
                }
            } else {
                mIntent = data;
                for (PermissionListener permissionListener : getPermissionListener()) {
                    permissionListener.onScreenshotPermissionStatus(true, false);
                }
            }
        }
    }

    public void takeScreenshot(final Context context) {
        if (getListener().isEmpty()) {
            Toast.makeText(context, "Please set screenshot listener first", Toast.LENGTH_SHORT).show();
            return;
        }
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (mediaProjectionManager != null) {
            // The stored Intent is passed with RESULT_OK because only accepted results are kept;
            // requestScreenshotPermission must have succeeded first.
            mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, mIntent);
        }

        if (mediaProjection != null) {
            mediaProjection.registerCallback(this, null);

            int density = context.getResources().getDisplayMetrics().densityDpi;
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            final Point size = new Point();
            // getRealSize includes the system bar areas, so the capture covers the whole screen.
            display.getRealSize(size);
            width = size.x;
            height = size.y;
            // Up to two frames may be held, but only the latest one is read.
            imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
            imageReader.setOnImageAvailableListener(this, null);

            try {
                // The virtual display renders into the reader's surface, and the first frame that
                // arrives triggers onImageAvailable.
                virtualDisplay = mediaProjection.createVirtualDisplay(SCREENCAP_NAME, width, height, density, VIRTUAL_DISPLAY_FLAGS, imageReader.getSurface(), null, null);
            } catch (SecurityException e) {
                // Undoes the setup and reports the security error as a failed capture.
                mediaProjection.stop();
                imageReader.close();
                for (Listener listener : getListener()) {
                    listener.onScreenshotCaptureStatus(false, null, e.getMessage());
                }
            }
        }
    }

    /**
     * Only clears the listener sets; the projection and display are released in onImageAvailable.
     */
    public void onDestroy() {
        listeners.clear();
        permissionListeners.clear();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (imageReader != null) {
            imageReader.setOnImageAvailableListener(null, null);
        }

        if (mediaProjection != null) {
            mediaProjection.unregisterCallback(this);
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // Capture ends at the first frame: the projection stops and the virtual display is
        // released before any conversion.
        mediaProjection.stop();

        if (virtualDisplay != null) {
            virtualDisplay.release();
        }

        Observable.<Bitmap>create(emitter -> {
            Bitmap bitmap = null;
            final Image image = reader.acquireLatestImage();

            if (image != null) {
                final Image.Plane[] planes = image.getPlanes();
                final ByteBuffer buffer = planes[0].getBuffer();
                final int pixelStride = planes[0].getPixelStride();
                final int rowStride = planes[0].getRowStride();
                // Rows may be wider than the image. Example: width 1080, pixelStride 4 and
                // rowStride 4352 give rowPadding 32 bytes, so the padded bitmap is 1088 pixels
                // wide before it is cropped back to 1080.
                final int rowPadding = rowStride - pixelStride * this.width;

                final Bitmap bitmapPadding = Bitmap.createBitmap(this.width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                bitmapPadding.copyPixelsFromBuffer(buffer);

                bitmap = Bitmap.createBitmap(bitmapPadding, 0, 0, this.width, height);
                bitmapPadding.recycle();
            }

            if (image != null) {
                image.close();
            }

            // Closing the reader ends this capture, and the next takeScreenshot builds a fresh
            // reader.
            reader.close();
            // When no image was acquired the bitmap is null, which RxJava 3 refuses as an item, so
            // listeners get the error callback instead.
            emitter.onNext(bitmap);
            emitter.onComplete();
        })
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(value -> {
            for (Listener listener : getListener()) {
                listener.onScreenshotCaptureStatus(true, value, "");
            }
        }, error -> {
            for (Listener listener : getListener()) {
                listener.onScreenshotCaptureStatus(false, null, error.getMessage());
            }
        });
    }

    public interface PermissionListener {
        /**
         * @param isGranted        return true if user accept the permissions
         * @param isShowingDialog  return true if user cancel showing dialog
         */
        void onScreenshotPermissionStatus(boolean isGranted, boolean isShowingDialog);
    }

    public interface Listener {

        /**
         * @param isSuccessful return true if screen record action is successful
         * @param bitmap       the screenshot of the current device
         * @param message      message in string format
         */
        void onScreenshotCaptureStatus(boolean isSuccessful, Bitmap bitmap, String message);
    }
}
