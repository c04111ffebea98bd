/*
 * Base activity that sets up a screen in a fixed order (layout, presenter, toolbar, data) and
 * gives subclasses shared helpers: a loading dialog, toasts, receivers kept by tag, a
 * running-service check, a kept BeautyDialog, and share and rate intents. initToolbar reads the
 * toolbar id and home settings, so a subclass that overrides initUI must call the setters before
 * calling super.initUI(). Registering a receiver under a tag that is already in use replaces the
 * earlier receiver.
 */
package com.galsanex.baseandroidlib.base.activity;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galsanex.baseandroidlib.base.BasePresenter;
import com.galsanex.baseandroidlib.base.dialog.BeautyDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Base screen: onCreate sets the content view getLayout(), keeps the presenter from
 * initPresenter(), then runs initUI() (which runs initToolbar()) and initData().
 */
public abstract class ToolbarActivity<P extends BasePresenter> extends AppCompatActivity {
    /**
     * Store page prefix; the package name is appended to it when sharing the app and when rating
     * falls back to the web page.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";
    /**
     * Assigned in onCreate after the content view is set and before initUI, so initUI and initData
     * can already use it.
     */
    protected P mPresenter;
    private int mToolbarId;
    /**
     * Drawable used as the up indicator; 0, the default, means no custom icon.
     */
    private int mToolbarHomeResourceId;
    private boolean mShowHomeButton;
    /**
     * Created on the first showLoading call and reused afterwards; because it is not cancelable,
     * it stays open until hideLoading is called.
     */
    private ProgressDialog mLoadingDialog;
    private BeautyDialog mBeautyDialog;
    /**
     * Maps each tag to its receiver, so a tag has at most one registered receiver and
     * unregisterBroadcast can find it.
     */
    private final Map<String, BroadcastReceiver> mReceivers = new HashMap<>();

    protected abstract int getLayout();

    protected abstract P initPresenter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view goes first so that findViewById calls made in initPresenter, initUI and
        // initData find the layout's views.
        setContentView(getLayout());
        mPresenter = initPresenter();
        initUI();
        initData();
    }

    protected void initUI() {
        initToolbar();
    }

    protected void initData() {
    }

    /**
     * The Toolbar with the id from setToolbarId becomes the action bar. Its home icon shows when a
     * home resource was set or setShowHomeButton(true) was called.
     */
    protected void initToolbar() {
        Toolbar toolbar = findViewById(mToolbarId);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Example: with setShowHomeButton(false) but a home resource set, the up button still
        // shows, using that resource; with setShowHomeButton(true) and no resource, it shows the
        // default arrow.
        if (mShowHomeButton || mToolbarHomeResourceId != 0) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (mToolbarHomeResourceId != 0) {
                actionBar.setHomeAsUpIndicator(mToolbarHomeResourceId);
            }
        }
    }

    protected void setToolbarId(int toolbarId) {
        mToolbarId = toolbarId;
    }

    protected void setToolbarHomeResourceId(int resourceId) {
        mToolbarHomeResourceId = resourceId;
    }

    protected void setShowHomeButton(boolean showHomeButton) {
        mShowHomeButton = showHomeButton;
    }

    protected void setTransparentStatusBar(boolean transparent) {
        if (transparent) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    public void showLoading() {
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(this);
            mLoadingDialog.setCancelable(false);
        }
        mLoadingDialog.show();
    }

    public void hideLoading() {
        if (mLoadingDialog != null) {
            // Does nothing if showLoading has never been called.
            mLoadingDialog.dismiss();
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * One receiver per tag. Every intent it receives goes to onBroadcastReceiver with that tag.
     */
    protected void registerBroadcast(String tag, IntentFilter intentFilter) {
        // Drops any receiver already held under this tag, so registering the same tag twice leaves
        // one receiver instead of two that both deliver each intent.
        unregisterBroadcast(tag);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver captures its tag, so a single override of onBroadcastReceiver can
                // tell the registrations apart.
                onBroadcastReceiver(intent, tag);
            }
        };
        mReceivers.put(tag, receiver);
        registerReceiver(receiver, intentFilter);
    }

    protected void unregisterBroadcast(String tag) {
        // remove both takes the receiver out of the map and returns it; for an unknown tag it
        // returns null and nothing is unregistered.
        BroadcastReceiver receiver = mReceivers.remove(tag);
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * Empty by default; subclasses override it to handle the intents delivered through
     * registerBroadcast.
     */
    public void onBroadcastReceiver(Intent intent, String tag) {
    }

    /**
     * Asks ActivityManager whether a service of this class runs in this app.
     */
    protected boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for as many running services as the system will report.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Both the class name and this app's package must match, so a service with the same
            // class name in another app does not count.
            if (serviceClass.getName().equals(service.service.getClassName())
                    && getPackageName().equals(service.service.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a BeautyDialog and keeps it, so cancelBeautyDialog can close it.
     */
    protected BeautyDialog getBeautyDialog(BeautyDialog.BeautyDialogListener listener, String title,
                                           int titleColorRes, int headerColorRes, int iconRes,
                                           int buttonBackgroundRes, String buttonText, int buttonTextColor,
                                           String message, float iconSize, float headerHeight,
                                           float buttonWidth) {
        // Each call replaces the kept dialog, so cancelBeautyDialog closes only the most recently
        // built one.
        mBeautyDialog = new BeautyDialog(this, listener, title, titleColorRes, headerColorRes, iconRes,
                buttonBackgroundRes, buttonText, buttonTextColor, message, iconSize, headerHeight, buttonWidth);
        return mBeautyDialog;
    }

    protected void cancelBeautyDialog() {
        if (mBeautyDialog != null) {
            mBeautyDialog.cancel();
        }
    }

    protected void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getApplicationInfo().loadLabel(getPackageManager())
                + ": " + STORE_PAGE + getPackageName());
        // With a null title, the chooser uses the platform's default heading.
        startActivity(Intent.createChooser(intent, null));
    }

    protected void rateApp() {
        try {
            // The market scheme opens an installed store app; if no activity can handle it, the
            // catch opens the same listing as a web page.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(STORE_PAGE + getPackageName())));
        }
    }
}
