/*
 * Robolectric tests that drive the image editor through its toolbar menu, its crop, draw, text and
 * sticker panels and its colour picker dialog, then check the photo editor view and what lands in
 * the host media store. Before each test, setUp resets the host, inserts one red 200x100 image,
 * launches the editor on that image's URI and waits until the image is shown, so each test starts
 * from exactly one stored image. The helpers open menu items, find the drawing layer, pick one
 * fixed colour and add text, so every test reaches these steps the same way. Save, share and
 * delete report back later, so tests poll with TestHelper.waitFor until the activity finishes or
 * the expected toast or image appears.
 */
package com.galsanex.screenshot.imageshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.flask.colorpicker.ColorPickerView;
import com.galsanex.screenshot.R;
import com.galsanex.screenshot.TestHelper;
import com.galsanex.screenshot.managers.ManagerRulesTest;
import com.galsanex.screenshot.managers.MediaStoreManager;
import com.galsanex.screenshot.needmovetobase.utils.EmojiUtils;
import com.suke.widget.SwitchButton;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import ja.burhanrashid52.photoeditor.DrawingView;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.shape.ShapeBuilder;
import ja.burhanrashid52.photoeditor.shape.ShapeType;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageShowActivityTest {
    /**
     * Hue 90 at full saturation and value is the colour the pickColor tap is expected to select,
     * so the brush and text checks compare against this one constant.
     */
    private static final int PICKED = Color.HSVToColor(new float[]{90f, 1f, 1f});
    private Uri image;
    /**
     * The controller is kept so that a test can drive the editor's lifecycle, as
     * saveWithoutChangesSaysSo does with pause.
     */
    private ActivityController<ImageShowActivity> controller;
    private ImageShowActivity editor;

    @Before
    public void setUp() throws Exception {
        // Runs before seeding, so image counts in the tests start from the single image inserted
        // next; saveWithoutChangesSaysSo expects exactly one image after setup.
        TestHelper.resetHost();
        // The arguments are the folder, the date added, width 200, height 100 and the fill colour;
        // the crop test relies on the 200-pixel width.
        image = TestHelper.insertImage("Screenshot", 1000, 200, 100, Color.RED);
        // The editor receives the image URI as a string extra under "EXTRA_URI"; setup() takes the
        // activity through create, start and resume.
        controller = Robolectric.buildActivity(ImageShowActivity.class,
                new Intent().putExtra("EXTRA_URI", image.toString())).setup();
        editor = controller.get();
        PhotoEditorView photo = editor.findViewById(R.id.photoEditorView);
        // The image shows up in the editor only after setup returns, so tests wait for the source
        // drawable before they edit anything.
        TestHelper.waitFor(() -> photo.getSource().getDrawable() != null);
    }

    /**
     * Runs the toolbar menu item with this id, which takes the same path as a tap on it without
     * opening any overflow menu.
     */
    private void menu(int id) {
        ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    private PhotoEditorView photo() {
        return editor.findViewById(R.id.photoEditorView);
    }

    /**
     * Returns the first direct child of the editor view that is a DrawingView, or null if there is
     * none; callers use the result without a null check.
     */
    private DrawingView drawing() {
        for (int i = 0; i < photo().getChildCount(); i++) {
            if (photo().getChildAt(i) instanceof DrawingView) {
                return (DrawingView) photo().getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Taps the swatch a quarter turn round the picker's wheel, straight below its centre, then OK.
     */
    private void pickColor(int pickerId) {
        editor.findViewById(pickerId).performClick();
        // Lets the dialog opened by the click show before it is looked up as the latest dialog.
        ShadowLooper.idleMainLooper();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        View wheel = TestHelper.findView(picker.getWindow().getDecorView(), ColorPickerView.class::isInstance);
        // The radius is half the wheel's smaller side; for a 300x300 wheel that is 150.
        float radius = Math.min(wheel.getWidth(), wheel.getHeight()) / 2f;
        // The tap sits 10 px left of the centre and a sixth of the radius plus 10 px inside the
        // bottom edge; for the 300x300 wheel that is (140, 265).
        TestHelper.touch(wheel, wheel.getWidth() / 2f - 10, wheel.getHeight() / 2f + radius - radius / 6 - 10);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by OK so the chosen colour reaches the panel before the caller's
        // next step.
        ShadowLooper.idleMainLooper();
    }

    private void addText(String text) {
        // Like the other panel handlers in these tests, onText is called directly with a null
        // view.
        editor.onText(null);
        ((EditText) editor.findViewById(R.id.edt_text)).setText(text);
        editor.findViewById(R.id.btn_apply_text).performClick();
    }

    private Bitmap savedImage(Uri uri) throws Exception {
        // The stream is closed when decoding ends; decoding reads the stored bytes through the
        // editor's content resolver.
        try (InputStream in = editor.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void cropReplacesTheImageAndSavesTheCroppedCopy() throws Exception {
        // onCrop starts the crop screen for a result; the request is captured so that its intent
        // can build the crop activity and later route the result back.
        editor.onCrop(null);
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, request.intent).setup().get();
        // The crop view sits two levels below the content frame, so it is reached one child at a
        // time.
        View frame = ((ViewGroup) crop.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        frame = ((ViewGroup) frame).getChildAt(0);
        // The touch lands on the crop view's bottom-right corner and changes the crop rectangle;
        // the final check passes only if the saved copy is narrower than the 200-pixel source.
        TestHelper.touch(frame, frame.getWidth(), frame.getHeight());
        TestHelper.findByText(crop.getWindow().getDecorView(), "Crop", true).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // Delivers the crop activity's result intent to the editor as the answer to the original
        // request.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

        menu(R.id.save);
        // A successful save finishes the editor with RESULT_OK.
        TestHelper.waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The newest stored image is the cropped copy that save just wrote.
        Bitmap saved = savedImage(TestHelper.lastImage());
        assertTrue(saved.getWidth() < 200);
    }

    @Test
    public void drawSettingsFeedApplyAndAStrokeIsSavedAsANewImage() throws Exception {
        editor.onDraw(null);
        ((SeekBar) editor.findViewById(R.id.sb_image_show_brush_size)).setProgress(40);
        ((SeekBar) editor.findViewById(R.id.sb_image_show_brush_opacity)).setProgress(60);
        editor.findViewById(R.id.tv_shape_oval).performClick();
        pickColor(R.id.v_color_picker_draw);
        // The values only reach the drawing layer when Apply is pressed, and Apply also hides the
        // draw panel.
        editor.findViewById(R.id.btn_apply_draw).performClick();

        ShapeBuilder shape = drawing().getCurrentShapeBuilder();
        assertEquals(ShapeType.Oval.INSTANCE, shape.getShapeType());
        assertEquals(40f, shape.getShapeSize(), 0f);
        assertEquals(Integer.valueOf(60), shape.getShapeOpacity());
        assertEquals(PICKED, shape.getShapeColor());
        assertEquals(View.GONE, editor.findViewById(R.id.ll_free_draw).getVisibility());

        // One touch on the drawing layer leaves a stroke, which gives save something to write.
        TestHelper.touch(drawing(), 50, 40);
        menu(R.id.save);
        TestHelper.waitFor(editor::isFinishing);
        // Two images: the seeded one and the new copy that holds the stroke.
        assertEquals(2, TestHelper.imageCount());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        editor.onDraw(null);
        ((SwitchButton) editor.findViewById(R.id.sb_eraser)).setChecked(true);
        // Gives work posted by the switch toggle a second of looper time before Apply.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        editor.findViewById(R.id.btn_apply_draw).performClick();
        // The eraser takes the brush size of 40 set before the save.
        assertEquals(40f, drawing().getEraserSize(), 0f);
    }

    @Test
    public void textRejectsBlankInputAndAddsStyledText() {
        // Three spaces count as empty text: the field shows the text_empty error and the text
        // panel stays open.
        addText("   ");
        assertEquals(editor.getString(R.string.text_empty), ((EditText) editor.findViewById(R.id.edt_text)).getError().toString());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ll_text).getVisibility());

        editor.findViewById(R.id.tv_style_bold).performClick();
        pickColor(R.id.v_color_picker_text);
        addText("Hi");
        assertEquals(View.GONE, editor.findViewById(R.id.ll_text).getVisibility());
        // Added text is found as a TextView among the editor view's children, matched by its text.
        TextView added = TestHelper.findByText(photo(), "Hi", false);
        assertTrue(added.getTypeface().isBold());
        assertEquals(PICKED, added.getCurrentTextColor());
    }

    @Test
    public void emojiPanelListsTheArrayAndAddsTheTappedOne() {
        editor.onSticker(null);
        RecyclerView list = editor.findViewById(R.id.rv_sticker);
        // Lets the RecyclerView lay out its item views before they are read.
        ShadowLooper.idleMainLooper();
        // The panel shows one item for each entry of the emoji string array.
        assertEquals(editor.getResources().getStringArray(R.array.photo_editor_emoji).length, list.getAdapter().getItemCount());
        TextView first = (TextView) list.getChildAt(0);
        // Character.toChars gives the surrogate pair for code point 0x1F600, so the first item
        // shows that single emoji.
        assertEquals(new String(Character.toChars(0x1F600)), first.getText().toString());
        first.performClick();
        assertNotNull(TestHelper.findByText(photo(), first.getText().toString(), false));
        // Tapping an emoji adds it to the photo and closes the sticker panel.
        assertEquals(View.GONE, editor.findViewById(R.id.ll_sticker).getVisibility());
    }

    @Test
    public void undoAndRedoTakeBackAndRestoreTheLastEdit() {
        addText("Hi");
        menu(R.id.undo);
        // Undo takes away the added text view, and redo puts it back.
        assertNull(TestHelper.findByText(photo(), "Hi", false));
        menu(R.id.redo);
        assertNotNull(TestHelper.findByText(photo(), "Hi", false));
    }

    @Test
    public void saveWithoutChangesSaysSo() {
        menu(R.id.save);
        // With no edits, save shows a toast and writes nothing, so the count stays at the one
        // seeded image.
        assertEquals(editor.getString(R.string.image_show_nothing_changes), ShadowToast.getTextOfLatestToast());
        assertEquals(1, TestHelper.imageCount());

        // A screenshot saved while the editor is in the background leaves it open.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Pausing puts the editor in the background before another save comes in.
        controller.pause();
        // A save made through the shared MediaStoreManager, not through the editor's menu.
        MediaStoreManager.getInstance().saveImage(editor, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 100, "Screenshot", "shot", MediaStoreManager.FileType.PNG);
        ShadowLooper.idleMainLooper();
        assertEquals(2, TestHelper.imageCount());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void shareSendsTheOriginalOrTheSavedEdit() throws Exception {
        menu(R.id.share);
        // Share with no edits starts a chooser whose inner intent streams the original image URI.
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(image, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        addText("Hi");
        menu(R.id.share);
        // After an edit, share first stores a second image and then starts the chooser, so the
        // test waits for both.
        TestHelper.waitFor(() -> TestHelper.imageCount() == 2 && shadowOf(editor).peekNextStartedActivity() != null);
        chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(TestHelper.lastImage(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        // Unlike save, share leaves the editor open.
        assertFalse(editor.isFinishing());
    }

    @Test
    public void deleteRemovesTheImageOrShowsWhyNot() throws Exception {
        // The broken provider now answers the "media" authority, so the delete throws
        // SecurityException("not yours"), and that message comes up as the toast.
        Robolectric.setupContentProvider(ManagerRulesTest.BrokenMediaProvider.class, "media");
        menu(R.id.delete);
        TestHelper.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("not yours", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        // The host is reset and a new 20x10 image is inserted, so the second half starts from a
        // store where the delete succeeds.
        TestHelper.resetHost();
        image = TestHelper.insertImage("Screenshot", 1000, 20, 10, Color.RED);
        // The editor is relaunched on the new image's URI and replaces the old instance in the
        // field.
        editor = Robolectric.buildActivity(ImageShowActivity.class, new Intent().putExtra("EXTRA_URI", image.toString())).setup().get();
        menu(R.id.delete);
        TestHelper.waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // A successful delete removes the only image and finishes the editor with RESULT_OK.
        assertEquals(0, TestHelper.imageCount());
    }

    @Test
    public void emojiEntriesThatDoNotParseBecomeEmpty() {
        Resources real = RuntimeEnvironment.getApplication().getResources();
        android.content.ContextWrapper context = new android.content.ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                // The replacement Resources share the real assets, metrics and configuration; only
                // getStringArray changes, returning these three entries for any id.
                return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        return new String[]{"U+1F44D", "U+ZZ", "U+2764"};
                    }
                };
            }
        };
        // Entries are "U+" code points: U+1F44D becomes its surrogate pair, U+2764 becomes one
        // char, and "U+ZZ", which is not hex, becomes the empty string.
        assertEquals(Arrays.asList(new String(Character.toChars(0x1F44D)), "", "\u2764"),
                EmojiUtils.getEmojis(context, R.array.photo_editor_emoji));
    }
}
