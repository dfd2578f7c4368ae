/*
 * Drives the video chooser, the player screen and the recording service under Robolectric, with
 * media made by ffmpeg. The metadata retriever shadow knows nothing of real files, so the
 * chooser's facts about a video are registered by hand before it scans. The recorder test checks
 * the returned video and thumbnail on disk.
 */
package com.valvivo.core.video;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.duanqu.qupai.android.app.QupaiDraftManager;
import com.duanqu.qupai.android.app.RecordActivity;
import com.duanqu.qupai.editor.EditorResult;
import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.valvivo.core.CoreConfig;
import com.valvivo.core.R;
import com.valvivo.core.TestMedia;
import com.valvivo.core.video.chooser.Video;
import com.valvivo.core.video.chooser.VideoSelectedActivity;
import com.valvivo.core.video.record.QupaiUtil;
import com.valvivo.core.video.videoplayer.PLVideoTextureActivity;
import com.valvivo.ieepteacher.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A local video chosen and played, and a recording from the recorder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {

    @Test
    public void localVideoChosenAndPlayed() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Video");
        dir.mkdirs();
        // A 2 s 1280x720 file in DCIM/Video, found by the chooser's scan.
        File file = TestMedia.video(dir, "class.mp4", 1280, 720, 2);
        // What the device reads from the file: a phone recording held upright.
        DataSource ds = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        // Rotation 90 means the picture is shown turned, so the chooser reports width and height
        // swapped: 720x1280.
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");

        Activity chooser = Robolectric.buildActivity(VideoSelectedActivity.class,
                new Intent().putExtra("need_transcode", false)).setup().get();
        ListView lv = chooser.findViewById(R.id.lv_videos);
        // Waits for the scan to list exactly this one video.
        TestSupport.waitFor(() -> lv.getAdapter().getCount() == 1);
        TestMedia.shot(chooser, "video_selected", 1000);
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(file.getPath(), result.getStringExtra("video_path"));
        Video video = (Video) result.getSerializableExtra("video");
        assertEquals(file.getPath(), video.getPath());
        // Duration 2000 ms and mime type come straight from the registered metadata.
        assertEquals("720x1280 2000 video/mp4",
                video.getWidth() + "x" + video.getHeight() + " " + video.getDuration() + " " + video.getType());

        Intent play = new Intent().putExtra("videoPath", "file://" + video.getPath())
                .putExtra("mediaCodec", 0).putExtra("liveStreaming", 0);
        Activity player = Robolectric.buildActivity(PLVideoTextureActivity.class, play).setup().get();
        PLVideoTextureView videoView = player.findViewById(R.id.video_view);
        View tvPlay = player.findViewById(R.id.tv_play);
        TestSupport.waitFor(videoView::isPlaying);
        assertTrue(videoView.isPlaying());
        // Once playing, the loading bar is gone.
        assertEquals(View.GONE, player.findViewById(R.id.pb_loading).getVisibility());
        // A tap on the video pauses and shows tv_play; the next tap resumes.
        videoView.performClick();
        assertFalse(videoView.isPlaying());
        assertEquals(View.VISIBLE, tvPlay.getVisibility());
        // The shot moves the clock 100 ms while paused.
        TestMedia.shot(player, "video_player", 100);
        videoView.performClick();
        assertTrue(videoView.isPlaying());
        // 2100 ms outlasts the 2 s clip, so playback ends and tv_play shows again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertFalse(videoView.isPlaying());
        assertEquals(View.VISIBLE, tvPlay.getVisibility());
    }

    @Test
    public void recorderReturnsVideo() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Request code 7 must come back on the started intent unchanged.
        QupaiUtil.getQupaiService().showRecordPage(host, 7);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);

        assertEquals(RecordActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity recorder = Robolectric.buildActivity(RecordActivity.class, started.intent).setup().get();
        // No id is used: the record control is the content root's second child.
        ViewGroup root = (ViewGroup) ((ViewGroup) recorder.findViewById(android.R.id.content)).getChildAt(0);
        View record = root.getChildAt(1);
        // Two taps: start recording, then stop; the screen then finishes on its own, which is
        // waited for.
        record.performClick();
        record.performClick();
        TestSupport.waitFor(recorder::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());

        // Read as PublishNewsActivity and AddObserveRecordActivity read it.
        Intent data = shadowOf(recorder).getResultIntent();
        EditorResult editorResult = new EditorResult(data);
        File video = new File(editorResult.getPath());
        assertTrue(video.getPath().startsWith(new File(CoreConfig.VIDEO_RECORD).getPath()));
        // ffprobe reads the real file's size: a 480x480 square.
        assertEquals("480x480", TestMedia.size(video));
        File thumbnail = new File(editorResult.getThumbnail()[0]);
        assertTrue(thumbnail.exists());
        // Deleting the draft removes the thumbnail but not the video, which must outlive it.
        new QupaiDraftManager().deleteDraft(data);
        assertFalse(thumbnail.exists());
        assertTrue(video.exists());
    }
}
