package com.app.myaigirlfriend;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static int shown(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void cycles_placeholder_girls() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        ImageView slider = controller.get().findViewById(R.id.img_splash_background);
        int first = shown(slider);
        assertTrue(Arrays.stream(_app.aigirls).anyMatch(id -> id == first));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertNotEquals(first, shown(slider));
        controller.pause().stop().destroy();
    }
}
