package com.TorbeRo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio86006_playlist.json";
    private final Context context = RuntimeEnvironment.getApplication();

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
        full.shuffle();
        Playlist bare = new Playlist();
        bare.shuffleMode = null;
        bare.repeatMode = null;
        bare.updateMode = null;
        bare.playerState = null;
        for (Playlist playlist : new Playlist[] { full, bare }) {
            long before = System.currentTimeMillis();
            new Playlist.Serializer(playlist).save(context, FILE);
            Playlist.Serializer loader = new Playlist.Serializer();
            loader.load(context, FILE);
            assertEquals(Playlist.Serializer.State.DONE, loader.state);
            assertTrue(loader.timestamp >= before);
            Playlist loaded = new Playlist(loader, context, (byte) 0);
            for (Field f : Playlist.class.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                assertEquals(f.getName(), f.get(playlist), f.get(loaded));
            }
        }
        Playlist.Serializer missing = new Playlist.Serializer();
        assertThrows(FileNotFoundException.class, () -> missing.load(context, "none.json"));
        context.openFileOutput("bad.json", 0).write("{\"items\": [".getBytes());
        Playlist.Serializer bad = new Playlist.Serializer();
        IOException e = assertThrows(IOException.class, () -> bad.load(context, "bad.json"));
        assertTrue(!(e instanceof FileNotFoundException));
        assertEquals(Playlist.Serializer.State.FAILED, bad.state);
    }
}
