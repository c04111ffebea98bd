/*
 * Runs as a foreground service that takes a screenshot when the overlay bubble is tapped or the
 * device is shaken, then saves it and tells the user. The start action registers it with the
 * screenshot, overlay and media-store managers, turns on shake detection and the bubble when their
 * preferences allow, posts the foreground notification and broadcasts the start. A trigger hides
 * the bubble and requests a capture. The capture callback may show a flash preview and hands the
 * bitmap to MediaStoreManager, whose save callback restores the bubble and shake detection.
 */
package com.galsanex.screenshot.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.galsanex.screenshot.Const;
import com.galsanex.screenshot.IScreenshotAction;
import com.galsanex.screenshot.QualifyEnum;
import com.galsanex.screenshot.R;
import com.galsanex.screenshot.gallery.GalleryActivity;
import com.galsanex.screenshot.imageshow.ImageShowActivity;
import com.galsanex.screenshot.main.MainActivity;
import com.galsanex.screenshot.managers.DrawOverlayManager;
import com.galsanex.screenshot.managers.MediaStoreManager;
import com.galsanex.screenshot.managers.ScreenshotManager;
import com.galsanex.screenshot.managers.ShakeManager;
import com.galsanex.screenshot.needmovetobase.utils.SharedPrefUtils;

import java.util.List;

public class ScreenshotService extends Service implements ScreenshotManager.Listener, IScreenshotAction,
        DrawOverlayManager.Listener,
        MediaStoreManager.Listener,
        ShakeManager.OnShakeListener {
    /**
     * Address of the last image the save callback reported; the edit action does nothing while it
     * is null.
     */
    private Uri mUri;
    /**
     * Last bitmap from the capture callback, set on failure too; the saved-image notification is
     * skipped while it is null.
     */
    private Bitmap mLastBitmap;



    public ScreenshotService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as a sticky restart delivers, or an unknown action falls through to
        // START_STICKY without setting anything up.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_STOP_SCREENSHOT_SERVICE:
                    // stopSelf leads to onDestroy, which undoes the setup.
                    stopSelf();
                    break;
                case ACTION_START_SCREENSHOT_SERVICE:
                    initScreenShotService();
                    break;
                case ACTION_START_EDIT_ACTIVITY:
                    if (mUri == null) {
                        return START_STICKY;
                    }
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service;
                    // CLEAR_TASK replaces any task already showing the image screen.
                    Intent editIntent = new Intent(getApplicationContext(), ImageShowActivity.class).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    editIntent.putExtra(Const.EXTRA_URI, mUri.toString());
                    editIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(editIntent);
                    break;
            }
        }
        return START_STICKY;
    }



    private void initScreenShotService() {
        ScreenshotManager.getInstance().addListener(this);
        DrawOverlayManager.getInstance().addListener(this);
        MediaStoreManager.getInstance().addListener(this);

        //set shake config
        if (SharedPrefUtils.getBooleanData(this,Const.SB_SHAKE)) {
            ShakeManager.getInstance().startDetect(this, this);
        }

        showNotification();



        if (SharedPrefUtils.getBooleanData(this,Const.SB_OVERLAY)) {
            DrawOverlayManager.getInstance().showOverlay(this, R.layout.bubble_layout);
        }

        Intent intent = new Intent();
        // Tells other components the service is running; onDestroy sends the matching stopped
        // broadcast.
        intent.setAction(Const.BROADCAST_SERVICE_STATUS_STARTED);
        sendBroadcast(intent);


    }

    @Override
    public void onDestroy() {
        // Removes the foreground notification first, then tears down each manager and stops shake
        // detection before announcing the stop.
        stopForeground(true);
        ScreenshotManager.getInstance().onDestroy();
        DrawOverlayManager.getInstance().onDestroy();
        MediaStoreManager.getInstance().onDestroy();
        ShakeManager.getInstance().stopDetect();
        Intent intent = new Intent();
        intent.setAction(Const.BROADCAST_SERVICE_STATUS_STOPPED);
        sendBroadcast(intent);


        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    @Override
    public void onMediaStoreSaveImageStatus(boolean status, Uri uri, String error) {
        // Stored even when the save failed, so the edit action opens whatever address the save
        // reported.
        mUri = uri;
        // Brings back the bubble hidden in onDrawOverlayIconClicked.
        DrawOverlayManager.getInstance().showOverlayIcon();
        // onShake stops detection. It is turned back on only after the save (or a failed capture)
        // reports back, so a shake can't start a second capture while one is running.
        if (SharedPrefUtils.getBooleanData(this,Const.SB_SHAKE)) {
            ShakeManager.getInstance().startDetect(this, this);
        }
        if (!TextUtils.isEmpty(error)) {
            Toast.makeText(this, "" + error, Toast.LENGTH_SHORT).show();
        }
        // With preview on, the flash view shown in onScreenshotCaptureStatus shrinks away on
        // success or is dropped on failure. With preview off there is no flash view, so on success
        // the saved notification is posted here. Example: preview off, notification on and status
        // true post the notification and show the toast.
        if (SharedPrefUtils.getBooleanData(this,Const.SB_PREVIEW)) {
            if (status) {
                DrawOverlayManager.getInstance().scaleDownToRemoveFlashView();
            } else {
                DrawOverlayManager.getInstance().removeFlashView();
            }
        } else if (status) {
            if (SharedPrefUtils.getBooleanData(this,Const.SB_PREVIEW_NOTIFICATION)) {
                onDrawOverlayFlashViewRemoved();
            }
            Toast.makeText(this, "Screenshot Saved", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The service does not use delete or list results.
     */
    @Override
    public void onMediaStoreDeleteStatus(boolean status, String error) {

    }

    @Override
    public void onMediaStoreGetListImageStatus(boolean status, List<MediaStoreManager.ImageModel> listImage, String error) {

    }

    @Override
    public void onScreenshotCaptureStatus(boolean status, Bitmap bitmap, String error) {
        // Kept before the status check so the saved notification can use it as its large icon.
        mLastBitmap = bitmap;
        if (status) {
            if (SharedPrefUtils.getBooleanData(this,Const.SB_PREVIEW)) {
                DrawOverlayManager.getInstance().showFlashView(this, bitmap, R.layout.flash_view);
            }
            // Quality and format come from stored enum indexes, where 0 means the first constant
            // if never saved; the app name and the current time in milliseconds are passed as
            // strings.
            MediaStoreManager.getInstance().saveImage(this, bitmap,
                    QualifyEnum.values()[SharedPrefUtils.getIntData(this,Const.SP_QUALIFY)].getValue(),
                    getString(R.string.app_name), String.valueOf(System.currentTimeMillis()),
                    MediaStoreManager.FileType.values()[SharedPrefUtils.getIntData(this,Const.SP_FORMAT)]);
        } else {
            // No save runs after a failed capture, so the bubble and shake detection are restored
            // here instead of in the save callback.
            DrawOverlayManager.getInstance().showOverlayIcon();
            if (SharedPrefUtils.getBooleanData(this,Const.SB_SHAKE)) {
                ShakeManager.getInstance().startDetect(this, this);
            }
        }
    }


    @Override
    public void onShake(int count) {
        // Stopping first drops any more shakes during the capture. They are turned back on in
        // onMediaStoreSaveImageStatus, or in onScreenshotCaptureStatus when the capture fails.
        ShakeManager.getInstance().stopDetect();
        // The count is ignored: every shake the detector counts starts a capture, just as a bubble
        // tap does.
        onDrawOverlayIconClicked();
    }

    @Override
    public void onDrawOverlayIconClicked() {
        // The bubble stays hidden until one of the two status callbacks shows it again.
        DrawOverlayManager.getInstance().hideOverlayIcon();
        ScreenshotManager.getInstance().addListener(this);
        ScreenshotManager.getInstance().takeScreenshot(this);

    }

    @Override
    public void onDrawOverlayClose() {
        // Drops the foreground state and its notification; the service keeps running until it is
        // stopped.
        stopForeground(true);
    }

    @Override
    public void onDrawOverlayFlashViewRemoved() {
        // Posts a notification that opens GalleryActivity with the captured bitmap as its large
        // icon; it shares the startForeground id, so it replaces the app notification.
        if (mLastBitmap != null && SharedPrefUtils.getBooleanData(this,Const.SB_PREVIEW_NOTIFICATION)) {
            // Before Android O the builder takes no channel, so the empty id is never read.
            String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? createChannel() : "";
            Intent openIntent = new Intent(this, GalleryActivity.class);
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openIntent, 0);
            Notification builtNotification;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builtNotification =
                        new Notification.Builder(getApplicationContext(), channelId)
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText("Screenshot saved . Click to open")
                                .setStyle(new Notification.DecoratedCustomViewStyle())
                                .setColor(getResources().getColor(R.color.colorPrimaryDark))
                                .setLargeIcon(mLastBitmap)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setWhen(System.currentTimeMillis())
                                .setContentIntent(pendingIntent)
                                .build();
            } else {
                builtNotification = new Notification.Builder(getApplicationContext())
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText("Screenshot saved . Click to open")
                        .setLargeIcon(mLastBitmap)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(pendingIntent)
                        .build();
            }
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(240199, builtNotification);
        }
    }


    private void showNotification() {
        // Before Android O the package-name id is not passed to the builder.
        String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? createChannel() : getBaseContext().getPackageName();
        Intent openIntent = new Intent(getApplicationContext(), MainActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, openIntent, 0);
        Notification builtNotification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builtNotification = new Notification.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Click to open application")
                    .setStyle(new Notification.DecoratedCustomViewStyle())
                    .setColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .build();
        } else {
            builtNotification = new Notification.Builder(getApplicationContext())
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Click to open application")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .build();
        }
        // Makes this a foreground service; the saved-image notification reuses the same id.
        startForeground(240199, builtNotification);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private synchronized String createChannel() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String name = getPackageName();
        // Low importance posts without sound.
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel channel =
                new NotificationChannel(getPackageName(), name, importance);

        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        } else {
            // Without a NotificationManager the service stops itself, but the id is still returned
            // to the caller.
            stopSelf();
        }
        return getPackageName();
    }
}
