/*
 * Loads asset bitmaps with subsampling and redraws them at a target height onto new bitmaps.
 * Loading reads through the shared WallpaperRender.assetManager and drawing uses the shared
 * WallpaperRender.paint, so initWallpaper must set both up before any of these methods is called.
 */
package ru.ixvilor.wallpaper.balloonfree;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

public class Utils {

    /**
     * Reads the bounds already stored in options and takes the smaller rounded ratio, so neither
     * side drops far below the request. Example: 1000x500 requested at 600x600 gives round(1.67)=2
     * and round(0.83)=1, so 1 is returned.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / reqHeight);
            final int widthRatio = Math.round((float) width / reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Returns null when opening or reading the asset throws, or when the data cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromResource(String assetFileName,
                                                         int reqWidth, int reqHeight) {

        Bitmap bit = null;
        InputStream input = null;
        try {
            input = WallpaperRender.assetManager.open(assetFileName);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight without allocating pixels, so the
            // sample size is known before the real decode.
            options.inJustDecodeBounds = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            BitmapFactory.decodeStream(input, null, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            // Rewinds the same stream for the full decode instead of reopening the asset.
            input.reset();
            bit = BitmapFactory.decodeStream(input, null, options);
        } catch (IOException e) {
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
            }
        }
        return bit;
    }

    /**
     * Draws the source twice side by side at screen_height. Width grows only when the source is
     * shorter than the screen; otherwise the source keeps its width and is squeezed vertically.
     * Example: 400x300 at height 600 gives coeff 2 and newWidth 800, so the result is 1600x600.
     * Callers must not use the source afterwards, because it is recycled.
     */
    public static Bitmap make2Bitmap(Bitmap srcBmps, int screen_height) {
        float coeff = (float) screen_height / srcBmps.getHeight();
        int newWidth = srcBmps.getWidth();
        if (coeff > 1) {
            newWidth = Math.round(srcBmps.getWidth() * coeff);
        }
        Bitmap wideBmp = Bitmap.createBitmap((newWidth * 2), screen_height, Bitmap.Config.RGB_565);
        Canvas wideBmpCanvas = new Canvas(wideBmp);
        for (int i = 0; i < 2; i++) {
            Rect src = new Rect(0, 0, srcBmps.getWidth(), srcBmps.getHeight());
            Rect dest = new Rect(0, 0, newWidth, screen_height);
            dest.offset(i * newWidth, 0);
            wideBmpCanvas.drawBitmap(srcBmps, src, dest, WallpaperRender.paint);
        }
        srcBmps.recycle();
        return wideBmp;
    }

    /**
     * Follows make2Bitmap's sizing rule, but draws one copy, takes the config from the caller and
     * leaves the source to the caller.
     */
    public static Bitmap makeCorrectBitmap(Bitmap srcBmps, int screen_height, Bitmap.Config conf) {
        float coeff = (float) screen_height / srcBmps.getHeight();
        int newWidth = srcBmps.getWidth();
        if (coeff > 1) {
            newWidth = Math.round(srcBmps.getWidth() * coeff);
        }
        Bitmap wideBmp = Bitmap.createBitmap((newWidth), screen_height, conf);
        Canvas wideBmpCanvas = new Canvas(wideBmp);
        Rect src = new Rect(0, 0, srcBmps.getWidth(), srcBmps.getHeight());
        Rect dest = new Rect(0, 0, newWidth, screen_height);
        wideBmpCanvas.drawBitmap(srcBmps, src, dest, WallpaperRender.paint);
        return wideBmp;
    }

    /**
     * Keeps the aspect ratio whether shrinking or enlarging: 400x300 at height 150 becomes
     * 200x150.
     */
    public static Bitmap makeBitmapWithHeight(Bitmap srcBmps, int height, Bitmap.Config conf) {
        float coeff = (float) height / srcBmps.getHeight();
        int newWidth = Math.round(srcBmps.getWidth() * coeff);
        Bitmap wideBmp = Bitmap.createBitmap((newWidth), height, conf);
        Canvas wideBmpCanvas = new Canvas(wideBmp);
        Rect src = new Rect(0, 0, srcBmps.getWidth(), srcBmps.getHeight());
        Rect dest = new Rect(0, 0, newWidth, height);
        wideBmpCanvas.drawBitmap(srcBmps, src, dest, WallpaperRender.paint);
        return wideBmp;
    }

    /**
     * The width is at least scrWidth, and a narrower image is stretched to fill it. Example:
     * 400x300 at height 600 gives 800, and with scrWidth 1080 the result is 1080x600.
     */
    public static Bitmap makeBitmapWithHeightAndCorrectWidth(
            Bitmap srcBmps, int height, Bitmap.Config conf, int scrWidth) {
        float coeff = (float) height / srcBmps.getHeight();
        int newWidth = Math.round(srcBmps.getWidth() * coeff);
        Bitmap wideBmp = Bitmap.createBitmap((scrWidth>newWidth ? scrWidth : newWidth), height, conf);
        Canvas wideBmpCanvas = new Canvas(wideBmp);
        Rect src = new Rect(0, 0, srcBmps.getWidth(), srcBmps.getHeight());
        Rect dest = new Rect(0, 0, (scrWidth<=newWidth ? newWidth : scrWidth), height);
        wideBmpCanvas.drawBitmap(srcBmps, src, dest, WallpaperRender.paint);
        return wideBmp;
    }
}
