/*
 * Wraps one MediaPlayer that init creates from a context and URI. Every playback call delegates to
 * it, so init must produce a player before any of them is used. isEmpty and isNativeAudio both
 * report whether a player exists.
 */
package com.dorbero.transcriber.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

public class MediaPlayerExtra {

    private MediaPlayer mMP;

    public MediaPlayerExtra() {

        mMP = null;
    }

    public void init(final Context context, final Uri uri, final boolean useNative) {

        // MediaPlayer.create returns null if creation fails, which leaves isEmpty true.
        mMP = MediaPlayer.create(context, uri);
    }

    public boolean isEmpty() {
        return mMP == null;
    }

    public void seekTo(int position) {
        mMP.seekTo(position);
    }

    public long getCurrentPosition() {
        return mMP.getCurrentPosition();
    }

    public void start() {
        mMP.start();
    }

    public void stop() {
        mMP.stop();
    }

    public void pause() {
        mMP.pause();
    }

    public boolean isPlaying() {
        return mMP.isPlaying();
    }

    public float getDuration() {
        return mMP.getDuration();
    }

    public void release() {
        mMP.release();
    }

    public boolean isNativeAudio() {
        return mMP != null;
    }

    public float getRate() {
        return 1.0f;
    }

    public void setRate(float rate) {
    }
}
