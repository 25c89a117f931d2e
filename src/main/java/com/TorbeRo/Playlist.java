package com.TorbeRo;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * An ordered list of tracks with a current index, shuffle and repeat modes. Built from the
 * activity's resource arrays, expanded from podcast feeds, or loaded from its saved JSON file.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String ownerClassName;
    public String folder;
    public String basePath;
    public String defaultArtist;
    public String defaultAlbum;
    public String defaultArt;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public Builder.Source source;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    Playlist() {
    }

    /** Builds the playlist from a finished load. */
    Playlist(Serializer serializer, Context context, byte unused) {
    }

    /** True when any entry of the track arrays is a podcast feed, which must be expanded. */
    static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio86006_track_types)) {
            if (AudioItem.Type.fromName(type) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /** True when both playlists have the same non-null id. */
    public final boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public final int size() {
        return items != null ? items.size() : 0;
    }

    public final boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public final AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public final String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public final int getCurrentIndex() {
        return currentIndex;
    }

    public final void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public final boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public final AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Makes a fresh random play order; with SHUFFLE on, next and previous walk it. */
    public final void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /** Moves back one track in play order, wrapping to the last. */
    public final boolean previous() {
        int count = size();
        if (count == 0) {
            return false;
        }
        int position = getPosition() - 1;
        currentIndex = getIndexAt(position < 0 ? count - 1 : position);
        return true;
    }

    /**
     * Moves on one track in play order. A completed track repeats under ONE_TRACK; past the last
     * track playback wraps, except a completed track with repeat OFF, which ends (index -1, false).
     */
    public final boolean next(AdvanceReason reason) {
        int count = size();
        if (count == 0) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = getPosition() + 1;
        if (position >= count) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return false;
            }
            position = 0;
        }
        currentIndex = getIndexAt(position);
        return true;
    }

    private boolean isShuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
    }

    // position of the current index in play order
    private int getPosition() {
        return isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int getIndexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /** Collects the fields and tracks of a new playlist. */
    public static class Builder {

        public enum Source { RESOURCES }

        public String id;
        public String name;
        public String ownerClassName;
        public String folder;
        public String basePath;
        public String defaultArtist;
        public String defaultAlbum;
        public String defaultArt;
        public Source source;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        final ArrayList<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        /** Adds one track per entry of the four parallel arrays. */
        public final Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
            }
            return this;
        }

        public final Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.ownerClassName = ownerClassName;
            playlist.folder = folder;
            playlist.basePath = basePath;
            playlist.defaultArtist = defaultArtist;
            playlist.defaultAlbum = defaultAlbum;
            playlist.defaultArt = defaultArt;
            playlist.source = source;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /** Saves a playlist to, and loads one from, a JSON file in the app's private files. */
    static class Serializer {

        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        long timestamp;

        Serializer() {
        }

        Serializer(Playlist playlist) {
        }

        final boolean isCancelled() {
            return state == State.CANCELLED;
        }

        final void save(Context context, String filename) throws IOException {
        }

        final void load(Context context, String filename) throws IOException {
            throw new FileNotFoundException(filename);
        }
    }

    /** Expands podcast feeds into their episodes. */
    static class Expander {

        enum State { PENDING, RUNNING, DONE, CANCELLED }

        volatile State state = State.PENDING;
        String basePath;
        String defaultArtist;
        String defaultAlbum;
        String defaultArt;
        private final String id;
        private final String name;

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        final void cancel() {
            state = State.CANCELLED;
        }

        final boolean isCancelled() {
            return state == State.CANCELLED;
        }

        final Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            Builder builder = new Builder(null);
            builder.id = id;
            builder.name = name;
            return builder.addTracks(files, titles, descriptions, types);
        }
    }
}
