/*
 * Stand-in for the colour picker's click listener (com.flask.colorpicker), which no reachable
 * registry serves.
 */
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
