/*
 * Stand-in for IndicatorSeekBar's SeekParams (com.warkiz.widget), which no reachable registry
 * serves: the bar that moved and its new progress.
 */
package com.warkiz.widget;

public class SeekParams {
    public IndicatorSeekBar seekBar;
    public int progress;

    SeekParams(IndicatorSeekBar seekBar) {
        this.seekBar = seekBar;
    }
}
