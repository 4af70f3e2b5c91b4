/*
 * Drives the wallpaper engine as Android would, under Robolectric: a surface change, becoming
 * visible, 60 frames run from the main looper, a pan to offset 0.5, and hiding. After each step it
 * prints Robolectric's text description of the frame just drawn. The engine is a subclass whose
 * surface holder is a BitmapSurfaceHolder, so every draw lands in a bitmap that can be described.
 * frameTime moves the shadow clock forward before each step.
 */
package ru.ixvilor.wallpaper.balloonfree;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The start: does Android's part for the wallpaper, on Robolectric, and prints what each step
 * drew. Run with `mvn -q test -Dtest=WallpaperPreview`.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperPreview {

    /**
     * A surface: each lockCanvas() draws into a fresh bitmap of the surface's size.
     */
    static class BitmapSurfaceHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        int width;
        int height;
        Bitmap frame;

        BitmapSurfaceHolder(int width, int height) {
            setFixedSize(width, height);
        }

        @Override
        public void setFixedSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public Canvas lockCanvas() {
            // A fresh bitmap on each lock means lastFrame describes only the latest frame. frame
            // stays null until the first lock.
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            return new Canvas(frame);
        }

        String lastFrame() {
            return shadowOf(frame).getDescription();
        }
    }

    /**
     * The service's engine with its surface answered by the given holder.
     */
    static WallpaperRender.balloonEngine engine(final SurfaceHolder holder) {
        WallpaperRender service = Robolectric.setupService(WallpaperRender.class);
        // balloonEngine is an inner class, so it is created on a service that Robolectric has set
        // up.
        return service.new balloonEngine() {
            @Override
            public SurfaceHolder getSurfaceHolder() {
                return holder;
            }
        };
    }

    /**
     * A frame's time on the clock that Android's code reads.
     */
    static void frameTime() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(16));
    }

    static boolean framePosted() {
        // A zero time means no task is waiting on the main looper, so no next frame has been
        // posted.
        return !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero();
    }

    @Test
    public void run() throws InterruptedException {
        BitmapSurfaceHolder holder = new BitmapSurfaceHolder(480, 800);
        WallpaperRender.balloonEngine engine = engine(holder);

        frameTime();
        engine.onSurfaceChanged(holder, 0, 480, 800);
        System.out.println("surface changed:\n" + holder.lastFrame());
        frameTime();
        engine.onVisibilityChanged(true);
        System.out.println("visible:\n" + holder.lastFrame());
        for (int i = 0; i < 60; i++) {
            // The sleep lets real time pass as well, because frameTime moves only the shadow
            // clock. runOneTask then runs the next task posted to the main looper.
            Thread.sleep(16);
            frameTime();
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        System.out.println("after 60 frames:\n" + holder.lastFrame());
        frameTime();
        // Offset 0.5 with a step of 0.25; the frame printed next shows the background panned
        // halfway.
        engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
        System.out.println("offset 0.5:\n" + holder.lastFrame());
        engine.onVisibilityChanged(false);
        System.out.println("hidden: next frame posted " + framePosted());
    }
}
