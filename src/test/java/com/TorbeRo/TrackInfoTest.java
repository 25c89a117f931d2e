/*
 * Exercises the Track info entry of a row's context menu and the dialog it fills, whose six fields
 * shown() joins with bars. An asset's fields come from its ID3 tags, and the live stream and web
 * tracks from HTTP requests that reach a StationStub through the JVM's HTTP proxy properties. Each
 * test starts that station on one renamed track and the teardown clears the proxy and stops it. A
 * local page server covers the station's comma line and a page without one. Further tests cover an
 * unreadable asset, cancelling the progress dialog, recreation keeping the dialog, and tag parsing
 * on hand-built ID3 v2.3 and v2.4 bytes.
 */
package com.TorbeRo;

import static java.nio.charset.StandardCharsets.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.StationStub;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String NL = System.lineSeparator();
    /**
     * Row 0's expected fields in shown() order: title, artist, album, year, a hidden station
     * field, description.
     */
    private static final String MORNING = "Morning Tone|Tone Maker|Tones|2024|-|A short high tone";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StationStub station;
    private AppHost host;
    private Audio86006 activity;

    @Before
    public void launch() throws Exception {
        File folder = tmp.newFolder();
        // The file's new name is what the station reports as the playing song, seen as Dawn Chorus
        // in the expected texts.
        Files.copy(Path.of("src/main/assets/morning_tone.mp3"), folder.toPath().resolve("Dawn Chorus.mp3"));
        station = new StationStub(0, folder, 7).bitrate(96);
        station.start();
        // Every example host resolves through this proxy, so the station answers requests meant
        // for any of them.
        proxy(station.port());
        host = new AppHost();
        activity = host.launch();
    }

    @After
    public void stop() {
        // Cleared so later tests in the same JVM don't route through a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        station.stop();
    }

    private static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Adds a track to the screen's playlist; returns its row. */
    private int add(String uri) {
        // Appends straight to the current playlist and refreshes the adapter, so the new row
        // exists before a context item names it; the returned index is the new last position.
        Playlist playlist = Audio86006_PlaylistManager.getCurrentPlaylist();
        playlist.items.add(new AudioItem(uri, "Added", "Added track", AudioItem.Type.AUDIO));
        ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().notifyDataSetChanged();
        host.drain();
        return playlist.size() - 1;
    }

    /** Chooses Track info in a row's context menu. */
    private void trackInfo(int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        // Group 6 selects Track info for the row given as the item id.
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /** Track info on a row, then dialog 2's texts. */
    private String show(int row) {
        trackInfo(row);
        host.drain();
        return shown();
    }

    /** Dialog 2's title, artist, album, year, station and description texts; "-" when hidden. */
    private static String shown() {
        StringBuilder texts = new StringBuilder();
        for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text }) {
            TextView view = ShadowDialog.getLatestDialog().findViewById(id);
            // A bar goes before every field but the first, and hidden views count as -, so a
            // hidden field differs from an empty one.
            texts.append(texts.length() > 0 ? "|" : "")
                    .append(view.getVisibility() == View.VISIBLE ? view.getText() : "-");
        }
        return texts.toString();
    }

    /**
     * Expected station block: listeners with the unique count, then peak, maximum and bitrate, one
     * per line.
     */
    private static String station(int listeners, int unique, int peak, int max, int kbps) {
        return "Station is online" + NL + "Listeners: " + listeners + " (" + unique + " unique)" + NL
                + "Peak listeners: " + peak + NL + "Maximum listeners: " + max + NL + "Bitrate: " + kbps + " kbps";
    }

    @Test
    public void assetShowsId3Tags() {
        assertEquals(MORNING, show(0));
    }

    @Test
    public void liveStreamShowsStationStatus() {
        // The title field holds the row title, a blank line and the playing song; artist, album
        // and year are hidden, and the station block shows 7 maximum and 96 kbps.
        assertEquals("Example Radio" + NL + NL + "Dawn Chorus|-|-|-|" + station(0, 0, 0, 7, 96)
                + "|A live internet radio station", show(2));
    }

    @Test
    public void webTrackShowsIcyTagsOrNothing() {
        // A URL without a file name shows the song and a station block with zero maximum; one
        // ending in an mp3 name shows only the row title and description.
        String icy = "Added" + NL + NL + "Dawn Chorus|-|-|-|" + station(0, 0, 0, 0, 96) + "|Added track";
        assertEquals(icy, show(add("http://podcast.example.com/stream")));
        // The first dialog is dismissed before the second lookup.
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("Added|-|-|-|-|Added track", show(add("http://podcast.example.com/Dawn%20Chorus.mp3")));
    }

    @Test
    public void stationPageLineAndBadPage() throws Exception {
        // Held in an array so the handler lambda sees the page swapped mid-test.
        String[] page = { "<html><body>3,1,5,9,2,64,Ann, Bob, and Cy</body></html>" };
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> { // answers any request, also as the proxy
            // Any request, whatever its host or path, gets this page with its exact length.
            byte[] body = page[0].getBytes(UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        // Replaces the proxy set at launch, so requests now reach this server instead of the
        // station.
        proxy(server.getAddress().getPort());
        try {
            // The page's line reads listeners 3, an unshown 1, peak 5, maximum 9, unique 2 and
            // bitrate 64, and everything after the sixth comma, commas included, is the song.
            assertEquals("Example Radio" + NL + NL + "Ann, Bob, and Cy|-|-|-|" + station(3, 2, 5, 9, 64)
                    + "|A live internet radio station", show(2));
            ShadowDialog.getLatestDialog().dismiss();
            page[0] = "<html><body>Station is down</body></html>";
            // A page without that line leaves only the row title and description, and the activity
            // records the row's URI in lastBadHtml.
            assertEquals("Example Radio|-|-|-|-|A live internet radio station", show(2));
            assertEquals(Audio86006_PlaylistManager.getCurrentPlaylist().getItemUri(2), activity.lastBadHtml);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void assetThatCannotOpenShowsToast() {
        // missing.mp3 names no asset, so the lookup fails: a toast appears and trackInfoTask is
        // cleared.
        trackInfo(add("missing.mp3"));
        host.drain();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(activity.trackInfoTask);
    }

    @Test
    public void cancellingProgressCancelsLookup() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // The serial executor runs tasks one after another, so a lookup queued there waits behind
        // this task while the gate is closed.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { // holds the lookup back until the cancel
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        TrackInfoTask task;
        Dialog progress;
        try {
            trackInfo(0);
            task = activity.trackInfoTask;
            progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            // Idling the main looper delivers the cancel while the lookup is still held.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Opened in finally, so a failed step never leaves the executor blocked for later
            // tests.
            gate.countDown();
        }
        host.drain();
        // After the cancel, the task is cancelled and cleared, no result dialog replaces the
        // progress one, and showingTrackInfo is false.
        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void recreateKeepsTrackInfo() {
        show(0);
        Dialog before = ShadowDialog.getLatestDialog();
        // Recreation must show a new dialog instance, still open and with the same texts.
        host.activityController().recreate();
        host.drain();
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(MORNING, shown());
    }

    @Test
    public void id3FrameSizesAndEncodings() throws Exception {
        // Six repeats make the artist 185 UTF-8 bytes, and the encoding byte brings the frame to
        // 186: past 127, where a v2.4 synchsafe size (0x013A) differs from the plain int. The
        // album is UTF-16BE without a byte order mark, and the year is NUL-terminated Latin-1.
        String artist = "Zoë Ångström & the Ümlauts ".repeat(6).trim();
        assertEquals(artist + "|Ödland|2021", read(tag(4, frame(4, "TPE1", 3, artist.getBytes(UTF_8)),
                frame(4, "TALB", 2, "Ödland".getBytes(UTF_16BE)), frame(4, "TDRC", 0, "2021\0".getBytes(ISO_8859_1)))));
        // In v2.3 sizes are plain ints; the artist is encoding 1 with a little-endian byte order
        // mark, the album NUL-terminated Latin-1, and the year comes from TYER.
        assertEquals(artist + "|Café|1999", read(tag(3, frame(3, "TPE1", 1, ("\uFEFF" + artist).getBytes(UTF_16LE)),
                frame(3, "TALB", 0, "Café\0".getBytes(ISO_8859_1)), frame(3, "TYER", 0, "1999".getBytes(ISO_8859_1)))));
        // Bytes with no ID3 header give null.
        assertNull(read("no tag here".getBytes(UTF_8)));
    }

    private static byte[] frame(int version, String id, int encoding, byte[] text) {
        // The size counts the encoding byte plus the text.
        int size = text.length + 1;
        // A 10-byte frame header: four-letter id, size (synchsafe only for version 4), then two
        // zero flag bytes.
        return ByteBuffer.allocate(10 + size).put(id.getBytes(ISO_8859_1))
                .putInt(version == 4 ? synchsafe(size) : size).putShort((short) 0)
                .put((byte) encoding).put(text).array();
    }

    private static byte[] tag(int version, byte[]... frames) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            body.write(frame);
        }
        // The tag header is ID3, the major version, a zero revision and flags, and the synchsafe
        // body size, which includes the padding; four more bytes follow the tag.
        body.write(new byte[20]); // padding
        return ByteBuffer.allocate(10 + body.size() + 4).put("ID3".getBytes(ISO_8859_1)).put((byte) version)
                .putShort((short) 0).putInt(synchsafe(body.size())).put(body.toByteArray())
                .put(new byte[] { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64 }).array();
    }

    private static int synchsafe(int n) {
        // Spreads n over four bytes of seven bits each with the top bit clear: 186 becomes 0x013A
        // and 300 becomes 0x022C.
        return (n & 0x7f) | (n >> 7 & 0x7f) << 8 | (n >> 14 & 0x7f) << 16 | (n >> 21 & 0x7f) << 24;
    }

    /** Runs AssetTagsTask on the bytes; artist|album|year, or null. */
    private String read(byte[] bytes) throws Exception {
        // The bytes go into a temp file because the task reads through an AssetFileDescriptor over
        // an open file, from offset 0 for the full length.
        File file = tmp.newFile();
        Files.write(file.toPath(), bytes);
        TrackMetadata[] result = { null };
        new AssetTagsTask(m -> result[0] = m).execute(new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, bytes.length)).get();
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the callback received null, as for bytes without a tag.
        return result[0] == null ? null : result[0].artist + "|" + result[0].album + "|" + result[0].year;
    }
}
