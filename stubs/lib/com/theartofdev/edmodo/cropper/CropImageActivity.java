/*
 * Stand-in for Android Image Cropper's screen (com.theartofdev.edmodo.cropper), which no reachable
 * registry serves. It shows the image; dragging on it draws the crop frame (the whole image until
 * then). Crop writes the framed region to a file in the cache and returns RESULT_OK with its Uri;
 * an image that cannot be read or written returns CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the
 * error.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    private Bitmap bitmap;
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        try (InputStream in = getContentResolver().openInputStream(source)) {
            // Decodes the image at full size, while the library samples large images down as it
            // loads them.
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            bitmap = null;
        }
        if (bitmap == null) {
            finishWithError(new IOException("Cannot read image " + source));
            return;
        }
        // A drag replaces the whole frame; the library's cropper instead lets the user move and
        // resize a frame by its edges and corners, and offers rotate and flip, which this stub
        // lacks.
        cropView = new CropView(this);
        Button crop = new Button(this);
        crop.setText("Crop");
        crop.setOnClickListener(v -> crop());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(crop);
        setContentView(root);
    }

    private void crop() {
        Rect region = cropView.getCropRegion();
        Bitmap cropped = Bitmap.createBitmap(bitmap, region.left, region.top, region.width(), region.height());
        try {
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    throw new IOException("Cannot write the cropped image");
                }
            }
            // The result goes out as separate Uri and error extras that only this stub's
            // CropImage.getActivityResult reads, whereas the library packs one parcelable result.
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file)));
            finish();
        } catch (IOException e) {
            finishWithError(e);
        }
    }

    private void finishWithError(Exception error) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_RESULT_ERROR, error));
        finish();
    }

    /**
     * Draws the image fitted to the view and the crop frame the finger drags over it.
     */
    private class CropView extends View {
        private final RectF image = new RectF();
        private final RectF frame = new RectF();
        private float startX;
        private float startY;
        private final Paint paint = new Paint();

        CropView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(Color.WHITE);
            setBackgroundColor(Color.BLACK);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
            float left = (w - bitmap.getWidth() * scale) / 2;
            float top = (h - bitmap.getHeight() * scale) / 2;
            image.set(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
            frame.set(image);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(bitmap, null, image, null);
            canvas.drawRect(frame, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = Math.max(image.left, Math.min(image.right, event.getX()));
            float y = Math.max(image.top, Math.min(image.bottom, event.getY()));
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startX = x;
                startY = y;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
                frame.set(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y));
                invalidate();
            }
            return true;
        }

        /**
         * The frame in the image's own pixels, at least one pixel wide and high.
         */
        Rect getCropRegion() {
            if (image.isEmpty()) {
                return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
            float scale = bitmap.getWidth() / image.width();
            int left = Math.min(bitmap.getWidth() - 1, Math.round((frame.left - image.left) * scale));
            int top = Math.min(bitmap.getHeight() - 1, Math.round((frame.top - image.top) * scale));
            int right = Math.max(left + 1, Math.min(bitmap.getWidth(), Math.round((frame.right - image.left) * scale)));
            int bottom = Math.max(top + 1, Math.min(bitmap.getHeight(), Math.round((frame.bottom - image.top) * scale)));
            return new Rect(left, top, right, bottom);
        }
    }
}
