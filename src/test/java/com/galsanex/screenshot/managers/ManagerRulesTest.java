/*
 * Robolectric tests of the manager singletons: the shake threshold and timing windows in
 * ShakeManager, the flash window timers in DrawOverlayManager, the caching of screen capture
 * consent in ScreenshotManager, and saving, listing and deleting in MediaStoreManager. Before each
 * test, setUp registers one MediaStoreManager listener that copies the latest result of each
 * callback into fields. Those fields start as null, so the media tests wait for a field to become
 * non-null as the sign that an operation has reported. BrokenMediaProvider is public so other
 * tests can swap it in for a content authority.
 */
package com.galsanex.screenshot.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.net.Uri;

import com.galsanex.screenshot.R;
import com.galsanex.screenshot.TestHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import host.MediaProvider;

@RunWith(RobolectricTestRunner.class)
public class ManagerRulesTest {
    private Application app;
    /**
     * Boxed Booleans, so null means the operation has not reported yet.
     */
    private Boolean saveOk;
    private Uri savedUri;
    private String saveMessage;
    private Boolean listOk;
    private List<MediaStoreManager.ImageModel> listed;
    private Boolean deleteOk;

    /**
     * A media provider whose inserts and queries fail and whose deletes throw.
     */
    public static class BrokenMediaProvider extends MediaProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A null insert is what MediaStoreManager reports as "Failed to create new MediaStore
            // record." in failuresReachTheListener.
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A null cursor makes listing report failure with a null list.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // This message comes up as the toast in the editor's delete test.
            throw new SecurityException("not yours");
        }
    }

    @Before
    public void setUp() {
        TestHelper.resetHost();
        app = RuntimeEnvironment.getApplication();
        // Every callback only records its arguments; tests read the fields after waiting.
        MediaStoreManager.getInstance().addListener(new MediaStoreManager.Listener() {
            @Override
            public void onMediaStoreSaveImageStatus(boolean isSuccessful, Uri contentUri, String message) {
                saveOk = isSuccessful;
                savedUri = contentUri;
                saveMessage = message;
            }

            @Override
            public void onMediaStoreGetListImageStatus(boolean isSuccessful, List<MediaStoreManager.ImageModel> listImage, String message) {
                listOk = isSuccessful;
                listed = listImage;
            }

            @Override
            public void onMediaStoreDeleteStatus(boolean isSuccessful, String message) {
                deleteOk = isSuccessful;
            }
        });
    }

    private Uri insertRow(String folder, long dateAdded) throws Exception {
        // A 2x2 blue image; dateAdded sets its place in the newest-first listing.
        return TestHelper.insertImage(folder, dateAdded, 2, 2, Color.BLUE);
    }

    /**
     * Sends one shake of g times gravity, then checks how many callbacks the shake listener has
     * made so far.
     */
    private void shake(List<Integer> counts, float g, int expectedCount) {
        TestHelper.shake(g);
        assertEquals(expectedCount, counts.size());
    }

    @Test
    @Config(instrumentedPackages = "com.galsanex.screenshot.managers")
    public void shakeNeedsOver2Point7gWithHalfSecondSlopAndThreeSecondReset() {
        List<Integer> counts = new ArrayList<>();
        // Each detected shake adds the shake count passed to the callback.
        ShakeManager.getInstance().startDetect(app, counts::add);
        // The host's clock starts near zero; a phone's is far past the first slop window.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Below the 2.7 g threshold, 2.6 g reports nothing.
        shake(counts, 2.6f, 0);
        // 2.8 g is detected as the first shake, count 1.
        shake(counts, 2.8f, 1);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // 300 ms after the first shake falls inside the half-second window, so it is ignored.
        shake(counts, 2.8f, 1);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // 600 ms after the first shake is past the window, so the count goes to 2.
        shake(counts, 2.8f, 2);
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        // A gap of 3.1 s is over the 3-second reset, so the count starts again at 1, which gives
        // the list [1, 2, 1].
        shake(counts, 2.8f, 3);
        assertEquals(Arrays.asList(1, 2, 1), counts);
    }

    @Test
    public void flashViewTimerOnlyTakesDownItsOwnWindow() {
        DrawOverlayManager manager = DrawOverlayManager.getInstance();
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The first flash window is shown and removed at once, before its timer has run.
        manager.showFlashView(app, image, R.layout.flash_view);
        manager.removeFlashView();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The second window is shown at 3 s; at 7 s the first show's timer has had 7 s but this
        // window's only 4 s, and the window must still be up.
        manager.showFlashView(app, image, R.layout.flash_view);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(1, TestHelper.windows().size());

        manager.onDestroy();
        // After onDestroy and 7 more seconds, no window is left.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertTrue(TestHelper.windows().isEmpty());
    }

    @Test
    public void consentIsCachedUntilDenied() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Boolean> results = new ArrayList<>();
        ScreenshotManager manager = ScreenshotManager.getInstance();
        // The listener records only isGranted, once for each answer.
        manager.addPermissionListener((isGranted, isShowingDialog) -> results.add(isGranted));

        manager.requestScreenshotPermission(activity);
        // The request code from the first consent request is reused for both results fed back.
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        manager.onActivityResult(Activity.RESULT_OK, requestCode, new android.content.Intent());
        manager.requestScreenshotPermission(activity);
        // After consent is granted, a second request starts no new activity but still reports true
        // from the cache.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        manager.onActivityResult(Activity.RESULT_CANCELED, requestCode, null);
        manager.requestScreenshotPermission(activity);
        // A cancelled result with null data reports false and drops the cached consent, so the
        // next request asks again; that request gets no result, so it adds nothing to the list.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Arrays.asList(true, true, false), results);
    }

    @Test
    public void savesListsNewestFirstInItsFolderAndDeletes() throws Exception {
        MediaStoreManager manager = MediaStoreManager.getInstance();
        Uri older = insertRow("Screenshot", 1000);
        // This image is newer but sits in another folder, so listing "Screenshot" leaves it out.
        insertRow("Other", 3000);
        manager.saveImage(app, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 100, "Screenshot", "shot", MediaStoreManager.FileType.PNG);
        TestHelper.waitFor(() -> saveOk != null);
        assertTrue(saveOk);

        manager.getListImage(app, "Screenshot");
        TestHelper.waitFor(() -> listOk != null);
        assertEquals(2, listed.size());
        assertEquals(savedUri, listed.get(0).getContentUri());
        // Newest first: the image just saved comes before the one added at 1000.
        assertEquals(older, listed.get(1).getContentUri());

        manager.removeImage(app, savedUri);
        TestHelper.waitFor(() -> deleteOk != null);
        assertTrue(deleteOk);
        // Deleting the saved image leaves the two inserted rows.
        assertEquals(2, TestHelper.imageCount());
    }

    @Test
    public void failuresReachTheListener() throws Exception {
        MediaStoreManager manager = MediaStoreManager.getInstance();
        // Only the "broken" authority gets the failing provider; the real images stay in the
        // working store.
        Robolectric.setupContentProvider(BrokenMediaProvider.class, "broken");
        Uri kept = insertRow("Screenshot", 1000);
        Uri gone = insertRow("Screenshot", 2000);
        // The first delete throws and the second succeeds: the listener reports failure, yet the
        // image behind gone is removed, leaving one of the two.
        manager.removeImage(app, Arrays.asList(manager.new ImageModel(Uri.parse("content://broken/1"), "x"),
                manager.new ImageModel(gone, "y")));
        TestHelper.waitFor(() -> deleteOk != null);
        assertFalse(deleteOk);
        assertEquals(1, TestHelper.imageCount());
        assertNotNull(kept);

        // Now the main media authority fails too, so both the save and the list that follow fail.
        Robolectric.setupContentProvider(BrokenMediaProvider.class, "media");
        manager.saveImage(app, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 100, "Screenshot", "shot", MediaStoreManager.FileType.JPG);
        manager.getListImage(app, "Screenshot");
        // Both calls report later, so the wait covers both fields.
        TestHelper.waitFor(() -> saveOk != null && listOk != null);
        assertFalse(saveOk);
        assertEquals("Failed to create new MediaStore record.", saveMessage);
        assertFalse(listOk);
        assertNull(listed);
    }
}
