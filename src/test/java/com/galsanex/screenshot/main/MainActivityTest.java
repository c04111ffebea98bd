/*
 * Robolectric tests for the main settings screen: values saved through SharedPrefUtils show up on
 * launch, changes made on screen are still there after a second launch, and the toolbar, drawer
 * and menu items open the drawer, the gallery, the share chooser, the store page and the
 * information and policy dialogs. Every check on saved settings launches a fresh activity, so the
 * values must come from storage rather than from the previous instance. Dialog buttons are found
 * by their text through TestHelper.clickInLatestDialog, which returns the dialog so its state can
 * be checked after the click.
 */
package com.galsanex.screenshot.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.galsanex.screenshot.QualifyEnum;
import com.galsanex.screenshot.R;
import com.galsanex.screenshot.TestHelper;
import com.galsanex.screenshot.gallery.GalleryActivity;
import com.galsanex.screenshot.managers.MediaStoreManager;
import com.galsanex.screenshot.needmovetobase.utils.SharedPrefUtils;
import com.google.android.material.navigation.NavigationView;
import com.suke.widget.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity launch() {
        // setup() takes the activity through create, start and resume, so saved values are already
        // applied to the views.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void opensWithTheSavedSettings() {
        SharedPrefUtils.saveBooleanData(RuntimeEnvironment.getApplication(), "SB_SHAKE", false);
        // Index 1 of the format spinner is JPG and index 2 of the quality spinner is LOW, as the
        // selected-item checks below show.
        SharedPrefUtils.saveIntData(RuntimeEnvironment.getApplication(), "SP_FORMAT", 1);
        SharedPrefUtils.saveIntData(RuntimeEnvironment.getApplication(), "SP_QUALIFY", 2);
        MainActivity activity = launch();

        assertFalse(((SwitchButton) activity.findViewById(R.id.sb_shake)).isChecked());
        // Switches with no saved value come up checked.
        assertTrue(((SwitchButton) activity.findViewById(R.id.sb_overlay)).isChecked());
        assertTrue(((SwitchButton) activity.findViewById(R.id.sb_review_image)).isChecked());
        assertTrue(((SwitchButton) activity.findViewById(R.id.sb_review_notification)).isChecked());
        assertEquals(MediaStoreManager.FileType.JPG, ((Spinner) activity.findViewById(R.id.sp_image_format)).getSelectedItem());
        assertEquals(QualifyEnum.LOW, ((Spinner) activity.findViewById(R.id.sp_image_qualify)).getSelectedItem());
        assertEquals("Start", ((TextView) activity.findViewById(R.id.tv_start)).getText().toString());
        // When the service is not running, the Start button uses the blue background and reads
        // "Start".
        assertEquals(R.drawable.background_blue, shadowOf(activity.findViewById(R.id.rl_start).getBackground()).getCreatedFromResId());
    }

    @Test
    public void switchesAndPickersSaveAndComeBack() {
        MainActivity activity = launch();
        // All four switches are turned off, so each must be stored and read back on its own.
        int[] switches = {R.id.sb_overlay, R.id.sb_shake, R.id.sb_review_image, R.id.sb_review_notification};
        for (int id : switches) {
            ((SwitchButton) activity.findViewById(id)).setChecked(false);
        }
        ((Spinner) activity.findViewById(R.id.sp_image_format)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.sp_image_qualify)).setSelection(1);
        // Gives any posted work a second of looper time before the second launch reads the
        // settings.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        MainActivity again = launch();
        for (int id : switches) {
            assertFalse(((SwitchButton) again.findViewById(id)).isChecked());
        }
        // The positions chosen on the first instance are selected again on the new one.
        assertEquals(1, ((Spinner) again.findViewById(R.id.sp_image_format)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) again.findViewById(R.id.sp_image_qualify)).getSelectedItemPosition());
    }

    @Test
    public void toolbarOpensTheDrawerAndGalleryOpensTheGallery() {
        MainActivity activity = launch();
        // The toolbar's home button opens the drawer on the start side.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer slides in frame by frame as it is drawn.
        for (int frame = 0; frame < 30 && !drawer.isDrawerOpen(Gravity.START); frame++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.gallery, 0);
        // The drawer's gallery item starts GalleryActivity.
        assertEquals(GalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareAndRateDialogsSendTheChooserAndOpenTheStore() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.share);
        // The share menu item opens a dialog, and its Share button starts an ACTION_CHOOSER
        // intent.
        TestHelper.clickInLatestDialog("Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text holds the store link to this package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.galsanex.screenshot"));

        shadowOf(activity).clickMenuItem(R.id.rate);
        Dialog rate = TestHelper.clickInLatestDialog("Rate");
        // The Rate button closes its dialog and opens the store page through a market: URI.
        assertFalse(rate.isShowing());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.galsanex.screenshot", store.getDataString());
    }

    @Test
    public void informationShowsTheVersionAndCloses() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.information);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The information dialog shows version "1.0", and its close view dismisses it.
        assertEquals("1.0", ((TextView) dialog.findViewById(R.id.tv_app_version)).getText().toString());
        dialog.findViewById(R.id.cv_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void policyClosesOnAgree() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.policy);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Agree closes the policy dialog.
        assertFalse(TestHelper.clickInLatestDialog("Agree").isShowing());
    }
}
