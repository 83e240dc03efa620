package com.midero.mohmad;

/**
 * Stand-in for the app's playback service, which is not part of this code: it only keeps the
 * playlist that the playlist service last told it to play.
 */
public class AudioService {

    static volatile Playlist playlist;

    public static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
