/*
 * Tests PatternEngine's drawing, swap timing and offset handling on a 1080 by 64 surface. setUp
 * routes every posted frame into the frame field through WallpaperHost.attach. It also idles the
 * main looper once, so a frame exists before each test. Tests read and set the engine's fields
 * directly and step the looper to move time.
 */
package com.landevio.simplepatterns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
    Wallpaper service;
    Wallpaper.PatternEngine engine;
    Bitmap frame;

    @Before
    public void setUp() {
        service = Robolectric.setupService(Wallpaper.class);
        engine = (Wallpaper.PatternEngine) service.onCreateEngine();
        WallpaperHost.attach(engine, 1080, 64, reader -> frame = WallpaperHost.nextFrame(reader));
        engine.onCreate(engine.getSurfaceHolder());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void drawsTheTileScaledTwiceOverTheBackgroundGradient() throws IOException {
        // The expected image is the current tile, drawn at twice its size and repeated. It sits
        // over a vertical gradient from the current color, raised by .1 in value, at the top to
        // the current color at the bottom.
        Bitmap tile = BitmapFactory.decodeStream(service.getAssets().open("patterns/" + engine.currentPattern));
        int bottom = engine.getCurrentColor();
        float[] hsv = new float[3];
        Color.colorToHSV(bottom, hsv);
        hsv[2] += .1f;
        int top = Color.HSVToColor(hsv);
        for (int y = 0; y < 64; y++) {
            // Samples at pixel centres: row 0 gives t = 0.5/64, near the top color, and row 63
            // gives 63.5/64, near the bottom.
            float t = (y + .5f) / 64;
            for (int x = 0; x < 1080; x++) {
                // Each tile pixel covers a 2 by 2 block, wrapped by the tile size, so frame pixel
                // (10, 7) reads tile pixel (5, 3).
                int pixel = tile.getPixel(x / 2 % tile.getWidth(), y / 2 % tile.getHeight());
                // Where the tile pixel is not fully transparent, the frame must hold that exact
                // pixel.
                if (Color.alpha(pixel) != 0) {
                    assertEquals(pixel, frame.getPixel(x, y));
                    continue;
                }
                // Checks each of the four 8-bit channels in turn, allowing 1 for rounding.
                for (int shift = 0; shift < 32; shift += 8) {
                    float expected = (top >>> shift & 255) * (1 - t) + (bottom >>> shift & 255) * t;
                    assertEquals(expected, frame.getPixel(x, y) >>> shift & 255, 1);
                }
            }
        }
    }

    @Test
    public void bgColorMovesOnlyTheHueByAtMostHalfOfVary() {
        // Samples each BgColor 200 times, since getColor may give a different hue on each call.
        // Hue may move by half of vary plus 1 degree, while saturation and value allow only
        // rounding through 8-bit channels.
        for (BgColor bg : service.colors) {
            for (int i = 0; i < 200; i++) {
                float[] hsv = new float[3];
                Color.colorToHSV(bg.getColor(), hsv);
                assertEquals(bg.hsv[0], hsv[0], bg.vary / 2 + 1);
                assertEquals(bg.hsv[1], hsv[1], .02);
                assertEquals(bg.hsv[2], hsv[2], .01);
            }
        }
    }

    @Test
    public void hidingSwapsThePatternAtOnceOrAfterTheTimeLeft() {
        Bitmap shown = engine.mPattern;
        // With a full patternChangeDelay already passed, hiding swaps at once, so the shown bitmap
        // is recycled without any idling.
        engine.lastVisibleChange = Wallpaper.now() - engine.patternChangeDelay;
        engine.onVisibilityChanged(false);
        assertTrue(shown.isRecycled());

        shown = engine.mPattern;
        // Only 4000 ms have passed, so the swap waits for the time left. That remaining time falls
        // between the 5000 ms and 6000 ms idles.
        engine.lastVisibleChange = Wallpaper.now() - 4000;
        engine.onVisibilityChanged(false);
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertFalse(shown.isRecycled());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(shown.isRecycled());
    }

    @Test
    public void showingOrDestroyingDropsAQueuedSwap() {
        engine.onVisibilityChanged(false);
        // Hiding so soon after setUp queues drawNewPattern on changeHandler instead of running it.
        assertTrue(engine.changeHandler.hasCallbacks(engine.drawNewPattern));
        engine.onVisibilityChanged(true);
        assertFalse(engine.changeHandler.hasCallbacks(engine.drawNewPattern));

        engine.onVisibilityChanged(false);
        // onDestroy drops the queued swap and also recycles the shown pattern bitmap.
        engine.onDestroy();
        assertFalse(engine.changeHandler.hasCallbacks(engine.drawNewPattern));
        assertTrue(engine.mPattern.isRecycled());
    }

    @Test
    public void pageOffsetsShiftThePattern() {
        // With step .25, meaning five pages, and offset 1, the pattern shifts 432 px and the
        // gradient 540 px.
        engine.onOffsetsChanged(1, 0, .25f, 0, 0, 0);
        assertEquals(432, engine.patternPadding);
        assertEquals(540, engine.gradientDelta);
        int draws = engine.mTracer.count;
        // The same offsets again start no new draw, so the tracer's count stays the same.
        engine.onOffsetsChanged(1, 0, .25f, 0, 0, 0);
        assertEquals(draws, engine.mTracer.count);

        // A step of 0 resets both shifts to 0.
        engine.onOffsetsChanged(1, 0, 0, 0, 0, 0);
        assertEquals(0, engine.patternPadding);
        assertEquals(0, engine.gradientDelta);
    }

    @Test
    public void aPatternThatCannotBeReadSkipsTheDraw() {
        // setRandomPattern loads a pattern first. Naming an asset that is absent then makes
        // loading give null.
        engine.setRandomPattern();
        engine.currentPattern = "missing.png";
        assertNull(engine.getCurrentPattern());

        Bitmap canvas = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // With no pattern, nothing is drawn, not even the gradient, so the bitmap stays 0.
        engine.drawToCanvas(new Canvas(canvas));
        assertEquals(0, canvas.getPixel(0, 0));
    }
}
