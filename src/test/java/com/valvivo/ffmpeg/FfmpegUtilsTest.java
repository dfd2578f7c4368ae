/*
 * Each test starts FfmpegUtils.transcode, which reports through the listener later (except for an
 * early refusal), so events are kept in a thread-safe list and last() polls it in real time.
 * Rotation metadata is registered for each input since the retriever shadow has no other source.
 * Outputs are measured with ffprobe.
 */
package com.valvivo.ffmpeg;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.valvivo.core.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * FfmpegUtils runs its command line through the native transcoder (the stand-in runs the
 * system's ffmpeg) and reports progress, success, cancel and failure. Its libraries can be loaded
 * by one class loader per JVM only, so every test that transcodes shares one Robolectric sandbox:
 * the one of the screen tests (NATIVE graphics, no extra shadows).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FfmpegUtilsTest {

    /** Events as "progress", "success:path", "fail:msg", "cancel". */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Each callback only appends a tag, so tests compare whole sequences.
     */
    private final VideoTranscodeListener listener = new VideoTranscodeListener() {
        @Override
        public void onProgress(int percent) {
            events.add("progress");
        }

        @Override
        public void onSuccess(String outputPath) {
            events.add("success:" + outputPath);
        }

        @Override
        public void onFail(String msg) {
            events.add("fail:" + msg);
        }

        @Override
        public void onCancel() {
            events.add("cancel");
        }
    };

    /**
     * Waits up to 60 s of wall time for a last event other than progress; a transcode with only
     * progress so far keeps it waiting, and no end at all fails with the events seen.
     */
    private String last() throws InterruptedException {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(60);
        while (System.currentTimeMillis() < end) {
            if (!events.isEmpty() && !"progress".equals(events.get(events.size() - 1))) {
                return events.get(events.size() - 1);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no result: " + events);
    }

    private static void rotation(File video, String degrees) {
        // Only the rotation key is set; the transcode reads it to decide the output's orientation.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.getPath()),
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, degrees);
    }

    @Test
    public void transcodesIntoSmallerMp4() throws Exception {
        File in = TestMedia.video(Environment.getExternalStorageDirectory(), "in.mp4", 1280, 720, 2);
        rotation(in, "0");
        // Width, height and mime type are passed alongside the path.
        FfmpegUtils.transcode(listener, in.getPath(), 1280, 720, "video/mp4");
        String result = last();
        assertTrue(events.toString(), result.startsWith("success:"));
        // Progress comes before the end event.
        assertEquals("progress", events.get(0));
        File out = new File(result.substring("success:".length()));
        assertTrue(out.length() > 0 && out.length() < in.length());
        // 1280x720 is over 720*720 pixels: halved once.
        assertEquals("640x360", TestMedia.size(out));
    }

    @Test
    public void sizeFollowsRotation() throws Exception {
        // Stored 720x1280 with rotation 90: the output comes out 640x360, width and height swapped
        // by the rotation, then halved.
        File in = TestMedia.video(Environment.getExternalStorageDirectory(), "portrait.mp4", 720, 1280, 1);
        rotation(in, "90");
        FfmpegUtils.transcode(listener, in.getPath(), 720, 1280, "video/mp4");
        String result = last();
        assertEquals("640x360", TestMedia.size(new File(result.substring("success:".length()))));

        // Same file, same output name: the cached output goes first.
        FfmpegUtils.cleanCache();
        events.clear();
        // With rotation 0 the same input keeps its upright shape: 720x1280 halved to 360x640.
        rotation(in, "0");
        FfmpegUtils.transcode(listener, in.getPath(), 720, 1280, "video/mp4");
        result = last();
        assertEquals("360x640", TestMedia.size(new File(result.substring("success:".length()))));
    }

    @Test
    public void refusesPathWithSpace() throws Exception {
        FfmpegUtils.transcode(listener, "/sdcard/my video.mp4", 1280, 720, "video/mp4");
        // Checked without waiting: a path with a space is refused before any work starts, with no
        // progress.
        assertEquals("[fail:视频路径不能包含空格符]", events.toString());
    }

    @Test
    public void cancelStopsAndCleans() throws Exception {
        // 30 s long so the transcode is still running when the cancel comes.
        File in = TestMedia.video(Environment.getExternalStorageDirectory(), "long.mp4", 640, 480, 30);
        rotation(in, "0");
        FfmpegUtils.transcode(listener, in.getPath(), 640, 480, "video/mp4");
        long end = System.currentTimeMillis() + 30000;
        // Waits up to 30 s for the first event, i.e. until work has begun.
        while (events.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        FfmpegUtils.cancellTranscode();
        assertEquals("cancel", last());
        File dir = new File(Environment.getExternalStorageDirectory(), "yey/trans");
        // The work folder under yey/trans is either gone or empty after a cancel.
        assertFalse(dir.exists() && dir.list().length > 0);
    }
}
