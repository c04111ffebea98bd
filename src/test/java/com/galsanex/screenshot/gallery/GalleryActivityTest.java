/*
 * Robolectric tests of the gallery screen: the permission prompt and empty state, listing only the
 * Screenshot folder newest first, select-all and bulk delete from the toolbar menu, opening the
 * editor and reloading on its result, and the adapter's rule for an empty list. Images load in the
 * background, so most steps run the main looper until the grid's laid-out children reach the
 * expected state.
 */
package com.galsanex.screenshot.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galsanex.screenshot.R;
import com.galsanex.screenshot.TestHelper;
import com.galsanex.screenshot.gallery.adapter.ImageAdapter;
import com.galsanex.screenshot.imageshow.ImageShowActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    private ActivityController<GalleryActivity> controller;
    private GalleryActivity gallery;

    @Before
    public void setUp() {
        // Clears the managers' singletons, re-registers the media provider and adds an
        // accelerometer, so images and state from one test do not carry into the next.
        TestHelper.resetHost();
    }

    private void launch() {
        // setup() runs the activity through create and resume, so the gallery starts loading, or
        // asks for permission, straight away.
        controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        gallery = controller.get();
    }

    private RecyclerView grid() {
        return gallery.findViewById(R.id.rv_gallery);
    }

    private boolean shown(int id) {
        return gallery.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Menu menu() {
        return ((Toolbar) gallery.findViewById(R.id.toolbar)).getMenu();
    }

    private void tap(int position) {
        // The position counts laid-out children, so it matches the adapter position only while
        // every item fits on screen, as it does in these small lists.
        grid().getChildAt(position).findViewById(R.id.iv_gallery).performClick();
    }

    /**
     * What a tap on this grid position opens.
     */
    private Intent open(int position) {
        tap(position);
        // A tap starts the editor for a result, so its intent is read from the started-for-result
        // queue.
        return shadowOf(gallery).getNextStartedActivityForResult().intent;
    }

    private Uri uriAt(int position) {
        return Uri.parse(open(position).getStringExtra("EXTRA_URI"));
    }

    private boolean ticked(int position) {
        View tick = grid().getChildAt(position).findViewById(R.id.iv_tick);
        // A cell counts as ticked when its tick view shows the blue tick drawable.
        return shadowOf(((ImageView) tick).getDrawable()).getCreatedFromResId() == R.drawable.ic_tick_blue;
    }

    /**
     * The colour at the centre of this grid cell, as the grid draws it.
     */
    private int cellColour(int position) {
        RecyclerView grid = grid();
        // Draws the whole grid and samples the pixel at the centre of one cell; for example, a
        // cell spanning 0 to 100 on both axes is sampled at (50, 50).
        Bitmap bitmap = Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888);
        grid.draw(new Canvas(bitmap));
        View cell = grid.getChildAt(position);
        return bitmap.getPixel((cell.getLeft() + cell.getRight()) / 2, (cell.getTop() + cell.getBottom()) / 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listsItsFolderNewestFirstAfterAskingForPermission() throws Exception {
        launch();
        assertTrue(shown(R.id.tv_request_permission));
        assertTrue(shown(R.id.iv_box));
        gallery.findViewById(R.id.tv_request_permission).performClick();
        // 3 is the request code the gallery sends with its storage permission request.
        assertEquals(3, shadowOf(gallery).getLastRequestedPermission().requestCode);

        TestHelper.grantStorage();
        // Pausing and resuming makes the gallery check the permission again and load its list.
        controller.pause().resume();
        TestHelper.waitFor(() -> shown(R.id.tv_empty));
        assertTrue(shown(R.id.tv_empty));

        Uri older = TestHelper.insertImage("Screenshot", 1000, 8, 8, Color.RED);
        // This image is the newest but sits in another folder, so the grid must leave it out and
        // show only two items.
        TestHelper.insertImage("Other", 3000, 8, 8, Color.GREEN);
        Uri newer = TestHelper.insertImage("Screenshot", 2000, 8, 8, Color.BLUE);
        controller.pause().resume();
        TestHelper.waitFor(() -> grid().getChildCount() == 2);
        assertEquals(2, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());
        assertEquals(2, grid().getAdapter().getItemCount());
        // Thumbnails are set after the cells are laid out, so the test waits until the second cell
        // has a drawable before sampling colours.
        TestHelper.waitFor(() -> ((ImageView) grid().getChildAt(1).findViewById(R.id.iv_gallery)).getDrawable() != null);
        // Blue was added at 2000, after red at 1000, so with newest first it takes position 0.
        assertEquals(Color.BLUE, cellColour(0));
        assertEquals(Color.RED, cellColour(1));
        assertEquals(newer, uriAt(0));
        assertEquals(older, uriAt(1));
    }

    @Test
    public void bulkDeleteRemovesTheSelectedImages() throws Exception {
        Uri kept = TestHelper.insertImage("Screenshot", 1000, 8, 8, Color.RED);
        TestHelper.insertImage("Screenshot", 2000, 8, 8, Color.GREEN);
        TestHelper.insertImage("Screenshot", 3000, 8, 8, Color.BLUE);
        launch();
        // Before any list has loaded, delete mode and select all have nothing to act on.
        menu().performIdentifierAction(R.id.delete, 0);
        // With nothing loaded, Select All has no items to act on.
        menu().performIdentifierAction(R.id.all, 0);
        menu().performIdentifierAction(R.id.delete, 0);
        TestHelper.grantStorage();
        controller.pause().resume();
        // Once permission is granted and the screen is resumed, all three Screenshot images load.
        TestHelper.waitFor(() -> grid().getChildCount() == 3);

        menu().performIdentifierAction(R.id.delete, 0);
        ShadowLooper.idleMainLooper();
        // The first delete only enters select mode, which shows Select All and a tick on every
        // cell.
        assertTrue(menu().findItem(R.id.all).isVisible());
        assertEquals(View.VISIBLE, grid().getChildAt(0).findViewById(R.id.iv_tick).getVisibility());
        menu().performIdentifierAction(R.id.all, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(ticked(0) && ticked(1) && ticked(2));
        assertEquals("Unselect All", menu().findItem(R.id.all).getTitle().toString());
        // A second Select All clears every tick and resets the title to Select All.
        menu().performIdentifierAction(R.id.all, 0);
        ShadowLooper.idleMainLooper();
        assertFalse(ticked(0) || ticked(1) || ticked(2));
        assertEquals("Select All", menu().findItem(R.id.all).getTitle().toString());

        tap(0);
        tap(1);
        ShadowLooper.idleMainLooper();
        assertTrue(ticked(0) && ticked(1) && !ticked(2));
        // Delete with a selection removes the ticked images: positions 0 and 1 hold the images
        // added at 3000 and 2000, so only the one added at 1000 remains.
        menu().performIdentifierAction(R.id.delete, 0);
        TestHelper.waitFor(() -> grid().getChildCount() == 1);
        assertEquals(1, TestHelper.imageCount());
        assertEquals(kept, uriAt(0));
    }

    @Test
    public void aTapOpensTheEditorAndItsResultReloadsTheGrid() throws Exception {
        TestHelper.grantStorage();
        TestHelper.insertImage("Screenshot", 1000, 8, 8, Color.RED);
        Uri edited = TestHelper.insertImage("Screenshot", 2000, 8, 8, Color.BLUE);
        launch();
        TestHelper.waitFor(() -> grid().getChildCount() == 2);
        Intent editor = open(0);
        assertEquals(ImageShowActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(edited.toString(), editor.getStringExtra("EXTRA_URI"));

        // The image is deleted before the result arrives, so the reload triggered by RESULT_OK
        // must show one cell.
        RuntimeEnvironment.getApplication().getContentResolver().delete(edited, null, null);
        shadowOf(gallery).receiveResult(editor, Activity.RESULT_OK, null);
        TestHelper.waitFor(() -> grid().getChildCount() == 1);
        assertEquals(1, grid().getAdapter().getItemCount());
    }

    @Test
    public void anEmptyListCountsAsFullySelected() {
        ImageAdapter adapter = new ImageAdapter(RuntimeEnvironment.getApplication());
        adapter.setData(new ArrayList<>());
        // With no items there is nothing left unselected, so the adapter reports itself as fully
        // selected.
        assertTrue(adapter.isSelectFull());
    }
}
