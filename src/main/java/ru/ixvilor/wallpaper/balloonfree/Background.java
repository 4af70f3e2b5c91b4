/*
 * Keeps one static picture, scaled to the screen height and at least as wide as the screen, and
 * draws it shifted left by the home-screen offset. init must run first, because it sets the size
 * and loads the bitmap that draw reads. calculateOffset only stores the offset for the next draw.
 */
package ru.ixvilor.wallpaper.balloonfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * The picture behind the balloons, panned by the home screen's offset.
 */
public class Background {

    private static Bitmap background;
    private static int screen_width = 1;
    private static int screen_height = 1;
    /**
     * The home screen's offset from 0 to 1, kept so a reloaded background keeps the pan.
     */
    private static float xOffset = 0;

    public static void init(int width, int height) {
        screen_width = width;
        screen_height = height;
        reLoadBackground(WallpaperRender.currentBackgroundImage);
    }

    public static void reLoadBackground(int number) {
        Bitmap src = Utils.decodeSampledBitmapFromResource("background" + number + ".png",
                screen_width, screen_height);
        Bitmap bmp = Utils.makeBitmapWithHeightAndCorrectWidth(src, screen_height,
                Bitmap.Config.RGB_565, screen_width);
        // The old picture is recycled only once its replacement exists, and the decoded source is
        // recycled after being scaled.
        src.recycle();
        if (background != null) {
            background.recycle();
        }
        background = bmp;
    }

    public static void calculateOffset(float offset) {
        xOffset = offset;
    }

    public static void draw(Canvas c) {
        // Example: a 960-wide picture on a 480-wide screen at offset 1 gives left -480; at offset
        // 0.5, a 1200-wide picture gives -360.
        int left = -Math.round((background.getWidth() - screen_width) * xOffset);
        c.drawBitmap(background, left, 0, WallpaperRender.paint);
    }
}
