package com.galsanex.screenshot.main;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.galsanex.screenshot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Start", ((TextView) activity.findViewById(R.id.tv_start)).getText().toString());
    }
}
