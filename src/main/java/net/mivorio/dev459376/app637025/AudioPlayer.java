/*
 * A MediaPlayer with one extra flag, live, that AudioService sets from the track type in load.
 * supportsCommand turns SEEK_TO down for a live source, and both seek paths in AudioService ask it
 * first.
 */
package net.mivorio.dev459376.app637025;

import android.media.MediaPlayer;

/**
 * The MediaPlayer an AudioService plays through. It also knows what its current source allows: a
 * live stream has no fixed length, so it cannot seek.
 */
public class AudioPlayer extends MediaPlayer {

    /**
     * What the service may ask of the player beyond play and pause.
     */
    public enum PlayerCommand {
        SEEK_TO
    }

    /**
     * True while the data source is a live stream. AudioService sets it with each source.
     */
    boolean live;

    public boolean supportsCommand(final PlayerCommand command) {
        return command != PlayerCommand.SEEK_TO || !live;
    }
}
