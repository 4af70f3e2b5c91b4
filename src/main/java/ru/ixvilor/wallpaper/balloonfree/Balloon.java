/*
 * Holds a shared list of balloons. Each balloon rises by its own step on every move, and once it
 * is wholly above the top it comes back below the bottom at a new random x. init scales the shared
 * image and refills the list. move, draw and correctCountBalloons all read that image or its size,
 * so init must come first.
 */
package ru.ixvilor.wallpaper.balloonfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Random;

/**
 * One balloon; the class holds the balloons on screen.
 */
public class Balloon {

    private static final Random random = new Random();
    private static final ArrayList<Balloon> balloons = new ArrayList<Balloon>();
    private static Bitmap image;
    private static int screen_width = 1;
    private static int screen_height = 1;

    private int x;
    private int y;
    /**
     * Pixels risen on each move, 1 to 3.
     */
    private final int step = 1 + random.nextInt(3);

    private Balloon(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public static void init(int width, int height) {
        screen_width = width;
        screen_height = height;
        // A fifth of the screen: a height of 800 gives 160, and 80 gives 16.
        int balloonHeight = height / 5;
        Bitmap src = Utils.decodeSampledBitmapFromResource("balloon.png", width, balloonHeight);
        Bitmap bmp = Utils.makeBitmapWithHeight(src, balloonHeight, Bitmap.Config.ARGB_8888);
        src.recycle();
        if (image != null) {
            image.recycle();
        }
        image = bmp;
        balloons.clear();
        for (int i = 0; i < WallpaperRender.countBalloons; i++) {
            balloons.add(new Balloon(randomX(), random.nextInt(height)));
        }
    }

    private static int randomX() {
        // Keeps the whole balloon within the screen width. The bound is at least 1 because nextInt
        // rejects 0, so an image at least as wide as the screen always gets x 0.
        return random.nextInt(Math.max(1, screen_width - image.getWidth()));
    }

    public static void move() {
        for (Balloon b : balloons) {
            b.y -= b.step;
            // wholly above the top edge: back in just below the bottom edge
            if (b.y + image.getHeight() <= 0) {
                b.y = screen_height;
                b.x = randomX();
            }
        }
    }

    public static void draw(Canvas c) {
        for (Balloon b : balloons) {
            c.drawBitmap(image, b.x, b.y, WallpaperRender.paint);
        }
    }

    public static void correctCountBalloons(int count) {
        // New balloons enter just below the bottom edge. Removal takes from the end, so the
        // balloons already shown keep their places and order.
        while (balloons.size() < count) {
            balloons.add(new Balloon(randomX(), screen_height));
        }
        while (balloons.size() > count) {
            balloons.remove(balloons.size() - 1);
        }
    }
}
