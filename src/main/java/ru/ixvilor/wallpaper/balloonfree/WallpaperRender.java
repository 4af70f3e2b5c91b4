/*
 * Runs a live wallpaper whose engine copies stored settings into static fields and rebuilds
 * Background and Balloon for each new surface size. It then redraws in a loop that reposts itself
 * on a static Handler while visible. Each frame moves the balloons when timeForMove milliseconds
 * have passed and draws background then balloons. drawDelay is tuned from the measured frame rate
 * to hold it near 35 fps. assetManager and paint are shared with Utils, so initWallpaper must set
 * them before loading anything.
 */
package ru.ixvilor.wallpaper.balloonfree;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

public class WallpaperRender extends WallpaperService {

    public static final String SHARED_PREFS_NAME = "Settings";
    /**
     * Milliseconds between balloon steps, so a smaller value gives faster movement.
     */
    public static final int SPEED_LOW = 100;
    public static final int SPEED_MIDDLE = 50;
    public static final int SPEED_HIGH = 10;

    public static final int BACKGROUND_IMAGE_DEFAULT = 1;
    public static final int COUNT_BALLOONS_DEFAULT = 2;
    public static final Paint paint = new Paint();
    public static final Paint alpha = new Paint();

    public static int timeForMove = SPEED_MIDDLE;

    public static AssetManager assetManager;

    /**
     * Frame timing state shared by all engines: last move time, end of the previous frame, last
     * fps sample and frames since that sample.
     */
    public static long lastTimeBase = 0;
    public static long currTime = SystemClock.uptimeMillis();
    public static long fps = 0;
    public static int counter = 0;
    //time to delay between draw frames
    public static int drawDelay = 0;
    public static int currentBackgroundImage = BACKGROUND_IMAGE_DEFAULT;
    public static int countBalloons = COUNT_BALLOONS_DEFAULT;
    public static boolean isDemo = false;

    /**
     * Stays false until the first initWallpaper, so settings read earlier are only stored and are
     * picked up by the init itself.
     */
    public static boolean isInit = false;

    @Override
    public Engine onCreateEngine() {
        return new balloonEngine();
    }

    class balloonEngine extends Engine implements
            SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Redraw step posted to mHandler; removing it by identity cancels only this engine's
         * pending frame.
         */
        private final Runnable draw_frame = new Runnable() {
            public void run() {
                drawFrame();
            }
        };
        private SharedPreferences mPrefs;
        /**
         * Placeholder size until onSurfaceChanged supplies the real one.
         */
        private int screen_width = 1;
        private int screen_height = 1;
        private boolean mVisible;

        balloonEngine() {
            mPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            mPrefs.registerOnSharedPreferenceChangeListener(this);
            // apply the stored settings right away
            onSharedPreferenceChanged(mPrefs, null);
        }

        /**
         * Ignores key and re-reads every setting, which lets the constructor pass null.
         */
        public void onSharedPreferenceChanged(SharedPreferences prefs,
                                              String key) {

            String speed_max = prefs.getString("speed_max",
                    getResources().getString(R.string.system_speed_middle));
            // A stored speed matching none of the three resource strings leaves timeForMove
            // unchanged.
            if (speed_max.equals(getResources().getString(R.string.system_speed_low))) {
                timeForMove = SPEED_LOW;
            } else if (speed_max.equals(getResources().getString(R.string.system_speed_middle))) {
                timeForMove = SPEED_MIDDLE;
            } else if (speed_max.equals(getResources().getString(R.string.system_speed_high))) {
                timeForMove = SPEED_HIGH;
            }
            // The count is stored as a string, so a non-numeric value makes parseInt throw.
            int temp_balloon_count = Integer.parseInt(prefs
                    .getString("balloon_count", String.valueOf(COUNT_BALLOONS_DEFAULT)));
            //check, has settings of balloon count been changed?
            if (temp_balloon_count != countBalloons) {
                countBalloons = temp_balloon_count;
                //not load balloons at first time, bcoz they will be loaded on init
                if (isInit) {
                    Balloon.correctCountBalloons(temp_balloon_count);
                }
            }
            // Reloads the background only when the chosen image differs from the current one.
            int temp_background = prefs.getInt("background", BACKGROUND_IMAGE_DEFAULT);
            if (temp_background != currentBackgroundImage) {
                currentBackgroundImage = temp_background;
                if (isInit) {
                    Background.reLoadBackground(temp_background);
                }
            }
        }

        public void onDestroy() {
            super.onDestroy();
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
            mHandler.removeCallbacks(draw_frame);
        }

        /**
         * Drawing at once restarts the loop, because drawFrame reposts itself while mVisible is
         * true.
         */
        public void onVisibilityChanged(boolean visible) {
            this.mVisible = visible;
            if (visible) {
                drawFrame();
            } else {
                mHandler.removeCallbacks(draw_frame);
            }
        }

        public void onSurfaceChanged(SurfaceHolder holder, int format,
                                     int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            this.screen_width = width;
            this.screen_height = height;
            Log.v("tag", "onSurfaceChanged(w=" + width + " h=" + height + ")");
            initWallpaper();
            drawFrame();
        }

        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clearing mVisible stops a frame already running from posting another.
            this.mVisible = false;
            mHandler.removeCallbacks(draw_frame);
        }

        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xOffsetStep, float yOffsetStep, int xPixelOffset,
                                     int yPixelOffset) {
            // Passes only the horizontal scroll fraction; the vertical and pixel offsets are
            // unused.
            Background.calculateOffset(xOffset);
            drawFrame();
        }

        public void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                // lockCanvas can return null when the surface is not ready; then the frame is
                // skipped but still rescheduled.
                c = holder.lockCanvas();
                if (c != null) {
                    drawScreen(c);
                }
            } finally {
                if (c != null) {
                    try {
                        holder.unlockCanvasAndPost(c);
                    } catch (Exception e) {

                    }
                }
            }
            // Reschedule the next redraw
            mHandler.removeCallbacks(draw_frame);
            // Removing first keeps at most one pending frame, even when scroll or visibility
            // events also call drawFrame.
            if (mVisible) {
                mHandler.postDelayed(draw_frame, drawDelay);
            }
        }

        public void drawScreen(Canvas c) {
            c.save();
            // Movement follows wall-clock time rather than frame count, so the speed setting holds
            // whatever the frame rate.
            if (System.currentTimeMillis() - lastTimeBase >= timeForMove) {
                Balloon.move();
                lastTimeBase = System.currentTimeMillis();
            }
            Background.draw(c);
            Balloon.draw(c);

            //fps calculate every 10 frames
            if (counter++ >= 10) {
                // Measures one interval, from the end of the previous frame to now, not the
                // average over the batch. Example: 20 ms gives fps 50, which is above 35, so
                // drawDelay rises by 1. Math.max guards against division by zero.
                fps = 1000 / Math.max(1, SystemClock.uptimeMillis() - currTime);
                counter = 0;
                if (fps > 35) {
                    drawDelay++;
                } else if (drawDelay > 0) {
                    drawDelay--;
                }
            }
            currTime = SystemClock.uptimeMillis();
            c.restore();
        }

        /**
         * Order matters: the paint and assetManager must be ready before Background and Balloon
         * load and scale their bitmaps. isInit is set last, so preference changes trigger reloads
         * only afterwards.
         */
        public void initWallpaper() {
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            paint.setTextSize(30);
            assetManager = getAssets();
            Background.init(screen_width, screen_height);
            Balloon.init(screen_width, screen_height);
            isInit = true;
        }
    }

    /**
     * One Handler shared by every engine, created when the class loads.
     */
    public static final Handler mHandler = new Handler();
}
