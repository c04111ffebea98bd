/*
 * Hosts the settings screen that starts and stops ScreenshotService. It also saves the user's
 * capture options to shared preferences. Starting goes through a chain of permission callbacks:
 * storage from MediaStoreManager, then, if needed, overlay from DrawOverlayManager, then screen
 * capture from ScreenshotManager. Each success callback moves on to the next step, and the last
 * one starts the service. The service status broadcasts and updateUIState keep the button and
 * switches in step with whether the service is running. The drawer and the toolbar menu share one
 * item handler, which opens the gallery, share, rate, information and policy dialogs.
 */
package com.galsanex.screenshot.main;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.galsanex.baseandroidlib.base.BasePresenter;
import com.galsanex.baseandroidlib.base.activity.ToolbarActivity;
import com.galsanex.baseandroidlib.base.dialog.BaseDialog;
import com.galsanex.baseandroidlib.base.dialog.BeautyDialog;
import com.galsanex.baseandroidlib.custom.dialog.PolicyDialog;
import com.galsanex.screenshot.Const;
import com.galsanex.screenshot.IScreenshotAction;
import com.galsanex.screenshot.QualifyEnum;
import com.galsanex.screenshot.R;
import com.galsanex.screenshot.gallery.GalleryActivity;
import com.galsanex.screenshot.managers.DrawOverlayManager;
import com.galsanex.screenshot.managers.MediaStoreManager;
import com.galsanex.screenshot.managers.ScreenshotManager;
import com.galsanex.screenshot.needmovetobase.utils.SharedPrefUtils;
import com.galsanex.screenshot.service.ScreenshotService;
import com.google.android.material.navigation.NavigationView;
import com.suke.widget.SwitchButton;

import java.util.List;

public class MainActivity extends ToolbarActivity<BasePresenter> implements
        SwitchButton.OnCheckedChangeListener,
        AdapterView.OnItemSelectedListener,
        BeautyDialog.BeautyDialogListener,
        ScreenshotManager.PermissionListener,
        DrawOverlayManager.PermissionListener,
        MediaStoreManager.PermissionListener,
        MediaStoreManager.Listener,
        IScreenshotAction,
        BasePresenter.BaseListener {

    /**
     * Built on first use by showInformationDialog and reused afterwards.
     */
    private BaseDialog informationDialog;
    /**
     * Built on first use by showPolicyDialog and reused afterwards.
     */
    private PolicyDialog policyDialog;

    //Views
    private DrawerLayout vDrawerLayout;
    private NavigationView vNavigationView;
    private SwitchButton vSwitchOverlay;
    private SwitchButton vSwitchShake;
    private SwitchButton vSwitchShowReview;
    private SwitchButton vSwitchPreviewNotification;

    private Spinner vImageFormatSpinner;
    private ArrayAdapter<MediaStoreManager.FileType> imageFormatAdapter;
    private Spinner vImageQualifySpinner;
    private ArrayAdapter<QualifyEnum> imageQualifyAdapter;

    private View vStartLayout;
    private TextView vStartText;

    @Override
    protected void initUI() {
        super.initUI();
        vDrawerLayout = this.findViewById(R.id.drawer_layout);
        vNavigationView = this.findViewById(R.id.navigation);
        // Drawer items go through the same handler as toolbar items. Returning false leaves the
        // tapped item unhighlighted in the NavigationView.
        vNavigationView.setNavigationItemSelectedListener(menuItem -> {
            onOptionsItemSelected(menuItem);
            return false;
        });

        // Each switch is restored from the same Const key that onCheckedChanged writes.
        vSwitchOverlay = this.findViewById(R.id.sb_overlay);
        vSwitchOverlay.setChecked(SharedPrefUtils.getBooleanData(this, Const.SB_OVERLAY));
        vSwitchOverlay.setOnCheckedChangeListener(this);

        vSwitchShake = this.findViewById(R.id.sb_shake);
        vSwitchShake.setOnCheckedChangeListener(this);
        vSwitchShake.setChecked(SharedPrefUtils.getBooleanData(this, Const.SB_SHAKE));

        vSwitchShowReview = this.findViewById(R.id.sb_review_image);
        vSwitchShowReview.setOnCheckedChangeListener(this);
        vSwitchShowReview.setChecked(SharedPrefUtils.getBooleanData(this, Const.SB_PREVIEW));

        vSwitchPreviewNotification = this.findViewById(R.id.sb_review_notification);
        vSwitchPreviewNotification.setOnCheckedChangeListener(this);
        vSwitchPreviewNotification.setChecked(SharedPrefUtils.getBooleanData(this, Const.SB_PREVIEW_NOTIFICATION));

        // The spinner position is the index into FileType.values(). onItemSelected saves that
        // index and setSelection reads it back, so reordering the enum constants changes which
        // format a stored value selects.
        imageFormatAdapter = new ArrayAdapter<>(
                this,
                R.layout.item_spinner,
                MediaStoreManager.FileType.values()
        );
        vImageFormatSpinner = this.findViewById(R.id.sp_image_format);
        vImageFormatSpinner.setAdapter(imageFormatAdapter);
        // Restores the saved index. For example, if the second FileType was chosen earlier, the
        // stored 1 selects it again here.
        vImageFormatSpinner.setSelection(SharedPrefUtils.getIntData(this, Const.SP_FORMAT));
        vImageFormatSpinner.setOnItemSelectedListener(this);

        imageQualifyAdapter = new ArrayAdapter<>(
                this,
                R.layout.item_spinner,
                QualifyEnum.values()
        );
        vImageQualifySpinner = this.findViewById(R.id.sp_image_qualify);
        vImageQualifySpinner.setAdapter(imageQualifyAdapter);
        // Restores the quality index the same way, using the order of QualifyEnum.values().
        vImageQualifySpinner.setSelection(SharedPrefUtils.getIntData(this, Const.SP_QUALIFY));
        vImageQualifySpinner.setOnItemSelectedListener(this);

        vStartLayout = this.findViewById(R.id.rl_start);
        vStartLayout.setOnClickListener(v -> onStartClick());
        vStartText = this.findViewById(R.id.tv_start);

        // Sets the button text, colour and switch states from whether the service is already
        // running when the screen is built.
        updateUIState();
    }

    @Override
    protected int getLayout() {
        return R.layout.main_drawer;
    }

    @Override
    protected void initToolbar() {
        setToolbarId(R.id.toolbar);
        setToolbarHomeResourceId(R.drawable.ic_menu);
        setTransparentStatusBar(true);
        super.initToolbar();
    }

    @Override
    protected BasePresenter initPresenter() {
        // No presenter is used. The BaseListener callbacks below go straight to the base
        // activity's loading and toast helpers.
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // All three listeners are added on resume. Only the media store listener is removed on
        // pause, so the screenshot and overlay listeners stay registered while the activity is
        // paused. They are removed on destroy.
        ScreenshotManager.getInstance().addPermissionListener(this);
        DrawOverlayManager.getInstance().addPermissionListener(this);
        MediaStoreManager.getInstance().addPermissionListener(this);

        // Both the started and stopped actions are delivered under one tag, so onBroadcastReceiver
        // handles them together.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Const.BROADCAST_SERVICE_STATUS_STARTED);
        intentFilter.addAction(Const.BROADCAST_SERVICE_STATUS_STOPPED);
        registerBroadcast(Const.BROADCAST_SERVICE_STATUS, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MediaStoreManager.getInstance().removePermissionListener(this);
        // The status receiver is active only between resume and pause.
        unregisterBroadcast(Const.BROADCAST_SERVICE_STATUS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ScreenshotManager.getInstance().removePermissionListener(this);
        DrawOverlayManager.getInstance().removePermissionListener(this);
    }

    @Override
    public void onShowLoading() {
        showLoading();
    }

    @Override
    public void onHideLoading() {
        hideLoading();
    }

    @Override
    public void onShowMessage(String title, String message) {
        // Only the message is shown; the title is dropped because a toast has no title.
        showToast(message);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Returns early so that the drawer just opened is not closed again by closeDrawer
            // below.
            case android.R.id.home:
                showDrawerMenu();
                return false;
            case R.id.gallery:
                startActivity(new Intent(this, GalleryActivity.class));
                break;
            case R.id.share:
                showShareDialog();
                break;
            case R.id.rate:
                showRateDialog();
                break;
            case R.id.information:
                showInformationDialog();
                break;
            case R.id.policy:
                showPolicyDialog();
                break;
        }
        // Every other item, including an unknown id, closes the drawer after its action.
        closeDrawer();
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Storage permission is requested through MediaStoreManager, so the runtime result goes
        // back to it. That completes the first step of the start chain.
        MediaStoreManager.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to all three managers. Only ScreenshotManager also gets
        // resultCode and data, which carry the screen-capture grant.
        MediaStoreManager.getInstance().onActivityResult(this, requestCode);
        DrawOverlayManager.getInstance().onActivityResult(this, requestCode);
        ScreenshotManager.getInstance().onActivityResult(resultCode, requestCode, data);
    }

    @Override
    public void onBroadcastReceiver(Intent intent, String tag) {
        super.onBroadcastReceiver(intent, tag);
        switch (tag) {
            case Const.BROADCAST_SERVICE_STATUS:
                // The action itself is not read. updateUIState asks isServiceRunning directly, so
                // a started or stopped broadcast both lead to the same refresh.
                if (intent.getAction() != null) {
                    updateUIState();
                }
                break;
        }
    }

    @Override
    public void onMediaStorePermissionStatus(boolean isSuccess, boolean isCancelled) {
        // After storage is granted the whole start flow is run again. This time the storage check
        // passes and moves on to the switch and overlay checks.
        if (isSuccess) {
            onStartClick();
        }
    }

    @Override
    public void onDrawOverlayPermissionStatus(boolean isSuccess, boolean isCancelled) {
        // Overlay granted is the second step, so it chains straight into the screen-capture
        // request.
        if (isSuccess) {
            ScreenshotManager.getInstance().requestScreenshotPermission(this);
        }
    }

    @Override
    public void onScreenshotPermissionStatus(boolean isSuccess, boolean isCancelled) {
        // Last step of the chain. The service is started with the start action, and its status
        // broadcast then refreshes the UI.
        if (isSuccess) {
            Intent startServiceIntent = new Intent(this, ScreenshotService.class);
            startServiceIntent.setAction(ACTION_START_SCREENSHOT_SERVICE);
            startService(startServiceIntent);
        }
    }

    /**
     * The MediaStoreManager.Listener callbacks have empty bodies here; this screen only reacts to
     * the permission callbacks.
     */
    @Override
    public void onMediaStoreSaveImageStatus(boolean isSuccess, Uri image, String error) {
    }

    @Override
    public void onMediaStoreDeleteStatus(boolean isSuccess, String message) {
    }

    @Override
    public void onMediaStoreGetListImageStatus(boolean isSuccess, List<MediaStoreManager.ImageModel> listImage, String message) {
    }

    /**
     * Update display view
     */
    private void updateUIState() {
        // The service state decides every value below. Running gives dimmed, disabled switches and
        // an orange "stop" button. Stopped gives enabled switches at full opacity and a blue
        // "start" button.
        boolean isServiceEnable = isServiceRunning(ScreenshotService.class);
        if (!isServiceEnable) {
            // When the service is stopped, the screenshot and overlay listeners are added again.
            // This way a new start flow can still reach onDrawOverlayPermissionStatus and
            // onScreenshotPermissionStatus.
            ScreenshotManager.getInstance().addPermissionListener(this);
            DrawOverlayManager.getInstance().addPermissionListener(this);
        }
        // Options cannot be changed while the service runs. It would keep using the settings it
        // started with until it is stopped and started again.
        vSwitchShake.setEnabled(!isServiceEnable);
        vSwitchOverlay.setEnabled(!isServiceEnable);
        vSwitchShowReview.setEnabled(!isServiceEnable);
        vSwitchPreviewNotification.setEnabled(!isServiceEnable);

        vSwitchShake.setAlpha(isServiceEnable ? 0.5f : 1.0f);
        vSwitchOverlay.setAlpha(isServiceEnable ? 0.5f : 1.0f);
        vSwitchShowReview.setAlpha(isServiceEnable ? 0.5f : 1.0f);
        vSwitchPreviewNotification.setAlpha(isServiceEnable ? 0.5f : 1.0f);

        vStartText.setText(
                getString(
                        isServiceEnable
                                ? R.string.main_stop_screenshot
                                : R.string.main_start_screenshot));

        vStartLayout.setBackgroundResource(
                isServiceEnable
                        ? R.drawable.background_orange
                        : R.drawable.background_blue);
    }

    /**
     * Show DrawerMenu on left action bar
     */
    public void showDrawerMenu() {
        // The null check guards against a call made before initUI has found the drawer.
        if (vDrawerLayout != null) {
            vDrawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Hide DrawMenu on left action bar
     */
    public void closeDrawer() {
        if (vDrawerLayout != null) {
            vDrawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Show share dialog
     */
    private void showShareDialog() {
        // The share string appears both as the title and as the positive label. onPositiveClick
        // compares the title against that same string to tell this dialog apart from the rate
        // dialog.
        BeautyDialog dialog = getBeautyDialog(
                this,
                getString(R.string.share),
                android.R.color.white,
                R.color.colorPrimary,
                R.drawable.ic_information_only,
                R.drawable.background_blue,
                getString(R.string.share),
                getResources().getColor(android.R.color.white),
                String.format(
                        getString(R.string.share_message),
                        getString(R.string.app_name)),
                getResources().getDimension(R.dimen.dp70),
                getResources().getDimension(R.dimen.dp90),
                getResources().getDimension(R.dimen.dp80));
        dialog.show();
    }

    /**
     * Show rate dialog
     */
    private void showRateDialog() {
        // Same layout as the share dialog, but it uses the rate string, which onPositiveClick
        // matches to call rateApp.
        BeautyDialog dialog = getBeautyDialog(
                this,
                getString(R.string.rate),
                android.R.color.white,
                R.color.colorPrimary,
                R.drawable.ic_information_only,
                R.drawable.background_blue,
                getString(R.string.rate),
                getResources().getColor(android.R.color.white),
                String.format(
                        getString(R.string.rate_message),
                        getString(R.string.app_name)),
                getResources().getDimension(R.dimen.dp70),
                getResources().getDimension(R.dimen.dp90),
                getResources().getDimension(R.dimen.dp80));
        dialog.show();
    }

    /**
     * Show information dialog
     */
    private void showInformationDialog() {
        // The layout is inflated and the version label set only once. Later calls just show the
        // same dialog again.
        if (informationDialog == null) {
            informationDialog = new BaseDialog(this, R.style.DialogFullScreen);
            informationDialog.setContentView(R.layout.dialog_attributions);
            ((TextView) informationDialog.findViewById(R.id.tv_app_version)).setText("1.0");
            informationDialog.setCloseDialogViewId(R.id.cv_close);
        }
        informationDialog.show();
    }

    /**
     * Show policy dialog
     */
    private void showPolicyDialog() {
        if (policyDialog == null) {
            policyDialog = new PolicyDialog(this, R.style.DialogFullScreen);
        }
        // The dialog instance is reused, but show is called with the full content and listener
        // each time.
        policyDialog.show(
                R.drawable.ic_box,
                "Sample Studio",
                getString(R.string.app_name),
                "25/08/2021",
                "support@sample-studio.example",
                new PolicyDialog.IPolicyDialogListener() {
                    @Override
                    public void onAgreeClick() {
                    }
                });
    }

    /**
     * Flow start/stop ScreenshotService
     */
    public void onStartClick() {
        // Works as a toggle. If the service is running, this only stops it, and the stopped
        // broadcast then resets the UI through updateUIState.
        if (isServiceRunning(ScreenshotService.class)) {
            stopService(new Intent(this, ScreenshotService.class));
        } else {
            // Without storage permission, the flow stops here. onMediaStorePermissionStatus calls
            // this method again once the permission is granted.
            if (!MediaStoreManager.getInstance().isGrantStoragePermission(this)) {
                MediaStoreManager.getInstance().requestStoragePermission(this);
            } else {
                // At least one capture trigger, overlay or shake, must be on. With both off, the
                // user sees a message and nothing is requested.
                if (!vSwitchOverlay.isChecked() && !vSwitchShake.isChecked()) {
                    showToast(getString(R.string.main_no_screenshot_method));
                    return;
                }

                // Overlay permission is needed if the overlay trigger or the image preview is on.
                // For example, shake on with preview on still asks for it, but shake alone goes
                // straight to the screen-capture request.
                if ((vSwitchOverlay.isChecked() || vSwitchShowReview.isChecked())
                        && !DrawOverlayManager.getInstance().isGrantOverlayPermission(this)) {
                    DrawOverlayManager.getInstance().requestOverlayPermission(this);
                } else {
                    ScreenshotManager.getInstance().requestScreenshotPermission(this);
                }
            }
        }
    }

    /**
     * BeautyDialog item click
     *
     * @param title title name
     */
    @Override
    public void onPositiveClick(String title) {
        // The dialog is closed before acting, whichever button was pressed.
        cancelBeautyDialog();
        // Titles are matched by their localized strings. A title other than share or rate only
        // closes the dialog.
        if (title.equals(getString(R.string.share))) {
            shareApp();
        } else if (title.equals(getString(R.string.rate))) {
            rateApp();
        }
    }

    /**
     * Handle on click negative button in BeautyDialog
     *
     * @param title title name
     */
    @Override
    public void onNegativeClick(String title) {
        cancelBeautyDialog();
    }

    /**
     * SwitchButton change action
     *
     * @param view    this SwitchButton view
     * @param isCheck status is check or uncheck
     */
    @Override
    public void onCheckedChanged(SwitchButton view, boolean isCheck) {
        // Each switch id maps to the same Const key that initUI reads when it restores that
        // switch.
        String key = "";
        switch (view.getId()) {
            case R.id.sb_shake:
                key = Const.SB_SHAKE;
                break;
            case R.id.sb_overlay:
                key = Const.SB_OVERLAY;
                break;
            case R.id.sb_review_image:
                key = Const.SB_PREVIEW;
                break;
            case R.id.sb_review_notification:
                key = Const.SB_PREVIEW_NOTIFICATION;
                break;
        }
        // The new state is saved right away, so onStartClick and the next initUI see the same
        // value.
        SharedPrefUtils.saveBooleanData(this, key, isCheck);
    }

    /**
     * Spinner SelectedChange action
     *
     * @param parent   Spinner view
     * @param view     item view
     * @param position position of item
     * @param id       id item
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner id picks the key. The value stored is the position, meaning the enum index,
        // not the enum constant itself.
        String key = "";
        switch (parent.getId()) {
            case R.id.sp_image_format:
                key = Const.SP_FORMAT;
                break;
            case R.id.sp_image_qualify:
                key = Const.SP_QUALIFY;
                break;
        }
        // Saves on every selection, including the call triggered when initUI restores the saved
        // position.
        SharedPrefUtils.saveIntData(this, key, position);
    }

    /**
     * The spinners always have a selection from their fixed enum lists, so nothing needs handling
     * here.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
