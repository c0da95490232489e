/*
 * Builds its three children in init and drives a MediaPlayer that is created on the first play of
 * a target. While playing, a main-looper Handler reposts progressUpdater every
 * PROGRESS_INTERVAL_MS, and showPosition moves the seek bar and the time text together.
 * Completion, a player error, a new target, leaving the window and the observer all end in stop,
 * which releases the MediaPlayer and resets the controls. play and stop report to
 * AudioSenseiListObserver, which stops the previously playing view.
 */
package com.draverio.doctorapp.audio_player_sensei;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * A voice note player: a play/pause button, a seek bar for the progress and the elapsed time. It
 * plays the file given by setAudioTarget. Its children are built in code, so it needs no layout
 * resources. Only one player plays at a time (see AudioSenseiListObserver).
 */
public class AudioSenseiPlayerView extends LinearLayout {

    private static final String TAG = "AudioSenseiPlayerView";
    private static final long PROGRESS_INTERVAL_MS = 200;

    private ImageButton playPauseButton;
    private SeekBar seekBar;
    private TextView timeText;

    private Uri audioTarget;
    /**
     * Null before the first successful play and again after stop; when set, it is a prepared
     * player owned by this view that must be released.
     */
    private MediaPlayer mediaPlayer;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself only while the player is playing, so a pause or the end of the audio ends the
     * loop; pause and stop also remove it.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                showPosition(mediaPlayer.getCurrentPosition());
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public AudioSenseiPlayerView(Context context) {
        super(context);
        init(context);
    }

    public AudioSenseiPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AudioSenseiPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Play, then progress, then time: left to right whatever the screen's direction.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);

        // 40 dp in pixels for the screen's density, e.g. 80 px at a density of 2.0.
        int buttonSize = dp(40);
        playPauseButton = new ImageButton(context);
        playPauseButton.setBackgroundColor(Color.TRANSPARENT);
        playPauseButton.setImageResource(android.R.drawable.ic_media_play);
        playPauseButton.setOnClickListener(v -> togglePlay());
        addView(playPauseButton, new LayoutParams(buttonSize, buttonSize));

        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // fromUser skips the changes that showPosition makes, so the player is not seeked
                // back to where it already is; before the first play there is no player to seek.
                if (fromUser && mediaPlayer != null) {
                    mediaPlayer.seekTo(progress);
                    showPosition(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // Width 0 with weight 1 gives the bar all the space the button and the time text leave.
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        timeText = new TextView(context);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        timeText.setText(formatTime(0));
        LayoutParams timeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        timeParams.setMargins(dp(4), 0, dp(4), 0);
        addView(timeText, timeParams);
    }

    /**
     * The audio to play. A new target stops the one playing; the same target keeps its state.
     */
    public void setAudioTarget(Uri uri) {
        // A null uri never matches, so setting null always stops playback and clears the target.
        if (uri != null && uri.equals(audioTarget)) {
            return;
        }
        stop();
        audioTarget = uri;
    }

    public void setTypeface(Typeface typeface) {
        timeText.setTypeface(typeface);
    }

    private void togglePlay() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    private void play() {
        if (audioTarget == null) {
            return;
        }
        // Created once per target; after a pause the same player resumes from its position instead
        // of being prepared again.
        if (mediaPlayer == null) {
            MediaPlayer player = new MediaPlayer();
            try {
                player.setDataSource(getContext(), audioTarget);
                // prepare runs synchronously on the main thread; on failure the half-set-up player
                // is released and the view stays idle.
                player.prepare();
            } catch (IOException | RuntimeException e) {
                Log.d(TAG, "play: cannot open " + audioTarget + " ::: " + e.getMessage());
                player.release();
                return;
            }
            player.setOnCompletionListener(mp -> stop());
            player.setOnErrorListener((mp, what, extra) -> {
                stop();
                return true;
            });
            mediaPlayer = player;
            // getDuration can return -1 when the length is unknown; clamping to 0 keeps the bar's
            // max valid.
            seekBar.setMax(Math.max(player.getDuration(), 0));
        }
        // Reported before start, so the previous player is stopped before this one makes sound.
        AudioSenseiListObserver.getInstance().onPlayerStarted(this);
        mediaPlayer.start();
        playPauseButton.setImageResource(android.R.drawable.ic_media_pause);
        // Removing first keeps a repeated play from running two update loops at once.
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    private void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        handler.removeCallbacks(progressUpdater);
        playPauseButton.setImageResource(android.R.drawable.ic_media_play);
    }

    /**
     * Stops and releases the player and returns to the start.
     */
    void stop() {
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            try {
                // isPlaying and stop can throw IllegalStateException in an error state; it is
                // logged, and release still runs.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
                Log.d(TAG, "stop: " + e.getMessage());
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playPauseButton.setImageResource(android.R.drawable.ic_media_play);
        seekBar.setProgress(0);
        timeText.setText(formatTime(0));
        // The observer forgets this view only when it is the one held as playing.
        AudioSenseiListObserver.getInstance().onPlayerStopped(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A player that left the screen (e.g. its row was recycled) stops and frees its player.
        stop();
        super.onDetachedFromWindow();
    }

    private void showPosition(int positionMs) {
        seekBar.setProgress(positionMs);
        timeText.setText(formatTime(positionMs));
    }

    private static String formatTime(int millis) {
        // Whole seconds, truncated: 125400 ms gives 125 s, shown as 02:05.
        int totalSeconds = millis / 1000;
        // Minutes are not wrapped into hours, so 3725000 ms shows as 62:05.
        return String.format("%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    private int dp(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }
}
