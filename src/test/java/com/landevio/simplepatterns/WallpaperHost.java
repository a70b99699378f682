/*
 * Runs the wallpaper's PatternEngine under Robolectric with native graphics and writes each frame
 * it draws to a numbered PNG. attach puts an ImageReader behind the engine's surface, and every
 * image reaching the reader goes through save, which turns it into a Bitmap with nextFrame. The
 * test then calls the engine's callbacks in the order the system would, idling the main looper
 * after each so that posted work runs and its frames are delivered.
 */
package com.landevio.simplepatterns;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.android.internal.os.HandlerCaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The start: does the system's part of running the live wallpaper, which Robolectric lacks, and
 * saves each frame that the wallpaper posts as target/frame-NN.png. Run with
 * mvn -q test -Dtest=WallpaperHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost {
    static final int WIDTH = 1080, HEIGHT = 1920;

    /**
     * What the system does before onCreate: the holder's caller, the surface and its frame. Each
     * frame posted to the surface reaches listener once the main looper runs.
     */
    static void attach(WallpaperService.Engine engine, int width, int height, ImageReader.OnImageAvailableListener listener) {
        // A HandlerCaller on the main looper, with a callback that does nothing, fills the
        // engine's mCaller field. Anything sent through it waits until the test idles that looper.
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mCaller", new HandlerCaller(
                RuntimeEnvironment.getApplication(), Looper.getMainLooper(), msg -> {}, true));
        // RGBA_8888 lets nextFrame copy the bytes straight into an ARGB_8888 bitmap. The reader
        // holds at most 8 acquired images at once, and nextFrame closes each one.
        ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 8);
        reader.setOnImageAvailableListener(listener, null);
        // The holder's surface takes over the reader's surface, so what the engine posts on the
        // holder arrives at the reader.
        engine.getSurfaceHolder().getSurface().transferFrom(reader.getSurface());
        // The frame is set by hand so that the engine reads the given size from getSurfaceFrame.
        engine.getSurfaceHolder().getSurfaceFrame().set(0, 0, width, height);
    }

    static Bitmap nextFrame(ImageReader reader) {
        Image image = reader.acquireNextImage();
        Image.Plane plane = image.getPlanes()[0];
        // Width is row stride over pixel stride, so the buffer copies row for row even when rows
        // are padded. Any padding becomes extra columns on the right.
        Bitmap frame = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(),
                image.getHeight(), Bitmap.Config.ARGB_8888);
        frame.copyPixelsFromBuffer(plane.getBuffer());
        image.close();
        return frame;
    }

    /**
     * Count of saved frames, so the first file is frame-01.png.
     */
    int frames;

    void save(ImageReader reader) {
        String name = String.format("target/frame-%02d.png", ++frames);
        try (FileOutputStream out = new FileOutputStream(name)) {
            nextFrame(reader).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        System.out.println("Frame saved: " + name);
    }

    @Test
    public void run() {
        // Sends Log output, such as Tracer's count line, to the console.
        ShadowLog.stream = System.out;
        Wallpaper.PatternEngine engine = (Wallpaper.PatternEngine) Robolectric.setupService(Wallpaper.class).onCreateEngine();
        attach(engine, WIDTH, HEIGHT, this::save);
        SurfaceHolder holder = engine.getSurfaceHolder();

        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        engine.onVisibilityChanged(true);
        // Lets the work posted by the calls above run, so the first frame is saved before any
        // swipe.
        ShadowLooper.idleMainLooper();
        // A swipe across five launcher pages.
        for (float x = 0; x <= 1; x += .25f) {
            // Offsets 0, .25, .5, .75 and 1 with a step of .25, each followed by an idle so that
            // every page's frame is saved.
            engine.onOffsetsChanged(x, 0, .25f, 0, 0, 0);
            ShadowLooper.idleMainLooper();
        }
        engine.onVisibilityChanged(false);
        // Waiting a full patternChangeDelay after hiding lets a queued pattern swap run. Waiting
        // the tracer's delay after that lets it log its count.
        ShadowLooper.idleMainLooper(engine.patternChangeDelay, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper(engine.mTracer.delay, TimeUnit.MILLISECONDS);
        engine.onDestroy();
        holder.getSurface().release();
    }
}
