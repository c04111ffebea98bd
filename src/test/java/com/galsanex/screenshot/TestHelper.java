package com.galsanex.screenshot;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsanex.screenshot.main.MainActivity;
import com.galsanex.screenshot.managers.DrawOverlayManager;
import com.galsanex.screenshot.managers.MediaStoreManager;
import com.galsanex.screenshot.managers.ScreenshotManager;
import com.galsanex.screenshot.managers.ShakeManager;
import com.galsanex.screenshot.service.ScreenshotService;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import host.MediaProvider;

/**
 * Set-up shared by the tests: the host's parts that Robolectric leaves to the test (media
 * provider, permissions, consent, starting the service) and a few ways to touch the screen.
 */
public final class TestHelper {
    private TestHelper() {
    }

    /**
     * A fresh host: the managers are process-wide singletons that would carry one test's state
     * (cached consent, listeners, sensor manager) into the next.
     */
    public static void resetHost() {
        ReflectionHelpers.setStaticField(ScreenshotManager.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(DrawOverlayManager.class, "instance", null);
        ReflectionHelpers.setStaticField(MediaStoreManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ShakeManager.class, "instance", null);
        RxJavaPlugins.reset();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Answers the capture consent that the activity asked for.
     */
    public static void consent(Activity activity, int resultCode) {
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, resultCode, resultCode == Activity.RESULT_OK ? new Intent() : null);
    }

    /**
     * Lists the service as running (or not) for ActivityManager.getRunningServices.
     */
    public static void setServiceRunning(boolean running) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, ScreenshotService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    /**
     * Runs the start flow from the Start button to the running service, as the system would.
     */
    public static ServiceController<ScreenshotService> startService(MainActivity activity) {
        grantStorage();
        ShadowSettings.setCanDrawOverlays(true);
        activity.findViewById(R.id.rl_start).performClick();
        consent(activity, Activity.RESULT_OK);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        setServiceRunning(true);
        ServiceController<ScreenshotService> service = Robolectric.buildService(ScreenshotService.class, start).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return service;
    }

    public static List<View> windows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class));
        return windowManager.getViews();
    }

    /**
     * The floating bubble: the overlay window whose root is an ImageView.
     */
    public static View bubble() {
        for (View view : windows()) {
            if (view instanceof ImageView) {
                return view;
            }
        }
        return null;
    }

    /**
     * A finger down, then up after moving by (dx, dy) pixels.
     */
    public static void touch(View view, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        if (dx != 0 || dy != 0) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
    }

    /**
     * Runs the main looper, letting the app's background work post back, until the condition
     * holds (or five seconds of waiting have passed).
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * An image of this size and colour in Pictures/folder, added at that time (in seconds), as
     * MediaStoreManager saves them.
     */
    public static Uri insertImage(String folder, long dateAdded, int width, int height, int color) throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, String.valueOf(dateAdded));
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/" + folder);
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return uri;
    }

    /**
     * The image added last.
     */
    public static Uri lastImage() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID}, null, null, MediaStore.MediaColumns._ID + " DESC")) {
            cursor.moveToFirst();
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(cursor.getString(0)).build();
        }
    }

    public static int imageCount() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Clicks the button that shows this text in the latest dialog.
     */
    public static Dialog clickInLatestDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        findByText(dialog.getWindow().getDecorView(), text, true).performClick();
        return dialog;
    }

    /**
     * The first view, depth first, that matches.
     */
    public static View findView(View view, Predicate<View> matches) {
        if (matches.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findView(((ViewGroup) view).getChildAt(i), matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The first TextView (only clickable ones, when asked) that shows this text.
     */
    public static TextView findByText(View view, String text, boolean clickable) {
        return (TextView) findView(view, v -> v instanceof TextView && (v.isClickable() || !clickable)
                && text.contentEquals(((TextView) v).getText()));
    }

    /**
     * An accelerometer reading of this many g, straight down, to every listener.
     */
    public static void shake(float g) {
        SensorManager sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0f, 0f, g * SensorManager.GRAVITY_EARTH}).build());
    }
}
