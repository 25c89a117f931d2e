/*
 * Tests how the playlist is built, saved and loaded again. The screen's first start expands its
 * arrays plus the audio files StationStub serves from a temporary folder, saves the result to
 * Audio86006_playlist.json, and later starts read that file while it is under a day old. Deleting
 * a file from the folder after a start tells whether the rows came from the saved file or from a
 * new expansion. The other tests drive Playlist.Serializer, Playlist.Expander and the playlist
 * manager service directly, including their failure and cancel states.
 */
package com.TorbeRo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import stubs.StationStub;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio86006_playlist.json";
    /**
     * Row titles after expansion: three from the screen's arrays, then one per audio file in the
     * station folder, named after the file.
     */
    private static final List<String> EXPANDED =
            List.of("Morning Tone", "Evening Tone", "Example Radio", "evening_tone", "morning_tone");
    private final Application context = RuntimeEnvironment.getApplication();
    private Path folder;
    private StationStub station;
    private AppHost host;

    @Before
    public void startStation() throws IOException {
        folder = Files.createTempDirectory("station");
        for (String name : new String[] { "morning_tone.mp3", "evening_tone.mp3" }) {
            Files.copy(Path.of("src/main/assets", name), folder.resolve(name));
        }
        station = AppHost.startStation(folder.toFile());
    }

    @After
    public void stopStation() {
        AppHost.stopStation(station);
    }

    private Audio86006 launch() {
        host = new AppHost();
        // Each launch builds a new host, so a playlist must come from the saved file or a new
        // expansion, not from memory.
        return host.launch();
    }

    private void launchAndStop() {
        launch();
        // Pausing and stopping the screen saves the playlist file.
        host.activityController().pause().stop();
        host.drain();
    }

    private static List<String> rows(Audio86006 activity) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    private Playlist loadSaved(String name) throws IOException {
        Playlist.Serializer loader = new Playlist.Serializer();
        loader.load(context, name);
        // Fails the test unless loading ended in DONE.
        assertEquals(Playlist.Serializer.State.DONE, loader.state);
        return new Playlist(loader, context);
    }

    @Test
    public void firstStartExpandsFeedAndSavesPlaylist() throws Exception {
        assertEquals(EXPANDED, rows(launch()));
        Playlist saved = loadSaved(FILE);
        // Item 4 is the folder's morning_tone entry; its album is the folder's name.
        assertEquals("http://podcast.example.com/morning_tone.mp3", saved.getItemUri(4));
        assertEquals(folder.getFileName().toString(), saved.getItem(4).album);
    }

    @Test
    public void secondStartWithinADayLoadsSavedFile() throws Exception {
        launchAndStop();
        // With the file gone from the folder, five rows show they came from the saved playlist.
        Files.delete(folder.resolve("morning_tone.mp3"));
        assertEquals(EXPANDED, rows(launch()));
    }

    @Test
    public void savedFileOlderThanADayIsExpandedAgain() throws Exception {
        launchAndStop();
        Path file = new File(context.getFilesDir(), FILE).toPath();
        JSONObject json = new JSONObject(Files.readString(file));
        // Backdates the save by 86 400 001 ms, one millisecond more than a day, so the next start
        // expands again.
        Files.writeString(file, json.put("timestamp", System.currentTimeMillis() - 86400001L).toString());
        Files.delete(folder.resolve("morning_tone.mp3"));
        // The new expansion lacks the deleted morning_tone, leaving only the first four rows.
        assertEquals(EXPANDED.subList(0, 4), rows(launch()));
    }

    @Test
    public void refreshExpandsAgain() throws Exception {
        Audio86006 activity = launch();
        Files.copy(folder.resolve("evening_tone.mp3"), folder.resolve("night_tone.mp3"));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.drain();
        List<String> expected = new ArrayList<>(EXPANDED);
        expected.add("night_tone");
        // Refresh expands again at once and picks up night_tone, added after the first start.
        assertEquals(expected, rows(activity));
    }

    @Test
    public void serializerRoundTripKeepsEveryFieldAndNulls() throws Exception {
        Playlist full = new Playlist();
        full.id = "id";
        full.name = "name";
        full.ownerClassName = "owner";
        full.folder = "folder";
        full.basePath = "http://base";
        full.defaultArtist = "artist";
        full.defaultAlbum = "album";
        full.defaultArt = "art.png";
        full.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        full.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        full.source = Playlist.Builder.Source.RESOURCES;
        full.playerState = AudioService.State.Paused;
        AudioItem item = new AudioItem("a.mp3", "A", "about A", AudioItem.Type.LIVE);
        item.album = "Al";
        item.genre = "Ge";
        item.comment = "Co";
        full.items.add(item);
        full.items.add(new AudioItem("b.mp3", null, null, AudioItem.Type.PODCAST));
        full.setCurrentIndex(1);
        // Shuffled so the shuffle order goes through the round trip as well.
        full.shuffle();
        Playlist bare = new Playlist();
        // Every optional mode set to null, to check that nulls come back as nulls.
        bare.shuffleMode = null;
        bare.repeatMode = null;
        bare.updateMode = null;
        bare.playerState = null;
        for (Playlist playlist : new Playlist[] { full, bare }) {
            new Playlist.Serializer(playlist).save(context, FILE);
            Playlist loaded = loadSaved(FILE);
            // Compares every instance field by reflection, so a field added to Playlist is checked
            // without touching the test; the field name labels a failure.
            for (Field f : Playlist.class.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                assertEquals(f.getName(), f.get(playlist), f.get(loaded));
            }
        }
        // A missing file surfaces as FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> loadSaved("none.json"));
        // Truncated JSON: a read error that is not a missing file, and the loader's state becomes
        // FAILED.
        Files.writeString(new File(context.getFilesDir(), "bad.json").toPath(), "{\"items\": [");
        Playlist.Serializer bad = new Playlist.Serializer();
        IOException e = assertThrows(IOException.class, () -> bad.load(context, "bad.json"));
        assertFalse(e instanceof FileNotFoundException);
        assertEquals(Playlist.Serializer.State.FAILED, bad.state);
    }

    @Test
    public void expanderLeavesOutUnreadableFeeds() throws Exception {
        // The channel is never closed, so this feed cannot be parsed.
        Files.writeString(folder.resolve("bad.xml"),
                "<rss><channel><item><enclosure url=\"http://x.example.com/x.mp3\"/></item></rss>");
        // One item with an enclosure and one without, which is left out.
        Files.writeString(folder.resolve("bare.xml"), "<rss version=\"2.0\"><channel><item><title>T</title>"
                + "<description>D</description><enclosure url=\"http://cdn.example.com/t.mp3\"/></item>"
                + "<item><title>No enclosure</title></item></channel></rss>");
        Playlist.Expander expander = new Playlist.Expander("id", "name");
        expander.basePath = "http://files.example.com/dir";
        expander.defaultAlbum = "Default";
        String feeds = "http://podcast.example.com/";
        // A relative audio file, a feed the station lacks, the broken feed, the good feed, and a
        // live stream, in that order.
        Playlist playlist = expander.expand(
                new String[] { "a.mp3", feeds + "missing.xml", feeds + "bad.xml", feeds + "bare.xml", "http://r.example.com/s" },
                new String[] { "A", "M", "B", "F", "R" }, new String[] { "a", "m", "b", "f", "r" },
                new String[] { "audio", "podcast", "podcast", "podcast", "live" }).build();
        // Unreadable feeds do not fail the expansion as a whole.
        assertEquals(Playlist.Expander.State.DONE, expander.state);
        List<String> items = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            items.add(String.join(" ", item.uri, item.title, item.description, item.album, item.type.name()));
        }
        // a.mp3 is joined to basePath; the feed item takes defaultAlbum and type AUDIO; direct
        // entries keep a null album.
        assertEquals(List.of("http://files.example.com/dir/a.mp3 A a null AUDIO",
                "http://cdn.example.com/t.mp3 T D Default AUDIO", "http://r.example.com/s R r null LIVE"), items);
    }

    @Test
    public void cancelledLoadReportsCancelledLoading() throws Exception {
        Playlist playlist = new Playlist();
        playlist.items.add(new AudioItem("a.mp3", "A", "a", AudioItem.Type.AUDIO));
        new Playlist.Serializer(playlist).save(context, FILE);
        Playlist.Serializer loader = new Playlist.Serializer();
        // Sets the loader's state to CANCELLED when the file is closed, as a cancel arriving
        // during the read would.
        ContextWrapper cancelsOnRead = new ContextWrapper(context) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                return new FileInputStream(new File(getFilesDir(), name)) {
                    @Override
                    public void close() throws IOException {
                        loader.state = Playlist.Serializer.State.CANCELLED;
                        super.close();
                    }
                };
            }
        };
        loader.load(cancelsOnRead, FILE);
        assertTrue(loader.isCancelled());

        // setupService creates the IntentService; its starts queue on the worker looper and run in
        // order when that looper idles.
        Audio86006_PlaylistManager manager = Robolectric.setupService(Audio86006_PlaylistManager.class);
        // CANCEL first, then LOAD; after both have run, the stored status is CANCELLED_LOADING.
        manager.onStartCommand(new Intent("com.TorbeRo.Audio86006.PlaylistManager.action.CANCEL"), 0, 1);
        manager.onStartCommand(Audio86006_PlaylistManager.createLoadIntent(context, FILE), 0, 2);
        shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio86006_PlaylistManager.readStatus(manager));
    }

    @Test
    public void saveWithoutPlaylistReportsErrorSaving() {
        // Only queued in the application; nothing runs until a host drains.
        context.startService(new Intent("com.TorbeRo.Audio86006.PlaylistManager.action.SAVE", null, context,
                Audio86006_PlaylistManager.class).putExtra("com.TorbeRo.PlaylistManager.extra.FILENAME", FILE));
        // The AppHost constructor sets the current playlist to null before drain delivers the
        // SAVE, so there is nothing to save.
        new AppHost().drain();
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio86006_PlaylistManager.readStatus(context));
        assertFalse(new File(context.getFilesDir(), FILE).exists());
    }
}
