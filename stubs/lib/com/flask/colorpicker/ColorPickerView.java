/*
 * Stand-in for the colour picker's wheel (com.flask.colorpicker), which no reachable registry
 * serves: `density` colour swatches, evenly spread in hue, around a circle whose centre shows the
 * chosen colour. A tap chooses the nearest swatch.
 */
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    /**
     * Only CIRCLE exists here; the library's wheel type also offers FLOWER.
     */
    public enum WHEEL_TYPE {
        CIRCLE
    }

    private final Integer[] colors;
    private int selectedColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context, int density, int initialColor) {
        super(context);
        colors = new Integer[density];
        for (int i = 0; i < density; i++) {
            colors[i] = Color.HSVToColor(new float[]{360f * i / density, 1f, 1f});
        }
        selectedColor = initialColor;
        setMinimumHeight((int) (240 * getResources().getDisplayMetrics().density));
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public Integer[] getAllColors() {
        return colors;
    }

    private float swatchRadius() {
        return Math.min(getWidth(), getHeight()) / 12f;
    }

    private float swatchX(int i) {
        return getWidth() / 2f + (float) Math.cos(2 * Math.PI * i / colors.length) * (Math.min(getWidth(), getHeight()) / 2f - swatchRadius());
    }

    private float swatchY(int i) {
        return getHeight() / 2f + (float) Math.sin(2 * Math.PI * i / colors.length) * (Math.min(getWidth(), getHeight()) / 2f - swatchRadius());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            canvas.drawCircle(swatchX(i), swatchY(i), swatchRadius() * (colors[i] == selectedColor ? 1f : 0.7f), paint);
        }
        paint.setColor(selectedColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, swatchRadius() * 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int nearest = 0;
            for (int i = 1; i < colors.length; i++) {
                if (Math.hypot(event.getX() - swatchX(i), event.getY() - swatchY(i))
                        < Math.hypot(event.getX() - swatchX(nearest), event.getY() - swatchY(nearest))) {
                    nearest = i;
                }
            }
            selectedColor = colors[nearest];
            invalidate();
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
