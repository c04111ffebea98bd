/*
 * Draws a draggable floating icon and a short-lived full-screen flash image over other apps
 * through WindowManager, and runs the flow that asks for the draw-over-apps permission.
 * requestOverlayPermission either tells permission listeners at once that access is granted or
 * shows a dialog whose buttons report a decline or open the system settings page; onActivityResult
 * then reruns the check. showOverlay adds the icon, whose short taps notify Listener objects, and
 * showFlashView adds the flash image, which a six-second timer, scaleDownToRemoveFlashView or
 * removeFlashView takes down. One WindowManager field, the two view trees and the icon's layout
 * params are shared and reused across calls until onDestroy releases them.
 */
package com.galsanex.screenshot.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.galsanex.screenshot.R;

import java.util.HashSet;
import java.util.Set;

/**
 * getInstance hands out one shared instance, but the constructor is public, so other instances can
 * be made and they share no state with it.
 */
public class DrawOverlayManager {

    /**
     * Receives (true, false) when the permission is already held, and (false, true) when the user
     * taps the dialog's negative button.
     */
    public interface PermissionListener {
        void onDrawOverlayPermissionStatus(boolean isGrant, boolean isDecline);
    }

    public interface  Listener {
        void onDrawOverlayIconClicked();
        void onDrawOverlayClose();
        void onDrawOverlayFlashViewRemoved();
    }

    /**
     * Inflated on the first showFlashView and reused after that, so a later call with a different
     * layout id still shows the first layout.
     */
    private View flashViewParent;

    /**
     * Both sets are HashSets, so adding the same listener twice registers it once, and the order
     * of callbacks is not fixed.
     */
    private Set<PermissionListener> permissionListeners;
    private Set<Listener> listeners;

    /**
     * Built on the first request that finds no permission and reused until onDestroy drops it; its
     * title, message and button texts are read when it is built, so the setters only affect a
     * dialog built later.
     */
    private AlertDialog alertDialog;
    /**
     * Set again by each showOverlay call, or by showFlashView when it is still null.
     */
    private WindowManager mWindowManager;

    private View overlayIcon;

    private Button edit;
    private View closeIcon;
    private View closeView;
    private View remoteIcon;
    /**
     * Created once and kept; dragging writes x and y into it directly.
     */
    private WindowManager.LayoutParams params;
    private WindowManager.LayoutParams closeParam;

    private Display display;

    /**
     * Passed to startActivityForResult and compared in onActivityResult.
     */
    private int REQUEST_CODE = 1;
    private String dialogPermissionTitle = "Draw Overlay Permission";
    private String dialogPermissionMessage = "Draw Overlay permission is require to show overlay button or preview image . Please go to setting to open permission for this app";
    private String dialogPermissionNegativeButton = "Cancel";
    private String dialogPermissionPositiveButton = "Open Setting";


    private static DrawOverlayManager instance;
    // Initial position of floating button
    private int startPositionX = 0;
    /**
     * Pixel offsets from the top-left corner, applied only when a new icon is inflated.
     */
    private int startPositionY = 100;

    private ImageView flashViewImage;
    /**
     * Only the most recent flash timer is held here.
     */
    private CountDownTimer mCountdown;


    public static DrawOverlayManager getInstance() {
        if (instance == null) instance = new DrawOverlayManager();
        return instance;
    }

    public DrawOverlayManager() {
        permissionListeners = new HashSet<>();
        listeners = new HashSet<>();
    }

    public void addPermissionListener(PermissionListener listener) {
        permissionListeners.add(listener);
    }

    public Set<PermissionListener> getPermissionListener() {
        return permissionListeners;
    }

    public void removePermissionListener(PermissionListener listener) {
        permissionListeners.remove(listener);
    }


    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public Set<Listener> getListener() {
        return listeners;
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public String getDialogPermissionTitle() {
        return dialogPermissionTitle;
    }

    public void setDialogPermissionTitle(String dialogPermissionTitle) {
        this.dialogPermissionTitle = dialogPermissionTitle;
    }

    public String getDialogPermissionMessage() {
        return dialogPermissionMessage;
    }

    public void setDialogPermissionMessage(String dialogPermissionMessage) {
        this.dialogPermissionMessage = dialogPermissionMessage;
    }

    public String getDialogPermissionNegativeButton() {
        return dialogPermissionNegativeButton;
    }

    public void setDialogPermissionNegativeButton(String dialogPermissionNegativeButton) {
        this.dialogPermissionNegativeButton = dialogPermissionNegativeButton;
    }

    public String getDialogPermissionPositiveButton() {
        return dialogPermissionPositiveButton;
    }

    public void setDialogPermissionPositiveButton(String dialogPermissionPositiveButton) {
        this.dialogPermissionPositiveButton = dialogPermissionPositiveButton;
    }

    public int getStartPositionX() {
        return startPositionX;
    }

    public void setStartPositionX(int startPositionX) {
        this.startPositionX = startPositionX;
    }

    public int getStartPositionY() {
        return startPositionY;
    }

    public void setStartPositionY(int startPositionY) {
        this.startPositionY = startPositionY;
    }

    /**
     * Cancels and drops the dialog, so the next request builds a new one with the current texts.
     * The window-token checks keep it from removing a view that was never added.
     */
    public void onDestroy() {
        listeners.clear();
        permissionListeners.clear();

        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.cancel();
            }
            alertDialog = null;
        }

        if (mWindowManager != null) {
            if (overlayIcon != null && overlayIcon.getWindowToken() != null) {
                mWindowManager.removeViewImmediate(overlayIcon);
            }
            removeFlashView();
            mWindowManager = null;
            overlayIcon = null;
        }
        overlayIcon = null;
    }

    /**
     * Before API 23 the overlay permission comes with installation, so the method returns true
     * there.
     */
    public boolean isGrantOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    public void requestOverlayPermission(Activity activity) {
        Set<PermissionListener> listeners = getPermissionListener();
        if (listeners == null) {
            Toast.makeText(activity, "Please set overlay permission listener first", Toast.LENGTH_SHORT).show();
            return;
        }

        // When access is already held, each permission listener hears (true, false) and no dialog
        // appears.
        if (isGrantOverlayPermission(activity)) {
            for (PermissionListener listener : listeners) {
                listener.onDrawOverlayPermissionStatus(true, false);
            }
            return;
        }


        if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(activity).setTitle(dialogPermissionTitle)
                    .setMessage(dialogPermissionMessage)
                    .setNegativeButton(dialogPermissionNegativeButton, (dialog, which) -> {
                        // Listeners hear the decline before the dialog is cancelled.
                        for (PermissionListener listener : getPermissionListener()) {
                            listener.onDrawOverlayPermissionStatus(false, true);
                        }
                        alertDialog.cancel();
                    })
                    .setPositiveButton(dialogPermissionPositiveButton, (dialog, which) -> {
                        alertDialog.cancel();
                        // Opens the system overlay settings page for this package; the result
                        // comes back through the activity, which should pass it to
                        // onActivityResult below.
                        activity.startActivityForResult(new Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + activity.getPackageName())), REQUEST_CODE);
                    }).create();
        }

        // Keeps a repeated request from showing the same dialog a second time.
        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }
    }

    /**
     * Any other request code is ignored. For a matching one the whole check runs again: listeners
     * hear (true, false) if access was granted, otherwise the dialog is shown again.
     */
    public void onActivityResult(Activity activity, int requestCode) {
        if (requestCode == REQUEST_CODE) {
            requestOverlayPermission(activity);
        }
    }


    public void showOverlay(Context context, int layout) {
        if (getListener() == null) {
            Toast.makeText(context, "Please set overlay listener first", Toast.LENGTH_SHORT).show();
            return;
        }

        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // An icon that is already on screen is only made visible again. The layout argument and
        // the start position are not applied in that case. One whose add failed is inflated anew.
        if (overlayIcon != null && overlayIcon.getParent() != null) {
            overlayIcon.setVisibility(View.VISIBLE);
            return;
        }

        // Inflated with a null root, so the root's own layout params are dropped and the
        // WindowManager params below decide its size.
        overlayIcon = LayoutInflater.from(context).inflate(layout, null);

        // Params are reused, but x and y are reset to the start position on every fresh inflate,
        // so a dragged position is lost when the icon is rebuilt.
        if (params == null) {
            // TYPE_APPLICATION_OVERLAY is required from API 26; older versions use
            // TYPE_SYSTEM_ALERT. FLAG_NOT_FOCUSABLE leaves key input to the window beneath.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params = new WindowManager.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY ,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            }
            else{
                params = new WindowManager.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            }
        }

        // Initial start position
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = startPositionX;
        params.y = startPositionY;


        // Add to screen
        if (mWindowManager != null) {
            // If the add throws, for instance without the permission, only a toast is shown; the
            // icon stays detached and the next call inflates it again.
            try {
                mWindowManager.addView(overlayIcon, params);
            } catch (Exception e) {
                Toast.makeText(context, "Some thing has wrong, please close app and try again", Toast.LENGTH_SHORT).show();
            }

        }


        // The listener is attached even when the add failed.
        overlayIcon.setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                // Stores the icon position and the raw screen touch point, so later events measure
                // offsets from the start of the gesture.
                case MotionEvent.ACTION_DOWN:

                    //Get the initial position of floating button
                    initialX = params.x;
                    initialY = params.y;


                    //Get the initial touch location
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();

                    return true;
                // Example: a down at (200, 300) and an up at (205, 308) give diffs of 5 and 8,
                // both under 10, so listeners get a click; an up at (215, 300) counts as a drag
                // and notifies nobody.
                case MotionEvent.ACTION_UP:
                    int xDiff = (int) (event.getRawX() - initialTouchX);
                    int yDiff = (int) (event.getRawY() - initialTouchY);
                    //The check for xDiff <10 && yDiff< 10 because sometime elements moves a little while clicking.
                    if (Math.abs(xDiff) < 10 && Math.abs(yDiff) < 10) {
                        for (Listener listener : getListener()) {
                            listener.onDrawOverlayIconClicked();
                        }
                    }
                    return true;
                // Example: starting params (0, 100) with a touch moving from (50, 150) to (80,
                // 190) give params (30, 140).
                case MotionEvent.ACTION_MOVE:
                    //Calculate the X and Y coordinates of the floating button
                    params.x = initialX + (int) (event.getRawX() - initialTouchX);
                    params.y = initialY + (int) (event.getRawY() - initialTouchY);
                    //Update the layout with new X & Y coordinate
                    if (overlayIcon.isAttachedToWindow()) {
                        mWindowManager.updateViewLayout(overlayIcon, params);
                    }
                    return true;
            }
            // Other actions, such as cancel, are not consumed.
            return false;
        });
    }

    // Variables to differentiate touch events from drag events
    private float initialTouchX;
    private float initialTouchY;
    private int initialX;
    private int initialY;


    public void showFlashView(Context context, Bitmap image, int layout) {
        // A null bitmap returns before anything is inflated or added.
        if (image == null) return;

        if (flashViewParent == null) {
            flashViewParent = LayoutInflater.from(context).inflate(layout,null);
            // The layout must contain a view with the id flash.
            flashViewImage = flashViewParent.findViewById(R.id.flash);
        }


        // The image is loaded on every call, so a second call while the flash view is shown swaps
        // the picture without restarting its timer.
        Glide.with(context).load(image).into(flashViewImage);

        // Reuses the WindowManager from showOverlay when there is one.
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }

        // This local shadows the icon's params field; the flash view covers the full screen and
        // stays translucent.
        WindowManager.LayoutParams params;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

        } else {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        }


        // The view is added only when it is not already on screen.
        if (!flashViewParent.isAttachedToWindow() && flashViewParent.getWindowToken() == null) {
            try {

                // Remove the flash view automatically after six seconds
                mCountdown = new CountDownTimer(6000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {}

                    @Override
                    public void onFinish() {
                        // Listeners are told before removal, and the attach check skips a view
                        // that was already removed.
                        if (flashViewParent.isAttachedToWindow()) {
                            for (Listener listener : getListener()) {
                                listener.onDrawOverlayFlashViewRemoved();
                            }
                            mWindowManager.removeView(flashViewParent);
                        }
                    }
                }.start();
                mWindowManager.addView(flashViewParent, params);
            } catch (Exception ignored) {

            }
        }
    }


    public void scaleDownToRemoveFlashView() {
        // Shrinks the image from full size to 20 percent around its top-left corner, since both
        // pivot values are 0 relative to the view itself.
        Animation scaleAnimation = new ScaleAnimation(
                1f, .2f, // Start and end values for the X axis scaling
                1f, .2f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0f); // Pivot point of Y scaling
        scaleAnimation.setInterpolator(new BounceInterpolator());

        AnimationSet scaleOutAnimation = new AnimationSet(true);
        scaleOutAnimation.addAnimation(scaleAnimation);
        // The bounce runs over 1000 ms.
        scaleOutAnimation.setDuration(1000);
        scaleOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Cancelling the timer stops it from firing after the view is gone.
                mCountdown.cancel();
                // Removal is posted to the view's queue instead of being done inside the animation
                // callback, so listeners below are notified before the view actually leaves the
                // screen.
                flashViewParent.post(new Runnable() {
                    @Override
                    public void run() {
                        if (flashViewParent.isAttachedToWindow()) {
                            mWindowManager.removeView(flashViewParent);
                        }
                    }
                });
                for (Listener listener : getListener()) {
                    listener.onDrawOverlayFlashViewRemoved();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // When the flash view is not attached, no animation runs and no listener is notified;
        // removeFlashView only cancels the timer.
        if (flashViewParent.isAttachedToWindow()) {
            flashViewImage.startAnimation(scaleOutAnimation);
        } else {
            removeFlashView();
        }
    }

    /**
     * Removes the view at once and notifies no listeners, unlike the timer and the scale-down
     * path.
     */
    public void removeFlashView() {
        // Its timer is cancelled so it can't take down a flash view shown after this one.
        if (mCountdown != null) {
            mCountdown.cancel();
        }
        if (flashViewParent != null && flashViewParent.getWindowToken() != null) {
            mWindowManager.removeViewImmediate(flashViewParent);
        }
    }

    /**
     * Hides the icon without removing it from the window, and does nothing for an icon that was
     * never attached.
     */
    public void hideOverlayIcon() {
        if (overlayIcon != null && overlayIcon.getWindowToken() != null) {
            overlayIcon.setClickable(false);
            overlayIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the icon hidden by hideOverlayIcon, with the same attachment check.
     */
    public void showOverlayIcon() {
        if (overlayIcon != null && overlayIcon.getWindowToken() != null) {
            overlayIcon.setClickable(true);
            overlayIcon.setVisibility(View.VISIBLE);
        }
    }
}
