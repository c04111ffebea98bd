/*
 * Stand-in for IndicatorSeekBar's listener (com.warkiz.widget), which no reachable registry
 * serves.
 */
package com.warkiz.widget;

public interface OnSeekChangeListener {
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
