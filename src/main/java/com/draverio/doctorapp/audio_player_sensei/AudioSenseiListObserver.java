package com.draverio.doctorapp.audio_player_sensei;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.lang.ref.WeakReference;

/**
 * Keeps one voice player playing at a time, and stops it when its screen pauses or is destroyed.
 * Screens register their lifecycle; players report here when they start and stop. Main thread
 * only.
 */
public class AudioSenseiListObserver implements LifecycleEventObserver {

    private static AudioSenseiListObserver instance;

    private WeakReference<AudioSenseiPlayerView> playingPlayer = new WeakReference<>(null);

    private AudioSenseiListObserver() {
    }

    public static synchronized AudioSenseiListObserver getInstance() {
        if (instance == null) {
            instance = new AudioSenseiListObserver();
        }
        return instance;
    }

    /**
     * Watches the screen's lifecycle; the player of that screen is stopped on pause and destroy.
     * Registering the same lifecycle again has no further effect.
     */
    public void registerLifecycle(Lifecycle lifecycle) {
        lifecycle.addObserver(this);
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_DESTROY) {
            AudioSenseiPlayerView player = playingPlayer.get();
            if (player != null) {
                LifecycleOwner owner = findLifecycleOwner(player.getContext());
                // A player whose screen cannot be told is stopped as well.
                if (owner == null || owner == source) {
                    player.stop();
                }
            }
            if (event == Lifecycle.Event.ON_DESTROY) {
                source.getLifecycle().removeObserver(this);
            }
        }
    }

    /**
     * Called by a player that starts playing: the one playing before it is stopped.
     */
    void onPlayerStarted(AudioSenseiPlayerView player) {
        AudioSenseiPlayerView previous = playingPlayer.get();
        if (previous != null && previous != player) {
            previous.stop();
        }
        playingPlayer = new WeakReference<>(player);
    }

    /**
     * Called by a player that stopped.
     */
    void onPlayerStopped(AudioSenseiPlayerView player) {
        if (playingPlayer.get() == player) {
            playingPlayer = new WeakReference<>(null);
        }
    }

    private static LifecycleOwner findLifecycleOwner(Context context) {
        while (context != null) {
            if (context instanceof LifecycleOwner) {
                return (LifecycleOwner) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
