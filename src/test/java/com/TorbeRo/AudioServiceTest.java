package com.TorbeRo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String STREAM = "http://radio.example.com:8000/stream";
    private AppHost host;
    private Audio86006 activity;
    private AudioService service;

    @Before
    public void launch() {
        // drop the receivers of earlier tests' activities, which the support library's singleton keeps
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        host = new AppHost();
        activity = host.launch();
        service = host.service(AudioService.class);
    }

    private RecyclerView.ViewHolder row(int i) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(i);
    }

    private void play(int i) {
        row(i).itemView.performClick();
        host.drain().advance(Duration.ofMillis(20));
    }

    private void context(int group, int i) {
        RoboMenuItem item = new RoboMenuItem(i);
        item.setGroupId(group);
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

    private void assertPlaying(int i, String title) {
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(i, service.getPlaylist().getCurrentIndex());
        assertEquals(title, text(R.id.track_title));
        assertTrue(row(i).itemView.isActivated());
    }

    @Test
    public void tappingRowsPlaysAssetsFromTheirFileAndStreamsFromTheirUrl() {
        play(0);
        assertPlaying(0, "Morning Tone");
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertFalse(service.isStreaming());
        try {
        android.content.res.AssetFileDescriptor fd = activity.getAssets().openFd("morning_tone.mp3");
        android.content.res.AssetFileDescriptor fd2 = activity.getAssets().openFd("evening_tone.mp3");
        System.out.println("fd " + fd.getFileDescriptor() + " " + fd.getStartOffset() + " " + fd.getLength() + " / " + fd2.getStartOffset() + " " + fd2.getLength());
        } catch (Exception e) { throw new RuntimeException(e); }
        System.out.println(ReflectionHelpers.getField(shadowOf(service.mediaPlayer).getDataSource(), "dataSource").toString());

        play(2);
        assertPlaying(2, "Example Radio");
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(STREAM), shadowOf(service.mediaPlayer).getDataSource());
    }

    @Test
    public void pauseThenPlayResumesWhereItPaused() {
        play(0);
        host.advance(Duration.ofSeconds(5));
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(R.id.play));
        host.advance(Duration.ofSeconds(5));
        click(R.id.play);
        assertPlaying(0, "Morning Tone");
        int position = service.getCurrentPosition();
        assertTrue("" + position, position >= 5000 && position < 6000);
    }

    @Test
    public void stopFromTheMenuStopsAndClearsTheTitle() {
        play(0);
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.drain();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertNull(service.mediaPlayer);
        assertEquals("", text(R.id.track_title));
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAndPrevMoveThePlayerWhilePlayingAndOnlyTheMarkWhileStopped() {
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.recycler);
        System.out.println("children " + rv.getChildCount() + " h " + rv.getHeight() + " row0 " + rv.getChildAt(0).getHeight() + " act " + row(0).itemView.isActivated());
        click(R.id.next);
        System.out.println("idx " + service.getPlaylist().getCurrentIndex() + " act " + row(0).itemView.isActivated() + row(1).itemView.isActivated() + " same ");
        assertEquals(AudioService.State.Stopped, service.getState());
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
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.drain();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals(30000, bar.getProgress());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void contextMenuPlaysAnyRowAndPausesOrStopsOnlyTheCurrentOne() {
        context(14, 1);
        assertPlaying(1, "Evening Tone");
        context(15, 0);
        assertPlaying(0, "Morning Tone");
        context(16, 1);
        context(17, 1);
        assertPlaying(0, "Morning Tone");
        context(16, 0);
        assertEquals(AudioService.State.Paused, service.getState());
        context(17, 0);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        Duration track = Duration.ofMillis(AppHost.TRACK_MILLIS + 1000);
        play(0);
        host.advance(track);
        assertPlaying(1, "Evening Tone");
        click(R.id.indicator_repeat); // one track
        host.advance(track);
        assertPlaying(1, "Evening Tone");
        click(R.id.indicator_repeat); // all tracks
        context(14, 3);
        host.advance(track);
        assertPlaying(0, "Morning Tone");
        click(R.id.indicator_repeat); // off
        context(14, 3);
        host.advance(track);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(-1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aPlayerErrorStopsAndShowsItsMessage() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 10);
        info.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), info);
        play(2);
        host.advance(Duration.ofSeconds(2));
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Example Radio", text(R.id.track_title));
    }

    @Test
    public void playWithAPlaylistTheServiceLacksLoadsThatPlaylistAndThenPlays() {
        host.activityController().pause().stop();
        host.drain();
        service.setPlaylist(null);
        Context app = RuntimeEnvironment.getApplication();
        Intent load = Audio86006_PlaylistManager.createLoadIntent(app, "Audio86006_playlist.json");
        Intent play = new Intent("com.TorbeRo.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.TorbeRo.extra.TRACK_INDEX", 1)
                .putExtra("com.TorbeRo.extra.PLAYLIST_ID", "Audio86006/playlist_0")
                .putExtra("com.TorbeRo.extra.TITLE", "Evening")
                .putExtra("com.TorbeRo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0));
        service.onStartCommand(play, 0, 1);
        assertEquals("Evening", service.getNowPlayingText());
        host.drain().advance(Duration.ofMillis(20));
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Evening Tone", service.getNowPlayingText());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }
}
