/*
 * Runs a live wallpaper whose engines paint a slanted gradient in a randomly chosen background
 * colour, then overlay an upscaled, tiled bitmap picked at random from the "patterns" asset
 * folder. The asset list, palette, current colour and random generator live in the service and are
 * shared by every engine, while each engine caches its own decoded bitmap. Pattern changes happen
 * only when the wallpaper is hidden, at once or by a posted runnable, after patternChangeDelay has
 * passed since lastVisibleChange. Home-screen scrolling reported through onOffsetsChanged shifts
 * the tiles and tilts the gradient.
 */
package com.landevio.simplepatterns;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class Wallpaper
        extends WallpaperService
{
    /**
     * When false, mainDraw never tries lockHardwareCanvas and always draws on the holder's canvas.
     */
    static final boolean HARDWARE_ON = true;

    static void log(String s){ Log.d("Service", s); }
    static void wlog(String s){ Log.w("Service", s); }
    static void elog(String s){ Log.e("Service", s); }
    /**
     * The hex hash code serves as a short tag for an engine in log lines.
     */
    public static String _id(Object o) { return "#" + Integer.toHexString(o.hashCode()); }

    AssetManager manager;
    /**
     * Filled by the first engine's onCreate and reused by later engines. setRandomPattern indexes
     * it, so it needs at least one entry.
     */
    String[] patterns;

    Random random = new Random();
    /**
     * setRandomPattern overwrites this before any engine's first draw. Being shared, a new pick by
     * one engine recolours every engine at its next draw.
     */
    int color = Color.parseColor("#282f33");

    /**
     * The second argument is each entry's hue spread in degrees, used by BgColor.getColor.
     */
    BgColor[] colors = {
        new BgColor("#282e33", 5), /*dark gray*/
        new BgColor("#004d00", 40), /*dark green*/
        new BgColor("#080d4d", 20), /*dark blue*/
        new BgColor("#26052e", 20) /*dark violet*/
    };

    final float offsetRatio = 0.2f;

    class PatternEngine
            extends Engine
    {
        /**
         * A null value means the next getCurrentPattern decodes currentPattern again.
         * mPatternShader wraps this bitmap and is rebuilt together with it.
         */
        Bitmap mPattern;
        BitmapShader mPatternShader;

        String currentPattern;

        /**
         * patternChangeDelay is in ms. scale is the integer upscale factor applied to decoded
         * pattern pixels.
         */
        int patternChangeDelay = 10 * 1000, scale = 2;
        /**
         * This is a now() timestamp that the pattern-change delay counts from. It is set on
         * creation and on becoming visible once the delay has run out.
         */
        long lastVisibleChange;

        final Paint mPaint = new Paint();
        final Matrix paintMatrix = new Matrix();
        final Tracer mTracer = new Tracer();
        final Handler changeHandler = new Handler();

        /**
         * gradientDelta and patternPadding are both set by onOffsetsChanged and are zero until the
         * first offset event.
         */
        int gradientDelta;
        int patternPadding = 0;


        /**
         * Prefers a hardware canvas on API 23+ and falls back to lockCanvas. The finally posts any
         * locked canvas through whichever locked it, even if drawing throws. The early return skips
         * mTracer.stop, and the next start overwrites that start time.
         */
        void mainDraw(SurfaceHolder holder)
        {
            Canvas c;
            boolean lockedByHolder = false;
            Surface surface = holder.getSurface();
            if(!surface.isValid()) {
                elog("Surface not valid, abort");
                return;
            }

            mTracer.start();

            holder.setFormat(PixelFormat.RGBA_8888);
            c = null;
            try {
                if(HARDWARE_ON && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    try{
                        c = surface.lockHardwareCanvas();
                    } catch (IllegalStateException e) {
                        elog("Unable to lock hardware canvas: " + e);
                    }
                if(null == c) {
                    c = holder.lockCanvas();
                    lockedByHolder = true;
                }
                if(null == c) return;

                drawToCanvas(c);

            } finally {
                if(c != null) {
                    if(lockedByHolder) holder.unlockCanvasAndPost(c);
                    else surface.unlockCanvasAndPost(c);
                }
            }

            mTracer.stop();
        }

        /**
         * Returns the cached bitmap, or opens and decodes currentPattern, caches a scaled copy and
         * builds its repeating shader. On an open error or a failed decode it returns null with
         * mPattern still null, so the next draw tries again.
         */
        Bitmap getCurrentPattern(){
            Bitmap bitmap = null;
            if(mPattern != null) bitmap = mPattern;
            else{
                String fp = "patterns/" + currentPattern;
                log("Pattern: " + fp);

                try (InputStream in = manager.open(fp)) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    e.printStackTrace();
                    return bitmap;
                }

                if (bitmap != null){
                    // Scales without filtering, so pixels stay sharp. For example, a 32x32 tile
                    // becomes 64x64 at scale 2. The unscaled decode is recycled because only the
                    // copy is kept.
                    mPattern = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale, false);
                    bitmap.recycle();

                    mPatternShader = new BitmapShader(mPattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

                    bitmap = mPattern;

                    log("Changed currentPattern, size="+bitmap.getWidth()+"x"+bitmap.getHeight());
                } else {
                    elog("No bitmap decoded oO");
                }
            }

            return bitmap;
        }

        /**
         * With no pattern it draws nothing. Otherwise the gradient fills the canvas first, and the
         * tiled pattern is drawn over it with the same Paint, so the gradient shows only where
         * pattern pixels are not opaque.
         */
        void drawToCanvas(Canvas c)
        {
            Bitmap pat = getCurrentPattern();
            if (pat != null) {
                LinearGradient grad;

                int clr = getCurrentColor();
                int clr2;

                float[] hsv = new float[3];
                Color.colorToHSV(clr, hsv);

                // Adds 0.1 to the brightness for the gradient's first colour; for example, value
                // 0.2 becomes 0.3.
                hsv[2] += .1;
                clr2 = Color.HSVToColor(hsv);

                // The gradient runs from x = width/2 - gradientDelta at the top to width/2 +
                // gradientDelta at the bottom, so a nonzero delta slants it. CLAMP extends the end
                // colours beyond that line.
                grad = new LinearGradient(
                        c.getWidth() / 2 - gradientDelta, 0,
                        c.getWidth() / 2 + gradientDelta, c.getHeight(),
                        new int[]{clr2, clr},
                        new float[]{0, 1},
                        Shader.TileMode.CLAMP);

                mPaint.setShader(grad);
                c.drawPaint(mPaint);

                mPaint.setShader(mPatternShader);
                // Shifts the tiles left by patternPadding pixels. This relies on mPatternShader,
                // which is set together with the non-null bitmap checked above.
                paintMatrix.setTranslate(-patternPadding, 0);
                mPaint.getShader().setLocalMatrix(paintMatrix);
                c.drawPaint(mPaint);
            }
        }

        /**
         * onVisibilityChanged posts this while the wallpaper is hidden. Becoming visible or
         * onDestroy removes it.
         */
        final Runnable drawNewPattern = new Runnable() {
            @Override
            public void run() {
                log("Changing pattern now");

                setRandomPattern();
                mainDraw(getSurfaceHolder());
            }
        };

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            log("Create new engine: " + _id(this));
            // Only the first engine loads the asset list; later engines find manager set and reuse
            // the service's patterns.
            if (manager == null){
                manager = getAssets();
                try {
                    patterns = manager.list("patterns");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A pattern must be chosen before the first draw, because getCurrentPattern builds the
            // asset path from currentPattern.
            setRandomPattern();

            mainDraw(surfaceHolder);

            lastVisibleChange = now();
        }

        /**
         * Picks the pattern and the shared colour independently, so the same pattern can come up
         * again. Clearing mPattern makes the next draw decode the new choice.
         */
        void setRandomPattern()
        {
            int i = random.nextInt(patterns.length);
            currentPattern = patterns[i];

            i = random.nextInt(colors.length);
            color = colors[i].getColor();

            if (mPattern != null){
                mPattern.recycle();
                mPattern = null;
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format,
                                     int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            log("Surface changed to " + width + "x" + height);

            mainDraw(holder);
            mainDraw(holder);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            long now = now();
            // Gives the ms left until patternChangeDelay has passed since lastVisibleChange. For
            // example, made visible at 0 with a 10,000 ms delay, at 4,000 ms this is 6,000.
            long delay = lastVisibleChange - now + patternChangeDelay;

            // Cancelling first keeps at most one change queued, and a visible wallpaper never
            // changes on the timer.
            changeHandler.removeCallbacks(drawNewPattern);

            if(visible) {
                // Once the delay has run out, showing the wallpaper restarts the count, so the
                // next change needs a full delay from now.
                if(delay < 0) lastVisibleChange = now;
            } else {
                // If the delay has already run out, the pattern changes at once. Otherwise the
                // change is queued for the remaining time.
                if(delay <= 0) {
                    log("Changing pattern at visibility off");
                    setRandomPattern();
                    mainDraw(getSurfaceHolder());
                } else {
                    changeHandler.postDelayed(drawNewPattern, delay);
                    log("Changing pattern in " + delay + "ms");
                }
            }
        }

        int getCurrentColor()
        {
            return color;
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);

            SurfaceHolder holder = getSurfaceHolder();
            int lastPad = patternPadding;
            int width = holder.getSurfaceFrame().width();

            if(xOffsetStep != 0) {
                // (xOffset - .5) / xOffsetStep is the page distance from the centre. For example,
                // with step 0.25, xOffset 0 and width 1080, that is -2, giving patternPadding -432
                // and gradientDelta -540.
                patternPadding = (int) (offsetRatio * ((xOffset - .5) / xOffsetStep) * width);
                gradientDelta = (int) ((width / 2 * ((xOffset - .5) / xOffsetStep)) / 2);
            } else {
                // A zero step means there are no pages, so both shifts reset and no division by
                // zero occurs.
                patternPadding = 0;
                gradientDelta = 0;
            }

            // Redraws only when the pattern shift changes by a whole pixel.
            if (patternPadding != lastPad)
                mainDraw(holder);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Removing the queued change keeps it from drawing after destruction. The cached
            // bitmap is then recycled.
            changeHandler.removeCallbacks(drawNewPattern);

            if(mPattern != null) mPattern.recycle();
        }
    }

    /**
     * Wall-clock milliseconds, used for all the pattern-change delay arithmetic.
     */
    static long now() {
        return System.currentTimeMillis();
    }

    @Override
    public Engine onCreateEngine() {
        // Each engine gets its own bitmap, shader, tracer and handler, while palette, colour and
        // asset list stay shared in the service.
        return new PatternEngine();
    }
}
