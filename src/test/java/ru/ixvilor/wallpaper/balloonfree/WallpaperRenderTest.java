/*
 * Tests the engine's behaviour through its callbacks and drawFrame, reading results from frame
 * descriptions and from WallpaperRender's static fields. Settings are written to the same shared
 * preferences the service reads, and each commit takes effect on the running engine. frame and
 * surface advance the shadow clock before every call. balloons picks balloons out of a frame
 * description by their bitmap height, which is a fifth of the surface height.
 */
package ru.ixvilor.wallpaper.balloonfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the wallpaper does, through the service's engine as Android drives it
 * (see WallpaperPreview).
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperRenderTest {

    private WallpaperPreview.BitmapSurfaceHolder holder =
            new WallpaperPreview.BitmapSurfaceHolder(480, 800);
    private WallpaperRender.balloonEngine engine;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // This is the preferences file the service reads, so commits made here reach the engine.
        prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(WallpaperRender.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        engine = WallpaperPreview.engine(holder);
        // the sandbox keeps these statics from earlier tests; no move is due till a test sets it
        WallpaperRender.lastTimeBase = Long.MAX_VALUE;
        WallpaperRender.drawDelay = 0;
        WallpaperRender.counter = 0;
    }

    private String frame() {
        WallpaperPreview.frameTime();
        // Drawn directly rather than from the looper, so each call gives exactly one frame.
        engine.drawFrame();
        return holder.lastFrame();
    }

    private void surface(int width, int height) {
        // The holder is resized first, so the canvas locked during the change has the new size.
        holder.setFixedSize(width, height);
        WallpaperPreview.frameTime();
        engine.onSurfaceChanged(holder, 0, width, height);
    }

    /**
     * Where each balloon of the given height was drawn, in the order they are held.
     */
    private static List<Point> balloons(String frame, int height) {
        // Matches one described drawBitmap per balloon. When a line has no trailing position, it
        // is read as (0, 0). Matching by height keeps the background out of the results.
        Matcher m = Pattern.compile("with height=" + height + " and width=\\d+ taken from Rect\\("
                + "0, 0 - \\d+, \\d+\\)(?: at \\((-?\\d+),(-?\\d+)\\))?").matcher(frame);
        List<Point> found = new ArrayList<Point>();
        while (m.find()) {
            found.add(m.group(1) == null ? new Point(0, 0)
                    : new Point(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))));
        }
        return found;
    }

    @Test
    public void speedSettingIsReadOnCreateAndOnEachChange() {
        prefs.edit().putString("speed_max", "low").commit();
        // The engine is recreated after the write, so the value is read at creation. The later
        // writes apply while the engine runs.
        engine = WallpaperPreview.engine(holder);
        assertEquals(WallpaperRender.SPEED_LOW, WallpaperRender.timeForMove);
        prefs.edit().putString("speed_max", "high").commit();
        assertEquals(WallpaperRender.SPEED_HIGH, WallpaperRender.timeForMove);
        prefs.edit().putString("speed_max", "middle").commit();
        assertEquals(WallpaperRender.SPEED_MIDDLE, WallpaperRender.timeForMove);
        // An unknown value falls back to the middle speed.
        prefs.edit().putString("speed_max", "fastest").commit();
        assertEquals(WallpaperRender.SPEED_MIDDLE, WallpaperRender.timeForMove);
    }

    @Test
    public void nextFrameIsPostedOnlyWhileShown() {
        surface(480, 800);
        // Becoming visible posts the next frame. Hiding, destroying the surface or destroying the
        // engine each leave no frame waiting.
        engine.onVisibilityChanged(true);
        assertTrue(WallpaperPreview.framePosted());
        engine.onVisibilityChanged(false);
        assertFalse(WallpaperPreview.framePosted());
        engine.onVisibilityChanged(true);
        engine.onSurfaceDestroyed(holder);
        assertFalse(WallpaperPreview.framePosted());
        engine.onVisibilityChanged(true);
        engine.onDestroy();
        assertFalse(WallpaperPreview.framePosted());
    }

    @Test
    public void drawDelayFollowsTheMeasuredFps() {
        surface(480, 800);
        // A counter of 10 makes the next frame measure the rate.
        WallpaperRender.counter = 10;
        frame(); // 16 ms a frame: above 35 fps
        assertEquals(1, WallpaperRender.drawDelay);
        for (int i = 0; i < 10; i++) {
            frame(); // not measured
        }
        assertEquals(1, WallpaperRender.drawDelay);
        WallpaperRender.counter = 10;
        // Moving currTime back 100 ms lengthens the measured time, so the rate falls and the delay
        // goes to 0. A second such measure keeps it at 0.
        WallpaperRender.currTime -= 100;
        frame();
        assertEquals(0, WallpaperRender.drawDelay);
        WallpaperRender.counter = 10;
        WallpaperRender.currTime -= 100;
        frame();
        assertEquals(0, WallpaperRender.drawDelay);
        WallpaperRender.counter = 10;
        // The clock is not advanced here, and the delay goes back to 1.
        engine.drawFrame(); // within the same millisecond
        assertEquals(1, WallpaperRender.drawDelay);
    }

    @Test
    public void backgroundFillsTheScreenAndPansFromEdgeToEdge() {
        surface(480, 800);
        // At 480 x 800 the picture is 960 x 800, and offset 0 draws it at x 0. Offset 1 shifts it
        // by 960 - 480 = 480.
        engine.onOffsetsChanged(0, 0, 0.25f, 0, 0, 0);
        assertTrue(holder.lastFrame().contains("Bitmap (960 x 800)\n"
                + "Bitmap at (0,0) with height=800 and width=960 taken from Rect(0, 0 - 960, 800)\n"));
        engine.onOffsetsChanged(1, 0, 0.25f, 0, 0, 0);
        assertTrue(holder.lastFrame().contains("Rect(0, 0 - 960, 800) at (-480,0)"));
    }

    @Test
    public void backgroundSettingSwapsThePictureAndKeepsThePan() {
        surface(480, 800);
        engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
        // Picture 2 is 1200 wide, and the kept offset 0.5 gives -(1200 - 480) x 0.5 = -360.
        prefs.edit().putInt("background", 2).commit();
        assertTrue(frame().contains("Rect(0, 0 - 1200, 800) at (-360,0)"));
    }

    @Test
    public void newSurfaceSizeReinitialisesBackgroundAndBalloons() {
        surface(480, 800);
        // At 800 x 480, balloons are 480 / 5 = 96 high, and none of the 160-high balloons from the
        // first size remain.
        surface(800, 480);
        String frame = holder.lastFrame();
        assertTrue(frame.contains("Bitmap (800 x 480)"));
        assertEquals(2, balloons(frame, 96).size());
        assertEquals(0, balloons(frame, 160).size());
    }

    @Test
    public void balloonCountSettingAddsAndRemovesBalloons() {
        surface(480, 800);
        List<Point> shown = balloons(frame(), 160);
        assertEquals(2, shown.size());
        // Growing to 5 keeps the first two balloons in place and adds the new ones at y 800, the
        // screen height. Shrinking to 1 keeps only the first.
        prefs.edit().putString("balloon_count", "5").commit();
        List<Point> more = balloons(frame(), 160);
        assertEquals(5, more.size());
        assertEquals(shown, more.subList(0, 2));
        assertEquals(800, more.get(4).y);
        prefs.edit().putString("balloon_count", "1").commit();
        assertEquals(shown.subList(0, 1), balloons(frame(), 160));
    }

    @Test
    public void balloonsRiseWhenDueAndComeBackFromBelow() {
        // At 48 x 80, balloons are 16 high.
        surface(48, 80);
        List<Point> before = balloons(frame(), 16);
        WallpaperRender.timeForMove = WallpaperRender.SPEED_LOW;
        // Low speed with the move clock just reset means no move is due, so positions stay
        // unchanged.
        WallpaperRender.lastTimeBase = System.currentTimeMillis();
        assertEquals(before, balloons(frame(), 16));
        // A zero move time makes every frame move each balloon.
        WallpaperRender.timeForMove = 0;
        int cameBack = 0;
        for (int i = 0; i < 100; i++) {
            List<Point> after = balloons(frame(), 16);
            for (int b = 0; b < 2; b++) {
                int risen = before.get(b).y - after.get(b).y;
                if (after.get(b).y == 80) {
                    // A balloon wraps once y + 16 <= 0 after rising at most 3, so its previous y
                    // was at most -13.
                    assertTrue(before.get(b).y <= -13);
                    cameBack++;
                } else {
                    assertTrue(risen >= 1 && risen <= 3);
                    assertEquals(before.get(b).x, after.get(b).x);
                }
            }
            before = after;
        }
        // Each of the two balloons starts below y 80 and rises at least 1 per frame, so it passes
        // -16 within 96 frames. Both therefore come back at least once.
        assertTrue(cameBack >= 2);
    }
}
