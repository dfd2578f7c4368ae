/*
 * Playback callbacks from AudioPlayUtil: start with the duration, completion, progress every 100
 * ms while playing, and error.
 */
package com.valvivo.core.audio.player;

public interface OnAudioPlayListener {

    void onStart(int duration);
    void onComplete();
    void onUpdateProgress(int progress);
    void onError();
}
