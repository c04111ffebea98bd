/*
 * Opens one image, whose URI comes from an intent extra, in a PhotoEditor. The user can crop it,
 * draw shapes or erase, add styled text, and place emoji stickers. Tool settings from the draw and
 * text panels are collected into fields and are pushed into the editor only when that panel's
 * apply button runs. Save, share and delete all go through the MediaStoreManager singleton. Its
 * results come back through Listener callbacks that are registered only between onResume and
 * onPause, and a successful save or delete finishes the activity with RESULT_OK, unless the save
 * was started from Share.
 */
package com.galsanex.screenshot.imageshow;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galsanex.baseandroidlib.base.BasePresenter;
import com.galsanex.baseandroidlib.base.activity.ToolbarActivity;
import com.galsanex.screenshot.Const;
import com.galsanex.screenshot.QualifyEnum;
import com.galsanex.screenshot.R;
import com.galsanex.screenshot.managers.MediaStoreManager;
import com.galsanex.screenshot.needmovetobase.adapter.TextViewAdapter;
import com.galsanex.screenshot.needmovetobase.utils.BitmapUtils;
import com.galsanex.screenshot.needmovetobase.utils.EmojiUtils;
import com.galsanex.screenshot.needmovetobase.utils.SharedPrefUtils;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.suke.widget.SwitchButton;
import com.theartofdev.edmodo.cropper.CropImage;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.shape.ShapeBuilder;
import ja.burhanrashid52.photoeditor.shape.ShapeType;

import java.util.List;

public class ImageShowActivity extends ToolbarActivity<BasePresenter> implements MediaStoreManager.Listener, OnSeekChangeListener, View.OnClickListener, SwitchButton.OnCheckedChangeListener, TextViewAdapter.TextViewAdapterListener {
    private PhotoEditorView vImage;
    private PhotoEditor mPhotoEditor;
    private View vFreeDraw;
    private View vText;
    private View vSticker;
    private IndicatorSeekBar vSeekbarBrushSize;
    private IndicatorSeekBar vSeekbarBrushOpacity;
    private View vShapeBrush;
    private View vShapeLine;
    private View vShapeOval;
    private View vShapeRectangle;
    private View vColorPickerDraw;
    private SwitchButton vSwitchEraser;
    private View vCancel;
    private View vApply;
    private RecyclerView vStickerList;
    private TextView vTextNormal;
    private TextView vTextBold;
    private TextView vTextItalic;
    private EditText vInput;
    private View vColorPickerText;

    /**
     * These are the defaults until a seekbar, switch or picker changes them; the editor reads them
     * only when the draw or text apply button is pressed.
     */
    private int mBrushSize = 25;
    private int mBrushOpacity = 100;
    private int mColorDraw = Color.RED;
    /**
     * Set by the eraser switch; when it is true, applying the draw panel switches the editor to
     * erasing and ignores shape, color and opacity.
     */
    private boolean mIsEraser = false;
    private ShapeType mShapeType = ShapeType.Brush.INSTANCE;
    private int mColorText = Color.RED;
    private Typeface mTypeface = Typeface.defaultFromStyle(Typeface.NORMAL);

    /**
     * The current source image; a successful crop replaces it.
     */
    private Uri mUri;
    /**
     * Stays the intent's URI for the life of the activity; delete uses it, and save compares it
     * with mUri to detect a crop.
     */
    private Uri mBaseUri;

    /**
     * Set by the Share menu item just before its case falls through into the save logic; it is
     * read either there or when the save result arrives, and it is cleared in onResume.
     */
    private boolean isShare;

    @Override
    protected void initUI() {
        setShowHomeButton(true);
        setToolbarId(R.id.toolbar);
        super.initUI();
        //init view
        vImage = findViewById(R.id.photoEditorView);
        vFreeDraw = findViewById(R.id.ll_free_draw);
        vText = findViewById(R.id.ll_text);
        vSticker = findViewById(R.id.ll_sticker);
        vSeekbarBrushSize = findViewById(R.id.sb_image_show_brush_size);
        vSeekbarBrushOpacity = findViewById(R.id.sb_image_show_brush_opacity);
        vShapeBrush = findViewById(R.id.tv_shape_brush);
        vShapeLine = findViewById(R.id.tv_shape_line);
        vShapeOval = findViewById(R.id.tv_shape_oval);
        vShapeRectangle = findViewById(R.id.tv_shape_rectangle);
        vColorPickerDraw = findViewById(R.id.v_color_picker_draw);
        // The swatch starts out showing the default draw color, red.
        vColorPickerDraw.setBackgroundColor(mColorDraw);
        vSwitchEraser = findViewById(R.id.sb_eraser);
        vSeekbarBrushSize.setOnSeekChangeListener(this);
        vSeekbarBrushOpacity.setOnSeekChangeListener(this);
        vShapeBrush.setOnClickListener(this);
        vShapeLine.setOnClickListener(this);
        vShapeOval.setOnClickListener(this);
        vShapeRectangle.setOnClickListener(this);
        vColorPickerDraw.setOnClickListener(this);
        vSwitchEraser.setOnCheckedChangeListener(this);
        vTextNormal = findViewById(R.id.tv_style_normal);
        vTextBold = findViewById(R.id.tv_style_bold);
        vTextItalic = findViewById(R.id.tv_style_italic);
        vTextNormal.setOnClickListener(this);
        vTextBold.setOnClickListener(this);
        vTextItalic.setOnClickListener(this);
        vInput = findViewById(R.id.edt_text);
        vColorPickerText = findViewById(R.id.v_color_picker_text);
        vColorPickerText.setBackgroundColor(mColorText);
        vColorPickerText.setOnClickListener(this);
        vStickerList = findViewById(R.id.rv_sticker);
        // Emoji stickers are laid out five per row.
        vStickerList.setLayoutManager(new GridLayoutManager(this, 5));
        TextViewAdapter stickerAdapter = new TextViewAdapter(this, R.layout.item_emoji);
        stickerAdapter.setListener(this);
        // Emoji come from an array resource, and taps on them reach onItemSelect through the
        // listener set just above.
        stickerAdapter.setData(EmojiUtils.getEmojis(this, R.array.photo_editor_emoji));
        vStickerList.setAdapter(stickerAdapter);
    }

    @Override
    protected void initToolbar() {
        setToolbarHomeResourceId(R.drawable.ic_back);
        super.initToolbar();
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_imageshow;
    }

    @Override
    protected BasePresenter initPresenter() {
        return null;
    }

    @Override
    protected void initData() {
        super.initData();
        //get uri from intent
        mBaseUri = mUri = Uri.parse(getIntent().getStringExtra(Const.EXTRA_URI));
        // load image to view
        Glide.with(this)
                .load(mUri)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(vImage.getSource());
        mPhotoEditor = new PhotoEditor.Builder(this, vImage)
                .setPinchTextScalable(true)
                .setClipSourceImage(true)
                .build();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_show_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.delete:
                showLoading();
                // The loading indicator shown here is hidden in onMediaStoreDeleteStatus. The
                // original mBaseUri is deleted even if a cropped copy is currently displayed.
                MediaStoreManager.getInstance().removeImage(this, mBaseUri);
                break;
            case R.id.redo:
                mPhotoEditor.redo();
                break;
            case R.id.share:
                //set variable isShare = true
                isShare = true;
            case R.id.save:
                // This branch covers a crop with no drawn edits. For example, if mBaseUri is the
                // intent URI and a crop set mUri to the cropper's output, the cropped file is
                // saved as it is. The format pref is used as an index into FileType.values() and
                // must be in range.
                if (mPhotoEditor.isCacheEmpty() && !mBaseUri.equals(mUri)) {
                    MediaStoreManager.getInstance().saveImage(this, mUri, getString(R.string.app_name), String.valueOf(System.currentTimeMillis()), MediaStoreManager.FileType.values()[SharedPrefUtils.getIntData(this, Const.SP_FORMAT)]);
                } else if (!mPhotoEditor.isCacheEmpty()) {
                    // When the editor holds edits, the whole PhotoEditorView is rendered into a
                    // bitmap. Because the view's source is already showing mUri, this includes any
                    // crop. The result is saved using the quality from QualifyEnum, chosen by the
                    // stored pref index.
                    MediaStoreManager.getInstance().saveImage(this, BitmapUtils.getBitmapFromView(vImage), QualifyEnum.values()[SharedPrefUtils.getIntData(this, Const.SP_QUALIFY)].getValue(), getString(R.string.app_name), String.valueOf(System.currentTimeMillis()), MediaStoreManager.FileType.values()[SharedPrefUtils.getIntData(this, Const.SP_FORMAT)]);
                } else if (isShare) {
                    // With nothing changed, Share sends the current image directly without saving.
                    // Save alone falls to the toast below.
                    shareFile(mUri);
                } else {
                    showToast(getString(R.string.image_show_nothing_changes));
                }
                break;
            case R.id.undo:
                mPhotoEditor.undo();
                break;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the cropper's result is handled here.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                if (result != null && result.getUri() != null) {
                    // The cropped URI becomes the current image and is reloaded into the view, so
                    // later crops and saves start from it.
                    mUri = result.getUri();
                    Glide.with(this).load(mUri).into(vImage.getSource());
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                if (result != null && result.getError() != null) {
                    showToast(result.getError().getMessage());
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag here means that returning from the share chooser, or any other resume,
        // starts with Save behaviour again.
        isShare = false;
        // Listener registration is tied to onResume and onPause, so manager results are delivered
        // to this screen only while it is resumed.
        MediaStoreManager.getInstance().addListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MediaStoreManager.getInstance().removeListener(this);
    }

    @Override
    public void onMediaStoreGetListImageStatus(boolean isSuccess, List<MediaStoreManager.ImageModel> listImage, String error) {
    }

    @Override
    public void onMediaStoreSaveImageStatus(boolean isSuccess, Uri uri, String error) {
        if (isSuccess) {
            //if not click share menu, finish activity
            if (isShare) {
                shareFile(uri);
            } else {
                setResult(RESULT_OK);
                finish();
            }
        } else {
            showToast(error);
        }
    }

    @Override
    public void onMediaStoreDeleteStatus(boolean isSuccess, String error) {
        hideLoading();
        if (isSuccess) {
            setResult(RESULT_OK);
            finish();
        } else {
            showToast(error);
        }
    }

    private void shareFile(Uri uri) {
        // Sends one image as a stream with a generic image MIME type, shown through the system
        // chooser.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareIntent, "Share Image"));
    }

    @Override
    public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

    }

    /**
     * click listener with cropper button
     *
     * @param view crop button
     */
    public void onCrop(View view) {
        // The crop always starts from the current mUri, so a second crop works on the first crop's
        // output; the result arrives in onActivityResult.
        CropImage.activity(mUri).start(this);
    }

    /**
     * click listener with draw button
     *
     * @param view draw button
     */
    public void onDraw(View view) {
        // The draw, text and sticker panels are mutually exclusive, and opening one hides the
        // other two.
        vFreeDraw.setVisibility(View.VISIBLE);
        vText.setVisibility(View.GONE);
        vSticker.setVisibility(View.GONE);
        // vCancel and vApply are pointed at this panel's buttons. onClick tells them apart by view
        // id, so the fields only hold the most recently opened panel's buttons.
        vCancel = findViewById(R.id.v_cancel_draw);
        vApply = findViewById(R.id.btn_apply_draw);
        vApply.setOnClickListener(this);
        vCancel.setOnClickListener(this);
    }

    /**
     * click listener with text button
     *
     * @param view text button
     */
    public void onText(View view) {
        vText.setVisibility(View.VISIBLE);
        vFreeDraw.setVisibility(View.GONE);
        vSticker.setVisibility(View.GONE);
        vCancel = findViewById(R.id.v_cancel_text);
        vApply = findViewById(R.id.btn_apply_text);
        vApply.setOnClickListener(this);
        vCancel.setOnClickListener(this);
    }

    /**
     * click listener with sticker button
     *
     * @param view sticker button
     */
    public void onSticker(View view) {
        vFreeDraw.setVisibility(View.GONE);
        vText.setVisibility(View.GONE);
        vSticker.setVisibility(View.VISIBLE);
        // The sticker panel has no apply button, because choosing an emoji in onItemSelect applies
        // it and closes the panel.
        vCancel = findViewById(R.id.v_cancel_sticker);
        vCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.v_cancel_draw:
                vFreeDraw.setVisibility(View.GONE);

                break;
            case R.id.btn_apply_draw:
                if (mIsEraser) {
                    // In eraser mode only mBrushSize is used, as the eraser size.
                    mPhotoEditor.brushEraser();
                    mPhotoEditor.setBrushEraserSize(mBrushSize);
                } else {
                    // The shape is built from the current fields, and then brush drawing mode is
                    // enabled so that touches on the image draw that shape.
                    ShapeBuilder shapeBuilder = new ShapeBuilder().withShapeOpacity(mBrushOpacity).withShapeType(mShapeType).withShapeColor(mColorDraw).withShapeSize(mBrushSize);
                    mPhotoEditor.setShape(shapeBuilder);
                    mPhotoEditor.setBrushDrawingMode(true);
                }
                vFreeDraw.setVisibility(View.GONE);
                break;
            case R.id.v_cancel_text:
                vText.setVisibility(View.GONE);
                break;
            case R.id.btn_apply_text:
                // The check runs on trimmed text, so input such as "  " shows an error and keeps
                // the panel open. Non-empty text is added as typed, without trimming.
                if (TextUtils.isEmpty(vInput.getText().toString().trim())) {
                    vInput.setError(getString(R.string.text_empty));
                    return;
                }
                // The text is added with the typeface and color chosen at the moment apply is
                // pressed.
                mPhotoEditor.addText(mTypeface, vInput.getText().toString(), mColorText);
                vText.setVisibility(View.GONE);
                break;
            case R.id.v_cancel_sticker:
                vSticker.setVisibility(View.GONE);
                break;
            case R.id.tv_shape_brush:
                // The selected shape button is shown at full alpha and the other three at half
                // alpha.
                mShapeType = ShapeType.Brush.INSTANCE;
                vShapeBrush.setAlpha(1f);
                vShapeRectangle.setAlpha(0.5f);
                vShapeOval.setAlpha(0.5f);
                vShapeLine.setAlpha(0.5f);
                break;
            case R.id.tv_shape_line:
                mShapeType = ShapeType.Line.INSTANCE;
                vShapeBrush.setAlpha(0.5f);
                vShapeRectangle.setAlpha(0.5f);
                vShapeOval.setAlpha(0.5f);
                vShapeLine.setAlpha(1f);
                break;
            case R.id.tv_shape_oval:
                mShapeType = ShapeType.Oval.INSTANCE;
                vShapeBrush.setAlpha(0.5f);
                vShapeRectangle.setAlpha(0.5f);
                vShapeOval.setAlpha(1f);
                vShapeLine.setAlpha(0.5f);
                break;
            case R.id.tv_shape_rectangle:
                mShapeType = ShapeType.Rectangle.INSTANCE;
                vShapeBrush.setAlpha(0.5f);
                vShapeRectangle.setAlpha(1f);
                vShapeOval.setAlpha(0.5f);
                vShapeLine.setAlpha(0.5f);
                break;
            case R.id.v_color_picker_draw:
                // The picker opens at the current draw color. OK stores the chosen color and
                // repaints the swatch, while dismissing the picker leaves both unchanged.
                ColorPickerDialogBuilder.with(this)
                        .setTitle("Choose color")
                        .initialColor(mColorDraw)
                        .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                        .density(12)
                        .setPositiveButton("ok", (dialog, selectedColor, allColors) -> {
                            mColorDraw = selectedColor;
                            vColorPickerDraw.setBackgroundColor(mColorDraw);
                        })
                        .build()
                        .show();
                break;
            case R.id.v_color_picker_text:
                ColorPickerDialogBuilder.with(this)
                        .setTitle("Choose color")
                        .initialColor(mColorText)
                        .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                        .density(12)
                        .setPositiveButton("ok", (dialog, selectedColor, allColors) -> {
                            mColorText = selectedColor;
                            vColorPickerText.setBackgroundColor(mColorText);
                            // The input field is recolored so that the typed text previews the
                            // color it will be added with.
                            vInput.setTextColor(mColorText);
                        })
                        .build()
                        .show();
                break;
            case R.id.tv_style_normal:
                // The typeface is stored for addText and also applied to the input as a preview;
                // the button alphas mark which style is active.
                mTypeface = Typeface.defaultFromStyle(Typeface.NORMAL);
                vInput.setTypeface(mTypeface);
                vTextNormal.setAlpha(1f);
                vTextItalic.setAlpha(0.5f);
                vTextBold.setAlpha(0.5f);
                break;
            case R.id.tv_style_bold:
                mTypeface = Typeface.defaultFromStyle(Typeface.BOLD);
                vInput.setTypeface(mTypeface);
                vTextNormal.setAlpha(0.5f);
                vTextItalic.setAlpha(0.5f);
                vTextBold.setAlpha(1f);
                break;
            case R.id.tv_style_italic:
                mTypeface = Typeface.defaultFromStyle(Typeface.ITALIC);
                vInput.setTypeface(mTypeface);
                vTextNormal.setAlpha(0.5f);
                vTextItalic.setAlpha(1f);
                vTextBold.setAlpha(0.5f);
                break;
        }
    }

    @Override
    public void onCheckedChanged(SwitchButton view, boolean isChecked) {
        // Only the eraser switch changes state here, and the change takes effect at the next draw
        // apply.
        if (view.getId() == R.id.sb_eraser) {
            mIsEraser = isChecked;
        }
    }

    @Override
    public void onSeeking(SeekParams seekParams) {
        // The seekbar's progress is stored as the size or opacity; the editor only receives it at
        // the next draw apply.
        switch (seekParams.seekBar.getId()) {
            case R.id.sb_image_show_brush_size:
                mBrushSize = seekParams.progress;
                break;
            case R.id.sb_image_show_brush_opacity:
                mBrushOpacity = seekParams.progress;
                break;
        }
    }

    @Override
    public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

    }

    @Override
    public void onItemSelect(TextView item) {
        // The tapped emoji's text is added to the editor immediately, and the sticker panel
        // closes.
        mPhotoEditor.addEmoji(item.getText().toString());
        vSticker.setVisibility(View.GONE);
    }
}
