// Stand-in for ExoPlayer 2's SimpleExoPlayer (a media renderer, not rebuilt here): no frames are
// drawn, but the HLS playlist is really fetched through the source's DataSource.Factory, its
// duration is the sum of its #EXTINF entries, and the usual state events are reported.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;
    private static final String EXTINF = "#EXTINF:";

    // Everything below but mReleased is touched only on the thread that made the player.
    private final Handler mHandler;
    private final List<EventListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile boolean mReleased = false;
    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady = false;
    private long mDurationMs = TIME_UNSET;
    private int mWindowIndex = 0;
    private long mBasePositionMs = 0;   // position when the clock last started or stopped
    private long mClockStartMs = -1;    // elapsedRealtime when it started, -1 while stopped
    private int mLoadGeneration = 0;    // a newer prepare() makes older load results stale

    SimpleExoPlayer() {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void addListener(EventListener listener) {
        if (listener != null && !mReleased && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        // Unlike the library, no listener hears of this change; the library calls
        // onPlayerStateChanged with the new flag.
        updateClock(mState, playWhenReady);
    }

    @Override
    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    @Override
    public void seekTo(int windowIndex, long positionMs) {
        // Any window index is taken here without the library's range check, and no listener is
        // told of the seek, while the library calls onPositionDiscontinuity and onSeekProcessed.
        mWindowIndex = windowIndex;
        mBasePositionMs = Math.max(0, positionMs);
        mClockStartMs = isClockRunning(mState, mPlayWhenReady) ? SystemClock.elapsedRealtime() : -1;
    }

    @Override
    public long getCurrentPosition() {
        return positionAt(SystemClock.elapsedRealtime());
    }

    @Override
    public int getCurrentWindowIndex() {
        return mWindowIndex;
    }

    @Override
    public long getDuration() {
        return mDurationMs;
    }

    @Override
    public int getPlaybackState() {
        return mState;
    }

    @Override
    public void release() {
        if (mReleased) {
            return;
        }
        mReleased = true;
        updateClock(STATE_IDLE, mPlayWhenReady);
        mListeners.clear();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void prepare(final MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        if (mReleased) {
            return;
        }
        final int generation = ++mLoadGeneration;
        updateClock(STATE_BUFFERING, mPlayWhenReady);
        if (resetPosition) {
            mWindowIndex = 0;
            mBasePositionMs = 0;
        }
        mDurationMs = TIME_UNSET;
        for (EventListener listener : mListeners) {
            if (isStale(generation)) {
                return;
            }
            listener.onPlayerStateChanged(mPlayWhenReady, STATE_BUFFERING);
        }

        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                load(mediaSource, generation);
            }
        }, "SimpleExoPlayer-loader");
        loader.setDaemon(true);
        loader.start();
    }

    // On the loader thread.
    private void load(MediaSource mediaSource, final int generation) {
        try {
            final long durationMs = readDurationMs(mediaSource);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onLoaded(generation, durationMs);
                }
            });
        } catch (final IOException | RuntimeException e) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onLoadFailed(generation, e);
                }
            });
        }
    }

    private void onLoaded(int generation, long durationMs) {
        if (isStale(generation)) {
            return;
        }
        mDurationMs = durationMs;
        updateClock(STATE_READY, mPlayWhenReady);
        for (EventListener listener : mListeners) {
            if (isStale(generation)) {
                return;
            }
            listener.onLoadingChanged(false);
        }
        for (EventListener listener : mListeners) {
            if (isStale(generation)) {
                return;
            }
            listener.onPlayerStateChanged(mPlayWhenReady, STATE_READY);
        }
    }

    private void onLoadFailed(int generation, Exception cause) {
        if (isStale(generation)) {
            return;
        }
        updateClock(STATE_IDLE, mPlayWhenReady);
        ExoPlaybackException error = new ExoPlaybackException(cause);
        for (EventListener listener : mListeners) {
            if (isStale(generation)) {
                return;
            }
            listener.onPlayerError(error);
        }
    }

    private boolean isStale(int generation) {
        return mReleased || generation != mLoadGeneration;
    }

    private long readDurationMs(MediaSource mediaSource) throws IOException {
        if (!(mediaSource instanceof HlsMediaSource)) {
            throw new IOException("Unsupported media source: " + mediaSource);
        }
        HlsMediaSource source = (HlsMediaSource) mediaSource;
        DataSource dataSource = source.getDataSourceFactory().createDataSource();
        ByteArrayOutputStream playlist = new ByteArrayOutputStream();
        try {
            dataSource.open(new DataSpec(source.getUri()));
            byte[] buffer = new byte[8192];
            int count;
            while ((count = dataSource.read(buffer, 0, buffer.length)) != -1) {
                if (mReleased) {
                    throw new IOException("Player released while loading");
                }
                playlist.write(buffer, 0, count);
            }
        } finally {
            try {
                dataSource.close();
            } catch (IOException ignored) {
                // The outcome of opening and reading is what counts.
            }
        }
        return parseDurationMs(new String(playlist.toByteArray(), StandardCharsets.UTF_8));
    }

    private static long parseDurationMs(String text) throws IOException {
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        if (!text.startsWith("#EXTM3U")) {
            throw new IOException("Not an HLS playlist: it does not start with #EXTM3U");
        }
        double seconds = 0;
        // Only #EXTINF segment lengths are summed, so a master playlist, which lists variants
        // rather than segments, gives a duration of 0 here, whereas the library goes on to load a
        // variant.
        for (String line : text.split("\r\n|\r|\n")) {
            line = line.trim();
            if (!line.startsWith(EXTINF)) {
                continue;
            }
            int comma = line.indexOf(',');
            String value = comma >= 0 ? line.substring(EXTINF.length(), comma) : line.substring(EXTINF.length());
            double segment;
            try {
                segment = Double.parseDouble(value.trim());
            } catch (NumberFormatException e) {
                throw new IOException("Bad playlist line: " + line, e);
            }
            if (Double.isNaN(segment) || Double.isInfinite(segment) || segment < 0) {
                throw new IOException("Bad playlist line: " + line);
            }
            seconds += segment;
        }
        return Math.round(seconds * 1000);
    }

    private static boolean isClockRunning(int state, boolean playWhenReady) {
        return state == STATE_READY && playWhenReady;
    }

    // Freezes the position reached so far, then restarts the clock if playback now runs.
    private void updateClock(int state, boolean playWhenReady) {
        long now = SystemClock.elapsedRealtime();
        mBasePositionMs = positionAt(now);
        mState = state;
        mPlayWhenReady = playWhenReady;
        mClockStartMs = isClockRunning(state, playWhenReady) ? now : -1;
    }

    private long positionAt(long now) {
        long position = mBasePositionMs;
        if (mClockStartMs >= 0) {
            position += now - mClockStartMs;
        }
        if (mDurationMs != TIME_UNSET && position > mDurationMs) {
            // The position stops at the duration, but the state stays STATE_READY; unlike the
            // library, this stub never moves to STATE_ENDED.
            position = mDurationMs;
        }
        return position;
    }
}
