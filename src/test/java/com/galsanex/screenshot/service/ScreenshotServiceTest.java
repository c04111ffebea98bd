/*
 * Robolectric tests that follow the screenshot feature from the main screen's Start button through
 * the storage permission, the overlay permission and capture consent to the running service, then
 * check the service's bubble taps, shakes, captures, saves, notification, edit action and stop.
 * launch stores the activity in a field so helpers and assertions can use it. sensors shows
 * whether the shake listener is registered, lastSaved reads the MIME type and relative path of the
 * newest image, and flashShown scans host windows for the flash view. Timed steps advance the main
 * looper by set amounts, and some tests swap RxJava's computation scheduler for a TestScheduler so
 * background work runs only when triggered.
 */
package com.galsanex.screenshot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galsanex.screenshot.IScreenshotAction;
import com.galsanex.screenshot.R;
import com.galsanex.screenshot.TestHelper;
import com.galsanex.screenshot.gallery.GalleryActivity;
import com.galsanex.screenshot.imageshow.ImageShowActivity;
import com.galsanex.screenshot.main.MainActivity;
import com.galsanex.screenshot.needmovetobase.utils.SharedPrefUtils;
import com.suke.widget.SwitchButton;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotServiceTest {
    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() {
        TestHelper.resetHost();
        app = RuntimeEnvironment.getApplication();
    }

    private MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    private ShadowSensorManager sensors() {
        return shadowOf(app.getSystemService(SensorManager.class));
    }

    private Cursor lastSaved() {
        Cursor cursor = app.getContentResolver().query(TestHelper.lastImage(),
                new String[]{MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
        // The cursor is moved to its only row before it is returned; callers close it, and column
        // 0 is the MIME type and column 1 the relative path.
        cursor.moveToFirst();
        return cursor;
    }

    private boolean flashShown() {
        for (View view : TestHelper.windows()) {
            // Any host window that holds the flash view counts.
            if (view.findViewById(R.id.flash) != null) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startAsksForEachPermissionThenRunsTheService() {
        // Both screenshot methods start off, so the first Start runs into the storage and
        // no-method checks.
        SharedPrefUtils.saveBooleanData(app, "SB_OVERLAY", false);
        SharedPrefUtils.saveBooleanData(app, "SB_SHAKE", false);
        // The screen turns once before Start; only the new activity goes on with the start flow.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity rotated = screen.get();
        // rotated keeps the first instance so the last check can show it started nothing.
        activity = screen.recreate().get();
        View start = activity.findViewById(R.id.rl_start);
        start.performClick();
        // Without storage access, Start asks for the permission with request code 3.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Removes the permission request from the queue of started activities, so later reads see
        // only what comes after it.
        shadowOf(activity).getNextStartedActivityForResult();

        TestHelper.grantStorage();
        start.performClick();
        // With storage granted but both methods off, Start only shows the no-method toast.
        assertEquals(activity.getString(R.string.main_no_screenshot_method), ShadowToast.getTextOfLatestToast());

        ((SwitchButton) activity.findViewById(R.id.sb_overlay)).setChecked(true);
        ((SwitchButton) activity.findViewById(R.id.sb_shake)).setChecked(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        start.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Draw Overlay Permission", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Accepting the overlay dialog opens the system overlay settings for a result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The result code is CANCELED, yet the flow goes on, since the overlay setting is now
        // allowed.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);

        // Granting capture consent makes the activity start the service with the start action.
        TestHelper.consent(activity, Activity.RESULT_OK);
        Intent startService = shadowOf(app).getNextStartedService();
        assertEquals(IScreenshotAction.ACTION_START_SCREENSHOT_SERVICE, startService.getAction());
        TestHelper.setServiceRunning(true);
        // Builds the service from that intent and runs startCommand with flags 0 and start id 1.
        ScreenshotService service = Robolectric.buildService(ScreenshotService.class, startService).create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();

        // A running service shows a foreground notification, the bubble window and a sensor
        // listener for shakes.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertNotNull(TestHelper.bubble());
        assertFalse(sensors().getListeners().isEmpty());
        assertEquals(activity.getString(R.string.main_stop_screenshot), ((TextView) activity.findViewById(R.id.tv_start)).getText().toString());
        assertEquals(R.drawable.background_orange, shadowOf(start.getBackground()).getCreatedFromResId());
        // While the service runs, the button reads stop on orange and the overlay switch is
        // locked.
        assertFalse(activity.findViewById(R.id.sb_overlay).isEnabled());
        assertNull(shadowOf(rotated).getNextStartedActivityForResult());
    }

    @Test
    public void stopTearsTheServiceDown() {
        ServiceController<ScreenshotService> controller = TestHelper.startService(launch());
        // Start pressed while the service runs asks the service to stop.
        activity.findViewById(R.id.rl_start).performClick();
        assertEquals(ScreenshotService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        TestHelper.setServiceRunning(false);
        controller.destroy();
        ShadowLooper.idleMainLooper();

        // After destroy, the bubble and the shake listener are gone and the screen is back to its
        // start state.
        assertNull(TestHelper.bubble());
        assertTrue(sensors().getListeners().isEmpty());
        assertEquals(activity.getString(R.string.main_start_screenshot), ((TextView) activity.findViewById(R.id.tv_start)).getText().toString());
        assertTrue(activity.findViewById(R.id.sb_overlay).isEnabled());

        ScreenshotService stopped = Robolectric.buildService(ScreenshotService.class,
                new Intent(IScreenshotAction.ACTION_STOP_SCREENSHOT_SERVICE)).create().startCommand(0, 1).get();
        // A fresh service that gets the stop action stops itself.
        assertTrue(shadowOf(stopped).isStoppedBySelf());
    }

    @Test
    public void bubbleTapSavesTheScreenAndNotifies() throws Exception {
        TestHelper.startService(launch());
        View bubble = TestHelper.bubble();
        TestHelper.touch(bubble, 40, 30);
        // The bubble follows the drag: a touch at (40, 30) puts the window at x 40 and y 130.
        assertEquals(40, ((WindowManager.LayoutParams) bubble.getLayoutParams()).x);
        assertEquals(130, ((WindowManager.LayoutParams) bubble.getLayoutParams()).y);
        TestHelper.waitFor(this::flashShown);
        // After the wait, the drag has still shown no flash, so moving the bubble does not
        // capture.
        assertFalse(flashShown());

        // The capture and the save run one after the other, as slowly as on a phone.
        TestScheduler background = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> background);
        // A touch at (2, 2) does not move the bubble far, so it counts as a tap.
        TestHelper.touch(bubble, 2, 2);
        ShadowLooper.idleMainLooper();
        // The first trigger runs the capture; 100 ms later the flash is up.
        background.triggerActions();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(flashShown());
        // The second trigger runs the save, and 7 s later the flash is gone.
        background.triggerActions();
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertFalse(flashShown());

        try (Cursor saved = lastSaved()) {
            // With no saved format the image is a PNG under Pictures and the app name.
            assertEquals("image/png", saved.getString(0));
            assertEquals("Pictures/" + app.getString(R.string.app_name), saved.getString(1));
            try (InputStream in = app.getContentResolver().openInputStream(TestHelper.lastImage())) {
                Bitmap screen = BitmapFactory.decodeStream(in);
                // The capture is as wide as the activity's decor view.
                assertEquals(activity.getWindow().getDecorView().getWidth(), screen.getWidth());
                // The pixel three quarters across and 10 px down holds colorPrimary; for a
                // 320-pixel-wide screen that is x 240.
                assertEquals(activity.getColor(R.color.colorPrimary), screen.getPixel(screen.getWidth() * 3 / 4, 10));
            }
        }
        // The saved notification uses id 240199, and tapping it opens GalleryActivity.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(240199);
        assertEquals("Screenshot saved . Click to open", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(GalleryActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void withoutPreviewASavedToastShowsInstead() throws Exception {
        SharedPrefUtils.saveBooleanData(app, "SB_PREVIEW", false);
        // Format index 1 saves a JPEG, and with preview off a toast replaces the flash.
        SharedPrefUtils.saveIntData(app, "SP_FORMAT", 1);
        TestHelper.startService(launch());
        TestHelper.touch(TestHelper.bubble(), 0, 0);
        TestHelper.waitFor(() -> "Screenshot Saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Screenshot Saved", ShadowToast.getTextOfLatestToast());
        assertFalse(flashShown());
        try (Cursor saved = lastSaved()) {
            assertEquals("image/jpeg", saved.getString(0));
        }
    }

    @Test
    public void shakeTakesTheSameScreenshotOncePerSave() throws Exception {
        ServiceController<ScreenshotService> service = TestHelper.startService(launch());
        TestHelper.shake(3f);
        // The first shake turns shake detection off at once.
        assertTrue(sensors().getListeners().isEmpty());
        TestHelper.shake(3f);
        // A shake while detection is off does nothing; detection comes back after the save, with
        // only one image stored.
        TestHelper.waitFor(() -> !sensors().getListeners().isEmpty());
        assertEquals(1, TestHelper.imageCount());
        assertFalse(sensors().getListeners().isEmpty());

        // A capture that fails turns shake detection back on as well.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> new TestScheduler());
        // 600 ms of wall time pass, more than the half-second window that the shake rules test
        // checks.
        Thread.sleep(600);
        TestHelper.shake(3f);
        assertTrue(sensors().getListeners().isEmpty());
        // Reporting a failed capture directly turns shake detection back on.
        service.get().onScreenshotCaptureStatus(false, null, "capture failed");
        assertFalse(sensors().getListeners().isEmpty());
    }

    @Test
    public void editActionOpensTheLastSavedScreenshot() throws Exception {
        ServiceController<ScreenshotService> controller = TestHelper.startService(launch());
        Intent edit = new Intent(IScreenshotAction.ACTION_START_EDIT_ACTIVITY);
        shadowOf(app).clearNextStartedActivities();
        controller.withIntent(edit).startCommand(0, 2);
        // Before any save, the edit action opens nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        View bubble = TestHelper.bubble();
        TestHelper.touch(bubble, 0, 0);
        // The bubble comes back when the save reports back.
        TestHelper.waitFor(() -> TestHelper.imageCount() == 1 && bubble.getVisibility() == View.VISIBLE);
        controller.withIntent(edit).startCommand(0, 3);
        // After a save, the edit action opens the editor on the newest image's URI, and the editor
        // stays open on it.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageShowActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(TestHelper.lastImage().toString(), opened.getStringExtra("EXTRA_URI"));
        assertFalse(Robolectric.buildActivity(ImageShowActivity.class, opened).setup().get().isFinishing());
    }
}
