package com.beldenia.admsipphone;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void probe() {
        GuideActivity a = Robolectric.buildActivity(GuideActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("PROBE " + a.getApplication().getClass() + " " + ((TextView) a.findViewById(R.id.guideText)).getText());
    }
}
