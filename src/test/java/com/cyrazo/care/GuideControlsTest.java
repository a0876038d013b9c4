package com.cyrazo.care;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideControlsTest {
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void placed(View view, int width, int height) {
        new FrameLayout(view.getContext()).addView(view);
        view.layout(0, 0, width, height);
    }

    @Test public void frameDragGivesABoxInImageCoordinatesAndANewFrameOrATapGivesNone() {
        List<float[]> boxes = new ArrayList<>();
        FrameView frame = new FrameView(RuntimeEnvironment.getApplication(), boxes::add);
        frame.frame(Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        // A 640x360 picture in a 1000x500 view is drawn 888.9 wide from x 55.6.
        placed(frame, 1000, 500);
        touch(frame, MotionEvent.ACTION_DOWN, 500, 400);
        touch(frame, MotionEvent.ACTION_MOVE, 300, 200);
        touch(frame, MotionEvent.ACTION_UP, 2000, 100);
        assertNull(boxes.get(0));
        assertArrayEquals(new float[]{.5f, .2f, 1f, .8f}, boxes.get(1), .001f);
        frame.frame(Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        assertEquals(3, boxes.size());
        assertNull(boxes.get(2));
        touch(frame, MotionEvent.ACTION_DOWN, 500, 250);
        touch(frame, MotionEvent.ACTION_UP, 501, 251);
        assertEquals(5, boxes.size());
        assertNull(boxes.get(4));
    }

    @Test public void joystickStaysInTheUnitCircleAndReleasesOnce() {
        List<float[]> moves = new ArrayList<>();
        JoystickView stick = new JoystickView(RuntimeEnvironment.getApplication(), "搖桿", (x, y, released) -> moves.add(new float[]{x, y, released ? 1 : 0}));
        placed(stick, 230, 230);
        touch(stick, MotionEvent.ACTION_DOWN, 230, 230);
        float[] move = moves.get(0);
        assertEquals(1f, move[0] * move[0] + move[1] * move[1], .001f);
        touch(stick, MotionEvent.ACTION_UP, 230, 230);
        stick.release();
        assertEquals(2, moves.size());
        assertArrayEquals(new float[]{0, 0, 1}, moves.get(1), 0f);
    }
}
