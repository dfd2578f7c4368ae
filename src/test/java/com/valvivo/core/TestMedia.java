/*
 * Shells out to ffmpeg and ffprobe on the machine running the tests, so both must be on the PATH;
 * every helper goes through run, which fails the test on a nonzero exit. Besides media files it
 * has one screen helper that advances the Robolectric main looper and saves a picture of an
 * activity.
 */
package com.valvivo.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Media made at test time with the system's ffmpeg (a test pattern or a tone), and read back with
 * ffprobe.
 */
public class TestMedia {

    /**
     * A seconds-long test-pattern video with a tone, w x h, high bit rate (so a transcode shrinks it).
     */
    public static File video(File dir, String name, int w, int h, int seconds) throws Exception {
        File out = new File(dir, name);
        // mpeg4 at quality 2 gives a large file for its length, and -shortest ends the output at
        // the shorter of picture and tone.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=" + w + "x" + h + ":rate=25:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:v", "mpeg4", "-q:v", "2",
                "-c:a", "aac", "-shortest", out.getPath());
        return out;
    }

    /**
     * A seconds-long tone (AAC; m4a by the name's ending).
     */
    public static File sound(File dir, String name, int seconds) throws Exception {
        File out = new File(dir, name);
        // The parent is made first because ffmpeg does not create folders, e.g. a recording folder
        // that does not exist yet.
        out.getParentFile().mkdirs();
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:a", "aac", out.getPath());
        return out;
    }

    /**
     * A small still picture (jpg or png, by the name's ending).
     */
    public static File image(File dir, String name) throws Exception {
        File out = new File(dir, name);
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=64x48:duration=1", "-frames:v", "1", out.getPath());
        return out;
    }

    /**
     * "WxH" of the first video stream.
     */
    public static String size(File video) throws Exception {
        // csv with separator x and no section prefix prints e.g. 1280x720 plus a newline, hence
        // the trim.
        return run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height",
                "-of", "csv=s=x:p=0", video.getPath()).trim();
    }

    /**
     * Duration in seconds, as ffprobe reads it.
     */
    public static double duration(File media) throws Exception {
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", media.getPath()).trim());
    }

    /**
     * Lets the screen's clock run for ms (so frames are laid out and images land), then draws the
     * screen into target/NAME.png (to look at).
     */
    public static void shot(Activity activity, String name, int ms) throws Exception {
        // Each 50 ms step idles the main looper and also sleeps for real, so background threads
        // such as image loaders can finish; e.g. ms 1000 is 20 steps, and a value below 50 gives
        // none.
        for (int i = 0; i < ms / 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory the tests run in.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static String run(String... cmd) throws IOException, InterruptedException {
        List<String> args = new ArrayList<>(Arrays.asList(cmd));
        // Errors go into the same stream, which is read to the end before waiting, so the process
        // can't stall on a full pipe and a failure's message lands in the exception.
        Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException(args + ": " + out);
        }
        return out;
    }
}
