/*
 * Keeps an ordered track list, a current index and the shuffle and repeat modes, and moves through
 * them in play order. With SHUFFLE and a shuffleOrder that matches the list size, previous and
 * next walk the shuffled order; otherwise they walk the list order. New playlists come from
 * Builder, filled either directly through addTracks or by Expander, which replaces podcast feeds
 * with their episodes. Serializer writes a playlist to a private JSON file and reads it back, and
 * a finished load becomes a Playlist through the Serializer constructor.
 */
package com.TorbeRo;

import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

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
    /**
     * Maps play position to item index. It is ignored unless it has exactly size() entries.
     */
    public ArrayList<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track: an empty playlist, or the end reached by a completed next.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** Builds the playlist from a finished load. */
    Playlist(Serializer serializer, Context context) {
        // serializer.playlist is set only by a load that reached DONE or by the
        // Serializer(Playlist) constructor. The items and shuffleOrder lists are taken over as
        // they are, not copied.
        Playlist loaded = serializer.playlist;
        id = loaded.id;
        name = loaded.name;
        ownerClassName = loaded.ownerClassName;
        folder = loaded.folder;
        basePath = loaded.basePath;
        defaultArtist = loaded.defaultArtist;
        defaultAlbum = loaded.defaultAlbum;
        defaultArt = loaded.defaultArt;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        updateMode = loaded.updateMode;
        source = loaded.source;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        playerState = loaded.playerState;
        currentIndex = loaded.currentIndex;
    }

    /** True when any entry of the track arrays is a podcast feed, which must be expanded. */
    static boolean isExpandable(Context context) {
        // Only the type names are read; the files and feeds themselves aren't touched here.
        for (String type : context.getResources().getStringArray(R.array.Audio86006_track_types)) {
            if (AudioItem.Type.fromName(type) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /** True when both playlists have the same non-null id. */
    public final boolean matches(Playlist other) {
        // A playlist without an id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    public final int size() {
        // A null items list counts as empty, so index checks report invalid rather than failing.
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
        // The index isn't checked; an out-of-range value makes getCurrentItem return null.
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
        // For example, with 3 items the order might be [2, 0, 1], so position 0 plays index 2. The
        // current index is kept, so play continues from wherever it sits in the new order.
        Collections.shuffle(shuffleOrder);
    }

    /** Moves back one track in play order, wrapping to the last. */
    public final boolean previous() {
        int count = size();
        if (count == 0) {
            return false;
        }
        // With no current track (-1), the position is -1, so this gives -2, which wraps to the
        // last position, just as position 0 wraps to count - 1.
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
        // ONE_TRACK holds the index only for a completed track; a manual next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // From index -1 this gives position 0, the first track in play order. With 3 unshuffled
        // tracks at index 2, a completed track under OFF ends play (index -1, false), and a manual
        // next wraps to 0. With shuffleOrder [2, 0, 1] at index 0, position 1 moves to position 2,
        // which is index 1.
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
        // A shuffleOrder whose size differs from the list, say 4 entries for 5 items, is ignored,
        // and play falls back to list order.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
    }

    // position of the current index in play order
    private int getPosition() {
        // indexOf gives -1 when the current index isn't in the order, which next and previous
        // treat like no current track.
        return isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    /**
     * position must lie within 0 to size() - 1; next and previous wrap it before calling.
     */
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
            // The four arrays are parallel. Each must be at least as long as files, or indexing
            // past its end throws.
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
            // The list is copied, so tracks added to the builder afterwards don't reach the built
            // playlist.
            playlist.items = new ArrayList<>(items);
            // Under SHUFFLE the index stays 0 while a fresh order is made, so the first listed
            // track plays first, wherever it sits in that order.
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

        /**
         * load moves this from PENDING to RUNNING and then to DONE or FAILED. It is volatile so
         * that another thread can set CANCELLED while a load runs.
         */
        volatile State state = State.PENDING;
        /** When the file was saved, in ms since the epoch. */
        long timestamp;
        // the playlist to save, or the one a finished load read
        private Playlist playlist;

        Serializer() {
        }

        Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        final boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Writes the playlist and the time of saving; a null field is left out. */
        final void save(Context context, String filename) throws IOException {
            // The same time is kept in the field and stored in the file.
            timestamp = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            try {
                json.put("timestamp", timestamp);
                json.putOpt("id", playlist.id);
                json.putOpt("name", playlist.name);
                json.putOpt("ownerClassName", playlist.ownerClassName);
                json.putOpt("folder", playlist.folder);
                json.putOpt("basePath", playlist.basePath);
                json.putOpt("defaultArtist", playlist.defaultArtist);
                json.putOpt("defaultAlbum", playlist.defaultAlbum);
                json.putOpt("defaultArt", playlist.defaultArt);
                json.putOpt("shuffleMode", nameOf(playlist.shuffleMode));
                json.putOpt("repeatMode", nameOf(playlist.repeatMode));
                json.putOpt("updateMode", nameOf(playlist.updateMode));
                json.putOpt("source", nameOf(playlist.source));
                json.putOpt("playerState", nameOf(playlist.playerState));
                // currentIndex is always written, -1 included.
                json.put("currentIndex", playlist.currentIndex);
                // shuffleOrder is written only when present, so loading a file without it leaves
                // shuffleOrder null.
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.putOpt("uri", item.uri);
                    itemJson.putOpt("title", item.title);
                    itemJson.putOpt("description", item.description);
                    itemJson.putOpt("album", item.album);
                    itemJson.putOpt("genre", item.genre);
                    itemJson.putOpt("comment", item.comment);
                    itemJson.putOpt("type", nameOf(item.type));
                    items.put(itemJson);
                }
                json.put("items", items);
            } catch (JSONException e) {
                throw new IOException("playlist can't be written as JSON", e);
            }
            // The JSON is built in full before the file is opened, so a JSONException leaves any
            // earlier file untouched. MODE_PRIVATE replaces the earlier file with this one, as
            // UTF-8.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }

        /**
         * Reads a saved playlist. Throws FileNotFoundException when there is no file and
         * IOException when it can't be read; a cancel stops it between items.
         */
        final void load(Context context, String filename) throws IOException {
            // playlist and timestamp change only when the load reaches DONE; FAILED and CANCELLED
            // leave them as they were.
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject(readText(context, filename));
                Playlist loaded = new Playlist();
                loaded.id = stringOf(json, "id");
                loaded.name = stringOf(json, "name");
                loaded.ownerClassName = stringOf(json, "ownerClassName");
                loaded.folder = stringOf(json, "folder");
                loaded.basePath = stringOf(json, "basePath");
                loaded.defaultArtist = stringOf(json, "defaultArtist");
                loaded.defaultAlbum = stringOf(json, "defaultAlbum");
                loaded.defaultArt = stringOf(json, "defaultArt");
                loaded.shuffleMode = enumOf(json, "shuffleMode", ShuffleMode.class);
                loaded.repeatMode = enumOf(json, "repeatMode", RepeatMode.class);
                loaded.updateMode = enumOf(json, "updateMode", UpdateMode.class);
                loaded.source = enumOf(json, "source", Builder.Source.class);
                loaded.playerState = enumOf(json, "playerState", AudioService.State.class);
                // currentIndex, items and timestamp are required: when one is missing, getInt,
                // getJSONArray or getLong throws, and the load fails. Missing string and enum
                // fields become null instead.
                loaded.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    loaded.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        loaded.shuffleOrder.add(order.getInt(i));
                    }
                }
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    // A cancel returns without throwing and leaves state at CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject itemJson = items.getJSONObject(i);
                    AudioItem item = new AudioItem(stringOf(itemJson, "uri"), stringOf(itemJson, "title"),
                            stringOf(itemJson, "description"), enumOf(itemJson, "type", AudioItem.Type.class));
                    item.album = stringOf(itemJson, "album");
                    item.genre = stringOf(itemJson, "genre");
                    item.comment = stringOf(itemJson, "comment");
                    loaded.items.add(item);
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("playlist file can't be read: " + filename, e);
            } catch (IOException e) {
                // A FileNotFoundException from openFileInput passes through here unchanged, with
                // state FAILED, so callers can tell a missing file by its type.
                state = State.FAILED;
                throw e;
            }
        }

        private static String readText(Context context, String filename) throws IOException {
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // The whole file is gathered in memory and decoded as UTF-8, matching save.
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static String nameOf(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        private static String stringOf(JSONObject json, String key) throws JSONException {
            return json.has(key) ? json.getString(key) : null;
        }

        /**
         * An unknown name, say a repeatMode of "LOOP", fails the load with a JSONException that
         * names the enum and the value.
         */
        private static <E extends Enum<E>> E enumOf(JSONObject json, String key, Class<E> type) throws JSONException {
            try {
                return json.has(key) ? Enum.valueOf(type, json.getString(key)) : null;
            } catch (IllegalArgumentException e) {
                throw new JSONException("no " + type.getSimpleName() + " named " + json.getString(key));
            }
        }
    }

    /** Expands podcast feeds into their episodes. */
    static class Expander {

        enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * It is volatile so cancel can be called from another thread while expand, which makes
         * network reads, is running.
         */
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

        /**
         * Replaces each podcast entry with the episodes of its RSS feed; a feed that can't be
         * fetched or read is left out. Other entries stay, a relative file resolved against
         * basePath. A cancel stops it between entries.
         */
        final Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // basePath and the default fields are copied into the builder here, so they must be
            // set before expand is called.
            state = State.RUNNING;
            Builder builder = new Builder(null);
            builder.id = id;
            builder.name = name;
            builder.basePath = basePath;
            builder.defaultArtist = defaultArtist;
            builder.defaultAlbum = defaultAlbum;
            builder.defaultArt = defaultArt;
            for (int i = 0; i < files.length; i++) {
                // A cancel returns the entries gathered so far and leaves state at CANCELLED. A
                // feed being read isn't interrupted, so the stop comes after it.
                if (isCancelled()) {
                    return builder;
                }
                AudioItem.Type type = AudioItem.Type.fromName(types[i]);
                if (type == AudioItem.Type.PODCAST) {
                    try {
                        builder.items.addAll(readFeed(files[i]));
                    } catch (IOException | XmlPullParserException e) {
                        // A failed feed drops only its own episodes; the error goes to the stack
                        // trace and expansion goes on.
                        e.printStackTrace();
                    }
                } else {
                    // Other entries keep their given title and description; podcast episodes take
                    // theirs from the feed.
                    builder.items.add(new AudioItem(resolve(files[i]), titles[i], descriptions[i], type));
                }
            }
            state = State.DONE;
            return builder;
        }

        private String resolve(String file) {
            // Absolute paths and anything with a URI scheme pass through as they are. For example,
            // basePath "audio" and file "a.mp3" give "audio/a.mp3", and basePath "audio/" gives
            // the same without a doubled slash.
            if (basePath == null || basePath.length() == 0 || file.startsWith("/")
                    || Uri.parse(file).getScheme() != null) {
                return file;
            }
            return basePath.endsWith("/") ? basePath + file : basePath + "/" + file;
        }

        // one audio item per <item> with an <enclosure url>, album = the channel's title
        private List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            String channelTitle = null;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the document itself.
                parser.setInput(in, null);
                AudioItem episode = null;
                // episode is non-null only between an item's start and end tags, which is how
                // channel fields are told apart from episode fields.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // only the plain RSS elements, not those of extensions such as iTunes
                    if (!XmlPullParser.NO_NAMESPACE.equals(parser.getNamespace())) {
                        continue;
                    }
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            episode = new AudioItem(null, null, null, AudioItem.Type.AUDIO);
                        } else if (episode == null) {
                            // Depth 3 is rss, then channel, then title: the channel's own title,
                            // not an image's or an item's.
                            if ("title".equals(tag) && parser.getDepth() == 3) {
                                channelTitle = parser.nextText();
                            }
                        } else if ("title".equals(tag)) {
                            episode.title = parser.nextText();
                        } else if ("description".equals(tag)) {
                            episode.description = parser.nextText();
                        } else if ("enclosure".equals(tag)) {
                            // The enclosure's url attribute is the episode's audio; an item
                            // without one is dropped at its end tag.
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        if (episode != null && episode.uri != null) {
                            episodes.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            for (AudioItem episode : episodes) {
                // The album is filled in after parsing because the channel title may come after
                // some items. Without a title, defaultAlbum is used.
                episode.album = channelTitle != null ? channelTitle : defaultAlbum;
            }
            return episodes;
        }
    }
}
