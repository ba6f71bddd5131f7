/*
 * Plays one HLS stream with ExoPlayer. The stream address and an optional start offset come from
 * the launching intent, and playback events are reported to a logging endpoint. The player is
 * built and torn down by lifecycle callbacks: onStart/onStop on API levels above 23,
 * onResume/onPause otherwise. releasePlayer saves the position, window and play flag and sets
 * seekToLastPosition, so the next initializePlayer resumes from there; a new intent clears that
 * flag so playback starts at the intent's offset instead. The activity listens to its own player,
 * rebuilds it once after an error that follows a READY state, and logs progress through a Runnable
 * that reschedules itself.
 */
package vn.lanlevia.android.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import vn.lanlevia.android.R;
import vn.lanlevia.android.ui.view.ButtonInfo;
import vn.lanlevia.android.ui.view.ViewHeaderContainer;
import vn.lanlevia.configs.BHost;
import vn.lanlevia.network.LanleviaHttpDataSourceFactory;
import vn.lanlevia.network.CustomRequest;
import vn.lanlevia.utils.Logger;
import vn.lanlevia.utils.MyExceptionParser;

public class ActivityVideoPlayer
        extends BaseActivity
        implements Player.EventListener {

    public static final String TAG = ActivityVideoPlayer.class.getSimpleName();

    private PlayerView playerView;
    /**
     * Non-null only between initializePlayer and releasePlayer; updateProgress and videoLog check
     * it for null before using it.
     */
    private ExoPlayer player;

    private String mUrl = null;

    /**
     * Snapshot written by releasePlayer and replayed by initializePlayer when seekToLastPosition
     * is true.
     */
    private int currentWindow = 0;
    private long playbackPosition = 0;
    private boolean playWhenReady = true;

    /**
     * Set when the player reaches READY and used up by the next error, so one failure after good
     * playback causes a single rebuild instead of the error dialog.
     */
    private boolean retryOnError = false;

    /**
     * Start offset in milliseconds, used as the seek target in window 0 whenever
     * seekToLastPosition is false.
     */
    private long mFirstStartAt = 0;
    /**
     * Duration read when playback reaches READY, carried across recreation in the saved-instance
     * bundle.
     */
    private long mDetectedDuration = 0;
    private long mLastLogTime = 0;
    /**
     * Set to the same String object as mUrl in initializePlayer; onResume compares the two by
     * reference.
     */
    private String mPlayingUrl = null;

    /**
     * True means resume from the released snapshot; it starts true, any intent with extras sets it
     * false, and releasePlayer sets it back to true.
     */
    private boolean seekToLastPosition = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_video_player);

            playerView = findViewById(R.id.video_view);

            // Extras are optional; without them mUrl stays null and the start offset stays 0.
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                mUrl = bundle.getString("url");
                // Read with getInt, so a missing key yields 0.
                mFirstStartAt = bundle.getInt("firstStartAt");
                seekToLastPosition = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            mApp.trackException(e, "asp.create");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Releasing first also stores the old stream's position; the flag is reset below so
            // the new stream starts at its own offset instead of that position.
            releasePlayer();
            mUrl = bundle.getString("url");
            mFirstStartAt = bundle.getInt("firstStartAt");

            seekToLastPosition = false;
        }
    }

    private void initializePlayer() {
        // The spinner stays until onPlayerStateChanged sees READY or ENDED, or until an error that
        // is not retried hides it.
        findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);
        player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this),
                new DefaultTrackSelector(), new DefaultLoadControl());

        playerView.setPlayer(player);

        player.addListener(this);

        // Play flag and seek are set before prepare so loading starts at the chosen point.
        // Example: after a release at 95000 ms in window 0 the next init seeks to (0, 95000);
        // after a new intent with firstStartAt 30000 it seeks to (0, 30000).
        player.setPlayWhenReady(playWhenReady);
        if (seekToLastPosition) {
            player.seekTo(currentWindow, playbackPosition);
        } else {
            player.seekTo(0, mFirstStartAt);
        }

        Logger.e("Start: ", "pos: " + playbackPosition + " window:" + currentWindow + " play:" + playWhenReady);

        Uri uri = Uri.parse(mPlayingUrl = mUrl);
        MediaSource mediaSource = buildMediaSource(uri);
        // resetPosition false keeps the seek made above instead of starting from the default
        // position.
        player.prepare(mediaSource, false, false);

        // Starts the periodic progress logging loop, which releasePlayer cancels.
        updateProgress();
    }

    private void releasePlayer() {
        if (player != null) {
            // The snapshot has to be read before release, because the player cannot be queried
            // afterwards.
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();
            playWhenReady = player.getPlayWhenReady();

            Logger.e("Released: ", "pos: " + playbackPosition + " window:" + currentWindow + " play:" + playWhenReady);

            player.release();
            player = null;
            // Drops any pending progress tick so the loop stops with the player.
            handler.removeCallbacks(updateProgressAction);

            seekToLastPosition = true;
        }
    }

    private MediaSource buildMediaSource(Uri uri) {
        // Uses the platform's default HTTP user agent; the stream URL is passed to the data source
        // factory as well.
        String userAgent = System.getProperty("http.agent");
        LanleviaHttpDataSourceFactory f =
                new LanleviaHttpDataSourceFactory(userAgent, uri.toString());

        // The stream is always treated as HLS, whatever the URL looks like.
        return new HlsMediaSource.Factory(f).createMediaSource(uri);
    }

    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        // Immersive sticky full screen: status and navigation bars are hidden, a swipe shows them
        // only briefly, and the layout stays stable while they appear and disappear.
        playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Above API 23 the player lives from onStart to onStop; at 23 and below, onResume and
        // onPause handle it.
        if (Util.SDK_INT > 23) {
            initializePlayer();
        }

        mApp.trackScreenView(this, mUrl);
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSystemUi();
        // Builds a player on the older API path, when none exists (for example after onNewIntent
        // released it while the activity stayed started), or when mUrl is no longer the same
        // object that was last played.
        if ((Util.SDK_INT <= 23 || player == null)
                || mUrl != mPlayingUrl) {
            initializePlayer();
        }
        // The screen stays on only while resumed; onPause and onStop clear the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        // Logged before any release so videoLog can still read position and state from the player.
        videoLog(mUrl, "onPause", "");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        videoLog(mUrl, "onBackPressed", "");
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Skips zero and negative values, such as an unknown duration, so a restore falls back to
        // 0.
        if (mDetectedDuration > 0) {
            state.putLong("duration", mDetectedDuration);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        mDetectedDuration = state.getLong("duration", 0);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Logger.e("Player state", playbackState + " ready = " + playWhenReady);
        if (playbackState == Player.STATE_READY) {
            findViewById(R.id.progress_circular).setVisibility(View.GONE);
            // Read each time READY is reached, which can happen again after buffering or seeking.
            mDetectedDuration = player.getDuration();

            // Re-arms the single retry for the next error.
            retryOnError = true;
            videoLog(mUrl, "onPlayerStateChanged", "State: READY");
        } else if (playbackState == Player.STATE_ENDED) {
            findViewById(R.id.progress_circular).setVisibility(View.GONE);
            videoLog(mUrl, "onPlayerStateChanged", "State: ENDED");
        } else {
            videoLog(mUrl, "onPlayerStateChanged", "State: " + playbackState);
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Example: the stream plays, so READY sets the flag, then an error arrives. The flag
        // clears and the player is rebuilt, resuming at the saved position. A second error before
        // another READY shows the dialog instead.
        if (retryOnError) {
            retryOnError = false;

            releasePlayer();
            initializePlayer();
        } else {
            findViewById(R.id.progress_circular).setVisibility(View.GONE);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // Thiết lập tiêu đề
            builder.setTitle(getString(R.string.dialog_video_error_title));
            // Nội dung thông điệp
            builder.setMessage(getString(R.string.dialog_video_error_message));
            // Nút đồng ý tắt hộp thoại
            builder.setPositiveButton(getString(R.string.dialog_video_error_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    // Dismissing the dialog also closes the player screen.
                    finish();
                }
            });

            // Tạo hộp thoại từ Builder và hiển thị ra trên màn hình
            builder.create().show();

            mApp.trackException(error, "Play video error");
        }

        // Logged on both paths; after a retry this reads the newly built player.
        videoLog(mUrl, "onPlayerError", "Exception: " + MyExceptionParser.getCombinedStackTrace(error));
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }

    /**
     * Runs the progress Runnable; releasePlayer removes pending posts from it.
     */
    Handler handler = new Handler();

    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    // ---------------------------------------------------------

    private void updateProgress() {
        if (player == null) {
            return;
        }

        // Logs only while READY and when at least 60 ms of wall-clock time have passed since the
        // last progress log.
        if (player.getPlaybackState() == Player.STATE_READY
                && System.currentTimeMillis() - mLastLogTime
                >= 60L) {
            mLastLogTime = System.currentTimeMillis();
            videoLog(mUrl, "onProgressUpdated", "");
        }

        // Posts itself again after 60 seconds; the chain stops once player is null or
        // releasePlayer removes the callback.
        handler.postDelayed(updateProgressAction, 60000L);


    }

    // ---------------------------------------------------------

    protected void videoLog(String streamUrl, String event, String data) {
        // Duration, position and state are sent as 0 when no player exists.
        long duration = 0, position = 0;
        int state = 0;

        if (player != null) {
            duration = player.getDuration();
            position = player.getCurrentPosition();
            state = player.getPlaybackState();
        }

        String url = BHost.getVideoLogUrl();
        HashMap<String, String> params = new HashMap<>();

        params.put("streamUrl", streamUrl);
        params.put("event", event);
        params.put("data", data);
        params.put("duration", "" + duration);
        params.put("position", "" + position);
        params.put("state", "" + state);

        Logger.e(TAG, "submit: " + url);
        for (String key : params.keySet()) {
            String val = params.get(key);
            Logger.e(TAG, key + " -> " + val);
        }

        CustomRequest request = new CustomRequest(
                Request.Method.POST
                , url
                , params
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.e(TAG, "submit ok:" + url);
            }
        }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e(TAG, "submit failed:" + url);
            }
        });
        // 60-second timeout and zero retries, so each event is sent at most once; success and
        // failure are only logged.
        request.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(60L)
                , 0 // no retry
                , DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        mQueue.add(request);
    }

    // ---------------------------------------------------------

    @Override
    public void controlHeader(boolean visible) {

    }

    /**
     * Header and title hooks required by BaseActivity do nothing here, and getViewHeader returns
     * null, since this screen has no header view.
     */
    @Override
    public void hideLeftButton() {

    }

    @Override
    public void showLeftButton(ButtonInfo bi) {

    }

    @Override
    public void hideRightButton() {

    }

    @Override
    public void showRightButton(ButtonInfo bi) {

    }

    @Override
    public ViewHeaderContainer getViewHeader() {
        return null;
    }

    /**
     * Treats any fragment at any depth as visible.
     */
    @Override
    public boolean isCurrentVisibleFragment(BaseFragment frag, int depth) {
        return true;
    }

    /**
     * Returning false lets a caller such as BWebAppBridge.doRetry move on to its next retry
     * handler.
     */
    @Override
    public boolean onRetryLoadPage() {
        return false;
    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    public void onInstallationIdAvailable(String installId, String deviceToken) {

    }

    @Override
    public void onIndicatorChanged(String type, String count) {

    }
}
