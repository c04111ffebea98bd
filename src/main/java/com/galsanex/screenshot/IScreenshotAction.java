/*
 * Interface constants naming four actions, each string value identical to its constant name.
 */
package com.galsanex.screenshot;

public interface IScreenshotAction {
    String ACTION_START_SCREENSHOT_SERVICE = "ACTION_START_SCREENSHOT_SERVICE";
    String ACTION_STOP_SCREENSHOT_SERVICE = "ACTION_STOP_SCREENSHOT_SERVICE";
    String ACTION_TAKE_SCREENSHOT = "ACTION_TAKE_SCREENSHOT";
    String ACTION_START_EDIT_ACTIVITY = "ACTION_START_EDIT_ACTIVITY";
}
