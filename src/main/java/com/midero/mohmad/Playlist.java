/*
 * Holds a playlist's fields and tracks, plus two helpers that produce one. PlaylistLoader parses
 * the JSON app file into a private Playlist. The Playlist(PlaylistLoader, Context) constructor
 * then takes that data over and marks the loader DONE. save writes a given playlist with a savedAt
 * time. PlaylistExpander builds a new Playlist from its own fields and tracks plus parallel
 * arrays, skipping files already present. Each helper keeps a volatile state, and load and expand
 * check it for CANCELLED before keeping their result.
 */
package com.midero.mohmad;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as an app file in JSON;
 * PlaylistExpander adds tracks to it.
 */
public class Playlist {

    public static class Track {
        public String file;
        public String title;
        public String description;
        public String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String name;
    public String description;
    public String type;
    public String extra;
    public List<Track> tracks = new ArrayList<>();

    Playlist() {
    }

    /**
     * Takes the data the loader read and marks the loader DONE.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // loader.playlist is null until a load finishes uncancelled or the loader was built with a
        // playlist. The track list is shared, not copied, so later edits show in both.
        Playlist loaded = loader.playlist;
        id = loaded.id;
        name = loaded.name;
        description = loaded.description;
        type = loaded.type;
        extra = loaded.extra;
        tracks = loaded.tracks;
        loader.state = PlaylistLoader.State.DONE;
    }

    /**
     * Reads and writes a playlist as the app file of a given name, with the time it was saved.
     */
    public static class PlaylistLoader {

        public enum State {STARTED, RUNNING, CANCELLED, DONE}

        public volatile State state = State.STARTED;
        /**
         * When the loaded playlist was saved.
         */
        public long loadedAt;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist; the loader stays RUNNING until a Playlist takes its data.
         */
        public void load(Context context, String name) throws IOException {
            // Only STARTED becomes RUNNING, so a loader cancelled beforehand stays CANCELLED and
            // reads the file only to discard it.
            if (state == State.STARTED) state = State.RUNNING;
            InputStream in = context.openFileInput(name);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) >= 0) data.write(buffer, 0, count);
            } finally {
                in.close();
            }
            try {
                JSONObject json = new JSONObject(data.toString("UTF-8"));
                Playlist loaded = new Playlist();
                // Missing string fields come back as null rather than "". tracks and savedAt are
                // required, and their absence raises JSONException, rethrown as IOException.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.description = json.optString("description", null);
                loaded.type = json.optString("type", null);
                loaded.extra = json.optString("extra", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                // Cancellation is checked once, after parsing; a cancelled load leaves playlist
                // and loadedAt as they were.
                if (isCancelled()) return;
                playlist = loaded;
                loadedAt = json.getLong("savedAt");
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String name) throws IOException {
            // Set unconditionally, so save proceeds even when the state was CANCELLED.
            state = State.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // org.json drops a key whose value is null, so a null field is absent from the
                // file and load reads it back as null. savedAt is the wall-clock time in
                // milliseconds that load returns as loadedAt.
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("type", playlist.type)
                        .put("extra", playlist.extra).put("tracks", tracks)
                        .put("savedAt", System.currentTimeMillis());
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // Reached only after a successful write; on an exception the state stays RUNNING.
            state = State.DONE;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Makes a new playlist from the copied fields and tracks plus one track for each array entry
     * whose file is not in it yet.
     */
    public static class PlaylistExpander {

        public enum State {STARTED, EXPANDING, CANCELLED, DONE}

        public volatile State state = State.STARTED;
        /**
         * id and name are fixed at construction; description, type, extra and tracks are plain
         * fields set before expand.
         */
        private final String id;
        private final String name;
        public String description;
        public String type;
        public String extra;
        public List<Track> tracks;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * setTracks must run before expand, which reads all four arrays. They are parallel, and
         * entry i of each describes one track.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * The expanded playlist, or null when the arrays differ in length or the expander was
         * cancelled.
         */
        public Playlist expand() {
            if (state == State.STARTED) state = State.EXPANDING;
            // A length mismatch gives null just like a cancel, but leaves the state DONE, even
            // over an earlier CANCELLED, so callers tell the two apart by state.
            if (titles.length != files.length || descriptions.length != files.length || types.length != files.length) {
                state = State.DONE;
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.type = type;
            playlist.extra = extra;
            // The existing tracks are copied into the new list; the Track objects themselves are
            // shared.
            if (tracks != null) playlist.tracks.addAll(tracks);
            Set<String> known = new HashSet<>();
            for (Track track : playlist.tracks) known.add(track.file);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // HashSet.add is false for a file already known. Example: existing files [a] and
                // arrays [a, b, b] give tracks [a, b], with b's title from its first array entry.
                if (known.add(files[i])) playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            // Cancel is checked before each entry and again here; a cancelled expand returns null
            // and stays CANCELLED.
            if (isCancelled()) return null;
            state = State.DONE;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
