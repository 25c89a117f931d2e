/*
 * Checks playback end to end: the real screen and AudioService run in an AppHost with the example
 * hosts served by StationStub. Every test acts through row taps, menu items, buttons or the seek
 * bar, then reads the service state, the shown texts and the activated row. Each action is
 * followed by a drain and a 20 ms clock step, past the 10 ms preparation AppHost gives
 * MediaPlayer, so the state is read after the player has started. Row 0 is an asset track and row
 * 2 the radio stream at STREAM.
 */
package com.TorbeRo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import stubs.StationStub;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The URL row 2 plays, used to match the player's data source and to plant a player error.
     */
    private static final String STREAM = "http://radio.example.com:8000/stream";
    private StationStub station;
    private AppHost host;
    private Audio86006 activity;
    private AudioService service;

    @Before
    public void launch() throws IOException {
        Path folder = Files.createTempDirectory("station");
        for (String name : new String[] { "morning_tone.mp3", "evening_tone.mp3" }) {
            Files.copy(Path.of("src/main/assets", name), folder.resolve(name));
        }
        station = AppHost.startStation(folder.toFile());
        host = new AppHost();
        activity = host.launch();
        // The same instance the screen is bound to.
        service = host.service(AudioService.class);
    }

    @After
    public void stopStation() {
        AppHost.stopStation(station);
    }

    private RecyclerView.ViewHolder row(int i) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(i);
    }

    private void play(int i) {
        row(i).itemView.performClick();
        // A tap then 20 ms: past the 10 ms preparation, so the track is playing when the test
        // looks.
        host.drain().advance(Duration.ofMillis(20));
    }

    private void context(int group, int i) {
        RoboMenuItem item = new RoboMenuItem(i);
        item.setGroupId(group);
        // The group chooses the command and the item id the row; contextMenuPlaysAnyRow... shows
        // what 14 to 17 do.
        activity.onContextItemSelected(item);
        host.drain().advance(Duration.ofMillis(20));
    }

    private void click(int id) {
        host.click(id).advance(Duration.ofMillis(20));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void assertState(AudioService.State state) {
        assertEquals(state, service.getState());
    }

    private void assertPlaying(int i, String title) {
        assertState(AudioService.State.Playing);
        assertEquals(i, service.getPlaylist().getCurrentIndex());
        assertEquals(title, text(R.id.track_title));
        // The activated row is the screen's mark of the current track.
        assertTrue(row(i).itemView.isActivated());
    }

    @Test
    public void tappingARowPlaysAnAssetFromItsFileAndAStreamFromItsUrl() throws IOException {
        // Asset sources reach the player as file descriptors; this transform turns them into
        // comparable strings holding the asset's start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        play(0);
        assertPlaying(0, "Morning Tone");
        // 60 000 ms shown as minutes and seconds.
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        long offset = activity.getAssets().openFd("morning_tone.mp3").getStartOffset();
        // The player got the asset's own descriptor at that asset's offset, not a URL.
        assertEquals(DataSource.toDataSource("asset@" + offset), shadowOf(service.mediaPlayer).getDataSource());
        assertFalse(service.isStreaming());

        play(2);
        assertPlaying(2, "Example Radio");
        // A live row plays straight from its URL, through the proxy to the station.
        assertEquals(DataSource.toDataSource(STREAM), shadowOf(service.mediaPlayer).getDataSource());
        assertTrue(service.isStreaming());
    }

    @Test
    public void pauseThenPlayResumesWhereItPaused() {
        play(0);
        host.advance(Duration.ofSeconds(5));
        click(R.id.pause);
        assertState(AudioService.State.Paused);
        assertTrue(shown(R.id.play));
        host.advance(Duration.ofSeconds(5));
        click(R.id.play);
        assertPlaying(0, "Morning Tone");
        int position = service.getCurrentPosition();
        // Trace: about 10 ms played by the end of the first 20 ms step, 5 s more, then a little
        // after resuming, roughly 5 030 ms; the 5 s spent paused add nothing.
        assertTrue("at " + position, position >= 5000 && position < 6000);
    }

    @Test
    public void stopFromTheMenuStopsAndClearsTheTitle() {
        play(0);
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.drain();
        assertState(AudioService.State.Stopped);
        // Stop releases the player: mediaPlayer is null and the position reads -1.
        assertNull(service.mediaPlayer);
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextAndPrevMoveThePlayerWhilePlayingAndOnlyTheMarkWhileStopped() {
        // While stopped, next and prev move only the activated row; no player is created.
        click(R.id.next);
        assertState(AudioService.State.Stopped);
        assertNull(service.mediaPlayer);
        assertTrue(row(1).itemView.isActivated());
        click(R.id.prev);
        assertTrue(row(0).itemView.isActivated());

        play(0);
        click(R.id.next);
        assertPlaying(1, "Evening Tone");
        click(R.id.prev);
        assertPlaying(0, "Morning Tone");
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        play(0);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Called as if the user dragged the bar to 30 000 ms (fromUser true).
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.drain();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals(30000, bar.getProgress()); // set by POSITION_CHANGED
        // 30 000 ms shown as 0:30.
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void contextMenuPlaysAnyRowAndPausesOrStopsOnlyTheCurrentOne() {
        // 14 and 15 both play the given row; 16 and 17 aimed at row 1 change nothing while row 0
        // plays, and pause or stop only when aimed at row 0.
        context(14, 1);
        assertPlaying(1, "Evening Tone");
        context(15, 0);
        assertPlaying(0, "Morning Tone");
        context(16, 1);
        context(17, 1);
        assertPlaying(0, "Morning Tone");
        context(16, 0);
        assertState(AudioService.State.Paused);
        context(17, 0);
        assertState(AudioService.State.Stopped);
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // 61 s, one second past the end of a 60 s track, so its completion has fired.
        Duration track = Duration.ofMillis(AppHost.TRACK_MILLIS + 1000);
        int last = service.getPlaylist().size() - 1;
        play(0);
        host.advance(track);
        assertPlaying(1, "Evening Tone");
        click(R.id.indicator_repeat); // one track
        host.advance(track);
        assertPlaying(1, "Evening Tone");
        click(R.id.indicator_repeat); // all tracks
        // Jumps to the last row so its end checks wrapping to row 0.
        context(14, last);
        host.advance(track);
        assertPlaying(0, "Morning Tone");
        click(R.id.indicator_repeat); // off
        context(14, last);
        host.advance(track);
        // With repeat off, the end of the last track stops and leaves no current index (-1).
        assertState(AudioService.State.Stopped);
        assertEquals(-1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aPlayerErrorStopsAndShowsItsMessage() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 10);
        // The stream's player reports an error 1000 ms into playback, which the 2 s advance
        // passes.
        info.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), info);
        play(2);
        host.advance(Duration.ofSeconds(2));
        assertState(AudioService.State.Stopped);
        assertEquals("Unable to play Example Radio", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void playWithAPlaylistTheServiceLacksLoadsThatPlaylistAndThenPlays() {
        // Stopping the screen saves the playlist the PLAY intent below names.
        host.activityController().pause().stop(); // saves the playlist
        host.drain();
        playWaitingForThePlaylist();
        assertEquals("Audio86006/playlist_0", service.getPlaylist().id);
    }

    @Test
    public void playWaitsForTheExpandedPlaylistWhenNoneIsSaved() {
        // Without the saved file the load fails, so the screen expands its arrays instead.
        assertTrue(activity.getFileStreamPath("Audio86006_playlist.json").delete());
        playWaitingForThePlaylist(); // the load fails, so the screen expands the arrays
        // Five rows, the same expanded list PlaylistManagerTest checks.
        assertEquals(5, service.getPlaylist().size());
    }

    private void playWaitingForThePlaylist() {
        // The service holds no playlist, so PLAY has to load one through its PendingIntent before
        // it can play.
        service.setPlaylist(null);
        Context app = activity.getApplicationContext();
        Intent load = Audio86006_PlaylistManager.createLoadIntent(app, "Audio86006_playlist.json");
        // Track 1 of playlist Audio86006/playlist_0, the title Evening to show meanwhile, and a
        // PendingIntent that starts the playlist load.
        Intent play = new Intent("com.TorbeRo.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.TorbeRo.extra.TRACK_INDEX", 1)
                .putExtra("com.TorbeRo.extra.PLAYLIST_ID", "Audio86006/playlist_0")
                .putExtra("com.TorbeRo.extra.TITLE", "Evening")
                .putExtra("com.TorbeRo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        // Before any drain the title from the intent is already shown.
        assertEquals("Evening", service.getNowPlayingText());
        host.drain().advance(Duration.ofMillis(20));
        assertState(AudioService.State.Playing);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // Once the playlist is loaded the title comes from its item 1.
        assertEquals("Evening Tone", service.getNowPlayingText());
    }
}
