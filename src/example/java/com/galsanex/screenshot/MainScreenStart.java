/*
 * Launches the main activity under Robolectric with native graphics and prints the toolbar title,
 * the on/off state of the four switches, both spinner selections and the start button's text. It
 * then renders the window's decor view into a PNG file and prints that file's path.
 */
package com.galsanex.screenshot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.galsanex.screenshot.main.MainActivity;
import com.suke.widget.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import host.MediaProvider;

/**
 * Starts the app in its host: Robolectric launches MainActivity, this prints what the main screen
 * shows and writes its picture to target/start/main.png. Run: mvn -B test -Dtest=MainScreenStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenStart {

    @Test
    public void start() throws Exception {
        // The host's media provider, so the running app can save, list and capture.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // setup() drives the activity through create, start and resume until it is visible, so the
        // views are laid out and have a real size by the time the decor view is drawn below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        int[] switches = {R.id.sb_overlay, R.id.sb_shake, R.id.sb_review_image, R.id.sb_review_notification};
        for (int id : switches) {
            SwitchButton switchButton = activity.findViewById(id);
            // getResourceEntryName turns each id back into its resource name, so a printed line
            // reads like "sb_shake: on".
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + (switchButton.isChecked() ? "on" : "off"));
        }
        System.out.println("Format: " + ((Spinner) activity.findViewById(R.id.sp_image_format)).getSelectedItem());
        System.out.println("Quality: " + ((Spinner) activity.findViewById(R.id.sp_image_qualify)).getSelectedItem());
        System.out.println("Button: " + ((TextView) activity.findViewById(R.id.tv_start)).getText());

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out width and height; ARGB_8888 keeps full colour
        // and alpha for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/start/main.png");
        // Creates target/start when it is missing; the result of mkdirs is not checked, so an
        // existing folder does not stop the write.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
