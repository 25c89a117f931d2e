/*
 * Drives the download cache through the real screen and services. Each test launches the app in an
 * AppHost, adds web tracks to the shown playlist, chooses context-menu groups as a user would,
 * then checks the AudioCacheService items and the files on disk. The example hosts are served from
 * a temporary folder by StationStub, started before the host so requests reach it. choose() drains
 * the host so started services run to the end, while select() leaves their intents queued, which
 * lets a test change the cache in between. The last test checks AudioCacheMap eviction on its own.
 */
package com.TorbeRo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;
import stubs.StationStub;

/** The download cache as the screen uses it, with the example hosts served by StationStub. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The cache filename the service has as current after launch, as
     * loadOfACacheThatIsNotCurrentEnds asserts.
     */
    private static final String SHARED = "audio_cache.dat";
    private Path web;
    private StationStub station;
    private AppHost host;
    private Audio86006 activity;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // tone.mp3 and tone2.mp3 are real audio to download; page.html is served to check a
        // refused type.
        web = Files.createTempDirectory("web");
        Files.copy(Path.of("src/main/assets/morning_tone.mp3"), web.resolve("tone.mp3"));
        Files.copy(Path.of("src/main/assets/evening_tone.mp3"), web.resolve("tone2.mp3"));
        Files.writeString(web.resolve("page.html"), "<html><body>not audio</body></html>");
        station = AppHost.startStation(web.toFile());
        // Reports external storage as mounted for the whole test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        AppHost.stopStation(station);
    }

    private void launch() {
        // A new AppHost per launch stands for a new process, so a second launch starts with no
        // cache registry or playlist in memory.
        host = new AppHost();
        activity = host.launch();
        cache = host.service(AudioCacheService.class);
    }

    /** Adds a web track to the shown playlist, as an expanded podcast feed gives one; returns its row. */
    private int addTrack(String name) {
        Playlist playlist = Audio86006_PlaylistManager.getCurrentPlaylist();
        // The URL is on an example host, so the download goes through the proxy to the station
        // serving the web folder.
        playlist.items.add(new AudioItem("http://podcast.example.com/" + name, name, "", AudioItem.Type.AUDIO));
        activity.recyclerView.getAdapter().notifyDataSetChanged();
        // Index of the new last item, which the context menu takes as the row id.
        return playlist.size() - 1;
    }

    private String url(int row) {
        return Audio86006_PlaylistManager.getCurrentPlaylist().getItemUri(row);
    }

    private void select(int group, int row) {
        // The item id carries the row and the group id the command; e.g. 12 downloads, 13 cancels,
        // 19 deletes, as the tests below show.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private void choose(int group, int row) {
        select(group, row);
        // Runs every service the choice started until nothing is pending, so a download has ended
        // before the next line.
        host.drain();
    }

    private String[] cacheFiles() {
        String[] names = new File(cache.getCacheDirectory()).list();
        // list() gives null while the directory does not exist, which counts as no files.
        return names != null ? names : new String[0];
    }

    @Test
    public void downloadStoresFileAndCompletesItem() throws Exception {
        launch();
        int row = addTrack("tone.mp3");
        // Group 12 starts a download whose delivery runs to its end inside drain.
        choose(12, row);
        CacheItem item = cache.getCacheItem(url(row));
        assertTrue(item.complete);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        String path = cache.getItemPath(url(row));
        assertTrue(path.endsWith(".mp3"));
        // The stored file must equal the served one byte for byte.
        assertArrayEquals(Files.readAllBytes(web.resolve("tone.mp3")), Files.readAllBytes(Path.of(path)));
    }

    @Test
    public void cacheAndPlayPlaysTheLocalFileWhenTheDownloadEnds() {
        launch();
        int row = addTrack("tone.mp3");
        // Group 11 downloads then plays; the player's source must be the local file, not the URL.
        choose(11, row);
        AudioService audio = host.service(AudioService.class);
        assertEquals(DataSource.toDataSource(cache.getItemPath(url(row))), shadowOf(audio.mediaPlayer).getDataSource());
    }

    @Test
    public void refusedTypeIsAnErrorAndStoresNothing() {
        launch();
        int row = addTrack("page.html");
        choose(12, row);
        // The station serves HTML, which the download refuses: the item ends in ERROR and no file,
        // partial or whole, is left.
        assertEquals(CacheItem.State.ERROR, cache.getCacheItem(url(row)).state);
        assertFalse(cache.getCacheItem(url(row)).complete);
        assertEquals(0, cacheFiles().length);
    }

    @Test
    public void cancelDuringDownloadLeavesNoFile() throws Exception {
        launch();
        // the stub's paced, endless stream: only the cancel can end this download
        int row = addTrack("stream");
        // The download blocks the test thread inside choose(), so the user's cancel has to come
        // from a second thread.
        Thread user = new Thread(() -> {
            try {
                // Polls every 50 ms, at most 200 times (10 s), until a cache file exists and the
                // item's .tmp file has bytes, i.e. the download is under way.
                for (int i = 0; i < 200 && (cacheFiles().length == 0 || new File(cache.getItemPath(url(row)) + ".tmp").length() == 0); i++) {
                    Thread.sleep(50);
                }
                select(13, row);
                // delivered as the system would, while AppHost's delivery of the download blocks
                Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                // The cancel goes straight to the FileDownloader instance, because AppHost's
                // deliver() runs on the test thread, which is blocked in the download.
                host.service(FileDownloader.class).onStartCommand(cancel, 0, 99);
                // Waits up to another 10 s for the cancelled download to remove its files.
                for (int i = 0; i < 200 && cacheFiles().length > 0; i++) {
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                station.stop(); // ends the download should the cancel not
            }
        });
        user.start();
        choose(12, row);
        // Joined before asserting, so the cancel thread is done and the station stopped.
        user.join();
        assertEquals(CacheItem.State.CANCELLED, cache.getCacheItem(url(row)).state);
        assertEquals(0, cacheFiles().length);
    }

    @Test
    public void deleteRemovesFileAndResetsItem() {
        launch();
        int row = addTrack("tone.mp3");
        choose(12, row);
        File file = new File(cache.getItemPath(url(row)));
        // Group 19 deletes the downloaded file and resets the item.
        choose(19, row);
        assertFalse(file.exists());
        assertFalse(cache.getCacheItem(url(row)).complete);
        assertEquals(CacheItem.State.READY, cache.getCacheItem(url(row)).state);
    }

    @Test
    public void requestForACachedItemLeavesTheForeground() {
        launch();
        int row = addTrack("tone.mp3");
        choose(12, row);
        // A second download request for the item that is already complete.
        choose(12, row);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteUpdatesTheMapThatHeldTheItem() {
        launch();
        int row = addTrack("tone.mp3");
        choose(12, row);
        // Only queues the delete; it runs in the drain below, after the switch.
        cache.deleteCache(url(row));
        // the service switches to another cache before the delete ends
        cache.saveCache(SHARED);
        cache.closeCache(SHARED);
        cache.switchCache("other.dat", false);
        host.drain();
        // The delete reached the map that held the item, now closed and read through getCache, and
        // not just the current one.
        assertFalse(AudioCacheService.getCache(SHARED).isCached(url(row)));
        assertFalse(cache.containsItem(url(row)));
    }

    @Test
    public void rewindResetsStoredPosition() {
        launch();
        int row = addTrack("tone.mp3");
        // Position set directly, with no download: group 18 acts on the stored item alone.
        cache.setPlaybackPosition(url(row), 30_000);
        choose(18, row);
        assertEquals(0, cache.getCacheItem(url(row)).playbackPosition);
    }

    @Test
    public void syncMarksCompleteItemIncompleteWhenItsFileIsGone() throws Exception {
        launch();
        int kept = addTrack("tone.mp3"), gone = addTrack("tone2.mp3");
        choose(12, kept);
        choose(12, gone);
        // The file of one complete item is removed behind the service's back.
        Files.delete(Path.of(cache.getItemPath(url(gone))));
        String keptUrl = url(kept), goneUrl = url(gone);
        // the sync runs when the screen binds the cache service again
        host.activityController().pause().stop().restart().resume();
        host.drain();
        assertTrue(cache.getCacheItem(keptUrl).complete);
        assertFalse(cache.getCacheItem(goneUrl).complete);
    }

    @Test
    public void cacheIsSavedAndLoadsAgainInANewService() throws Exception {
        String old = "http://podcast.example.com/old.mp3";
        // Capacity 8 and no eviction callback, holding one complete item.
        AudioCacheMap screenCache = new AudioCacheMap(8, null);
        screenCache.setFilename(old, "old.mp3");
        screenCache.setComplete(old, true);
        // Written to the app's files directory under the screen's cache name before any launch.
        try (ObjectOutputStream out = new ObjectOutputStream(RuntimeEnvironment.getApplication().openFileOutput("Audio86006_cache.dat", 0))) {
            out.writeObject(screenCache);
        }
        launch();
        // After launch the screen's file is gone and its item is in the service's cache.
        assertFalse(activity.getFileStreamPath("Audio86006_cache.dat").exists());
        assertTrue(cache.isItemCached(old));
        int row = addTrack("tone.mp3");
        String url = url(row);
        choose(12, row); // the end of the download saves the cache

        // A second host, i.e. a new process: both items must come back from what the end of the
        // download saved.
        launch();
        assertTrue(cache.isItemCached(old));
        assertTrue(cache.isItemCached(url));
    }

    @Test
    public void loadOfACacheThatIsNotCurrentEnds() throws Exception {
        launch();
        // other.dat holds an empty map; only the loading state matters here.
        try (ObjectOutputStream out = new ObjectOutputStream(activity.openFileOutput("other.dat", 0))) {
            out.writeObject(new AudioCacheMap(8, null));
        }
        Intent load = new Intent("com.TorbeRo.AudioCache.action.LOAD_CACHE").putExtra("com.TorbeRo.extra.FILENAME", "other.dat");
        // Started directly on the instance, with start id 1, while SHARED is current.
        cache.onStartCommand(load, 0, 1);
        host.drain();
        // The load of a file that is not current ends without its loading flag left set and
        // without switching away from SHARED.
        assertFalse(AudioCacheService.isCacheLoading(cache, "other.dat"));
        assertEquals(SHARED, cache.currentFilename);
    }

    @Test
    public void downloadForAnotherCacheGoesToTheUpdater() throws Exception {
        launch();
        int row = addTrack("tone.mp3");
        // Only selected: the download intent stays queued until the drain below, after the switch.
        select(12, row);
        // the service switches to another cache before the download ends
        cache.saveCache(SHARED);
        cache.closeCache(SHARED);
        cache.switchCache("other.dat", false);
        host.drain();
        assertFalse(cache.isItemCached(url(row)));
        // The finished download went into the SHARED file on disk, read back by AudioCacheLoader,
        // not into the now current map.
        assertTrue(AudioCacheLoader.read(activity, SHARED).isCached(url(row)));
    }

    @Test
    public void evictionDeletesTheLeastRecentlyUsedFileAndCallsBack() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the callback records key, path and the delete result.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + path + " " + result));
        // The directory must exist before the files are created in it.
        new File(map.getDirectory()).mkdirs();
        for (String name : new String[] { "a.mp3", "b.mp3" }) {
            map.setFilename("http://x/" + name, name);
            new File(map.getPath("http://x/" + name)).createNewFile();
        }
        File b = new File(map.getPath("http://x/b.mp3"));
        // Touching a leaves b as the least recently used of the two.
        map.getItem("http://x/a.mp3");
        // A third key exceeds the capacity of 2 and evicts b: its file is deleted and the callback
        // reports true, while a and its file stay.
        map.setState("http://x/c.mp3", CacheItem.State.QUEUED);
        assertFalse(b.exists());
        assertTrue(new File(map.getPath("http://x/a.mp3")).exists());
        assertEquals(List.of("http://x/b.mp3 " + b.getPath() + " true"), deleted);
    }
}
