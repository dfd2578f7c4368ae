/*
 * Receives the duration in milliseconds once AudioPlayUtil.getAudioLength has prepared the source.
 */
package com.valvivo.core.audio.player;

public interface OnAudioLengthListener {

    void onGetLength(int duration);
}
