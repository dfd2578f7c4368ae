/*
 * Drives the recorder screen, the shared AudioPlayUtil singleton and the player screen under
 * Robolectric with native graphics, moving the main looper's clock by hand. No real decoder
 * exists, so each sound is made with ffmpeg and registered with the media player shadow at its
 * real length. Listener events are collected as strings so whole sequences can be compared in one
 * assertion.
 */
package com.valvivo.core.audio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valvivo.core.CoreConfig;
import com.valvivo.core.R;
import com.valvivo.core.TestMedia;
import com.valvivo.core.audio.player.Audio;
import com.valvivo.core.audio.player.AudioList;
import com.valvivo.core.audio.player.AudioPlayUtil;
import com.valvivo.core.audio.player.AudioPlayerActivity;
import com.valvivo.core.audio.player.OnAudioLengthListener;
import com.valvivo.core.audio.player.OnAudioPlayListener;
import com.valvivo.core.audio.record.AudioRecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A voice note recorded and played back, and the audio player's playlist and modes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioTest {

    /**
     * The player reads the file's real length (as the device's decoder would).
     */
    private static File playable(File file) throws Exception {
        // Length in ms from ffprobe's seconds, e.g. 2.02 s becomes 2020, with no preparation delay
        // so the player is ready at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo((int) (TestMedia.duration(file) * 1000), 0));
        return file;
    }

    /**
     * Moves the clock on in 10 ms steps, running what falls due on the way.
     */
    private static void idle(int ms) {
        // Small steps let timers that repost themselves run at each 10 ms point along the way
        // rather than once at the end; 3000 ms is 300 steps.
        for (int i = 0; i < ms; i += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void soundRecordedAndPlayedBack() throws Exception {
        Activity recorder = Robolectric.buildActivity(AudioRecordActivity.class).setup().get();
        TextView tvRecord = recorder.findViewById(R.id.tv_record);
        // The first tap starts recording and relabels the button 完成; the second, after 3 s of
        // clock, finishes and returns the path.
        tvRecord.performClick();
        assertEquals("完成", tvRecord.getText().toString());
        idle(3000);
        assertEquals("00:03", ((TextView) recorder.findViewById(R.id.tv_record_time)).getText().toString());
        TestMedia.shot(recorder, "audio_record", 100);
        tvRecord.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        String path = shadowOf(recorder).getResultIntent().getStringExtra("audio_path");
        // The path goes in the message so a failure shows it.
        assertTrue(path, path.startsWith(new File(CoreConfig.AUDIO_RECORD).getPath()) && path.endsWith(".m4a"));

        // There is no microphone here: the recording the device would have written.
        File sound = playable(TestMedia.sound(new File(path).getParentFile(), new File(path).getName(), 2));
        // Played back as the observation record list does: length first, then play to the end.
        List<String> events = new ArrayList<>();
        // Durations arrive in ms and are cut to whole seconds, so 2020 is logged as 2.
        OnAudioLengthListener length = new OnAudioLengthListener() {
            @Override
            public void onGetLength(int duration) {
                events.add("length " + duration / 1000);
            }
        };
        AudioPlayUtil.getInstance().getAudioLength(sound.getPath(), length);
        // One 10 ms step is enough for the length to be reported before playing starts.
        idle(10);
        OnAudioPlayListener play = new OnAudioPlayListener() {
            @Override
            public void onStart(int duration) {
                events.add("start " + duration / 1000);
            }

            @Override
            public void onComplete() {
                events.add("complete");
            }

            @Override
            public void onUpdateProgress(int progress) {
                // Progress fires many times; it is logged once per events list, so the order check
                // stays fixed however often it fires.
                if (!events.contains("progress")) {
                    events.add("progress");
                }
            }

            @Override
            public void onError() {
                events.add("error");
            }
        };
        AudioPlayUtil.getInstance().initPlay(sound.getPath(), play);
        // 2.5 s covers the 2 s sound, so completion is in.
        idle(2500);
        assertEquals("[length 2, start 2, progress, complete]", events.toString());
        assertFalse(AudioPlayUtil.getInstance().isPlaying());

        // Another row's length asked, then this sound played again: once the length is in, and
        // before it is.
        File other = playable(TestMedia.sound(sound.getParentFile(), "other.m4a", 3));
        events.clear();
        AudioPlayUtil.getInstance().getAudioLength(other.getPath(), length);
        idle(10);
        AudioPlayUtil.getInstance().initPlay(sound.getPath(), play);
        idle(2500);
        // No idle between asking the other length and playing: the assertion shows that length
        // never arrives. The second play also logs no progress because "progress" is already in
        // the list from the first play.
        AudioPlayUtil.getInstance().getAudioLength(other.getPath(), length);
        AudioPlayUtil.getInstance().initPlay(sound.getPath(), play);
        idle(2500);
        assertEquals("[length 3, start 2, progress, complete, start 2, complete]", events.toString());
    }

    @Test
    public void playerPlaysListWithModes() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        File cover = TestMedia.image(dir, "cover.jpg");
        AudioList list = new AudioList();
        List<Audio> audios = new ArrayList<>();
        // Three 3 s tracks 一, 二, 三 sharing one cover picture, put in an AudioList starting at the
        // first.
        for (String title : new String[]{"一", "二", "三"}) {
            Audio audio = new Audio();
            audio.setTitle(title);
            audio.setSrc(playable(TestMedia.sound(dir, title + ".m4a", 3)).getPath());
            audio.setCover(cover.getPath());
            audios.add(audio);
        }
        list.setRes(audios);
        list.setCurrentIndex(0);
        // The spinning cover asks for frames forever: frames come only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        ActivityController<AudioPlayerActivity> screen = Robolectric.buildActivity(AudioPlayerActivity.class,
                new Intent().putExtra("audios", list)).setup();
        Activity player = screen.get();
        TextView title = player.findViewById(R.id.tv_play_title);
        // One step lets the first track start and fill the title and end time.
        idle(10);
        assertEquals("一", title.getText().toString());
        assertEquals("00:03", ((TextView) player.findViewById(R.id.tv_play_end_time)).getText().toString());
        assertTrue(player.findViewById(R.id.iv_play_start).isSelected());
        // The shot also moves the clock 1000 ms, so 一 is a second in when back is tapped.
        TestMedia.shot(player, "audio_player", 1000);

        // In order: back from the first wraps to the last, the end of a track plays the next.
        player.findViewById(R.id.iv_play_before).performClick();
        assertEquals("三", title.getText().toString());
        // 3100 ms outlasts the 3 s track 三, whose end moves on and wraps to 一.
        idle(3100);
        assertEquals("一", title.getText().toString());
        player.findViewById(R.id.iv_play_next).performClick();
        assertEquals("二", title.getText().toString());

        // One track looped: the end plays it again.
        player.findViewById(R.id.iv_play_loop).performClick();
        assertEquals("单曲循环", ShadowToast.getTextOfLatestToast());
        idle(3100);
        assertEquals("二", title.getText().toString());
        assertTrue(AudioPlayUtil.getInstance().isPlaying());
        assertTrue(player.findViewById(R.id.iv_play_start).isSelected());

        player.findViewById(R.id.iv_play_loop).performClick();
        assertEquals("随机播放", ShadowToast.getTextOfLatestToast());
        // The start button pauses; its selected state follows playing.
        player.findViewById(R.id.iv_play_start).performClick();
        assertFalse(AudioPlayUtil.getInstance().isPlaying());
        assertFalse(player.findViewById(R.id.iv_play_start).isSelected());

        // Closed, then opened without a list: dragging the bar plays nothing.
        screen.destroy();
        Activity empty = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
        SeekBar bar = empty.findViewById(R.id.pb_play_progress);
        // The bar's listener is called directly, as if a drag ended; with no list nothing starts.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertFalse(AudioPlayUtil.getInstance().isPlaying());
    }
}
