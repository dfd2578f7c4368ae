package com.pili.pldroid.player;

import android.view.View;

/**
 * Stand-in for the Pili PLDroidPlayer SDK's IMediaController: the playback controls a
 * PLVideoTextureView drives. The view hands itself over as the player and shows or hides the
 * controls when it is tapped.
 */
public interface IMediaController {

    /**
     * What the controls may do with the player they are attached to. Times are milliseconds.
     */
    interface MediaPlayerControl {
        /**
         * The SDK's control also reports buffer percentage and whether pausing and seeking are
         * allowed; this stub leaves those out.
         */
        void start();

        void pause();

        long getDuration();

        long getCurrentPosition();

        void seekTo(long position);

        boolean isPlaying();
    }

    void setMediaPlayer(MediaPlayerControl player);

    /**
     * The view the controls are shown over.
     */
    void setAnchorView(View view);

    void show();

    void hide();

    boolean isShowing();
}
