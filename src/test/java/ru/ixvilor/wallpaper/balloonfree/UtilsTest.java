/*
 * Checks Utils' sample-size and scaling helpers on Robolectric bitmaps, with a 480 x 800 request
 * for the sample size.
 */
package ru.ixvilor.wallpaper.balloonfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static int sampleSize(int width, int height) {
        // Only outWidth and outHeight are set, as if the bounds had already been decoded.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return Utils.calculateInSampleSize(options, 480, 800);
    }

    private static Bitmap bitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void sampleSizeIsOneWithinTheRequestElseTheSmallerRoundedRatio() {
        assertEquals(1, sampleSize(480, 800));
        // The ratios are 4.17 by width and 1.25 by height, and the smaller rounds to 1. 4000 x
        // 1600 gives 8.33 and 2, and 1500 x 2400 gives 3.13 and 3.
        assertEquals(1, sampleSize(2000, 1000));
        assertEquals(2, sampleSize(4000, 1600));
        assertEquals(3, sampleSize(1500, 2400));
    }

    @Test
    public void make2BitmapPutsTwoCopiesAtScreenHeightAndRecyclesTheSource() {
        Bitmap src = bitmap(480, 400);
        // 480 x 400 scaled to height 800 is 960 wide, and two copies side by side make 1920.
        assertSize(1920, 800, Utils.make2Bitmap(src, 800));
        assertTrue(src.isRecycled());
        assertSize(1000, 800, Utils.make2Bitmap(bitmap(500, 1000), 800));
    }

    @Test
    public void scalingToHeightGoesBothWaysAndCorrectWidthFillsTheScreen() {
        assertSize(60, 80, Utils.makeBitmapWithHeight(bitmap(120, 160), 80, Bitmap.Config.RGB_565));
        assertSize(240, 320, Utils.makeBitmapWithHeight(bitmap(120, 160), 320, Bitmap.Config.RGB_565));
        // 100 x 200 at height 800 would be 400 wide, under the screen's 480, so the width is
        // raised to 480. 600 x 400 gives 1200, which is kept.
        assertSize(480, 800, Utils.makeBitmapWithHeightAndCorrectWidth(
                bitmap(100, 200), 800, Bitmap.Config.RGB_565, 480));
        assertSize(1200, 800, Utils.makeBitmapWithHeightAndCorrectWidth(
                bitmap(600, 400), 800, Bitmap.Config.RGB_565, 480));
    }
}
