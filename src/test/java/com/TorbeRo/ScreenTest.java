/*
 * Drives the launched Audio86006 screen through AppHost under Robolectric and checks what it
 * shows. It covers the first title, controls and playlist rows, and the shuffle and repeat
 * indicators and menu items, including that their modes outlive a relaunch. It also covers sharing
 * from the options menu and from a row's long-press dialog, AspectRatioImageView measuring,
 * Playlist advancing under each repeat and shuffle mode, and TimeFormatter output. The static
 * helpers read a TextView's text, the resource id a button's drawable was created from, and
 * whether a button's colour filter carries a given colour. Each test launches its own activity and
 * keeps the AppHost when it must relaunch, click or drain pending work.
 */
package com.TorbeRo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The screen, its mode buttons and menu, sharing, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The cast means the id must name a TextView under root, or a ClassCastException ends the
     * test.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reads the resource id Robolectric recorded when the drawable was created, so the repeat test
     * can tell which icon is shown without comparing pixels.
     */
    private static int drawableId(Audio86006 activity, int id) {
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Calls getColor on the button's colour filter by reflection and compares it with colour; the
     * result is unboxed, so the call must return an Integer.
     */
    private static boolean tinted(Audio86006 activity, int id, int colour) {
        Object filter = ((ImageButton) activity.findViewById(id)).getColorFilter();
        return colour == (Integer) ReflectionHelpers.callInstanceMethod(filter, "getColor");
    }

    @Test
    public void opensWithTitleControlsAndRows() {
        // A fresh launch before anything plays: no track title, zero total time, play shown and
        // pause gone.
        Audio86006 activity = new AppHost().launch();
        assertEquals("Audio Player", activity.getSupportActionBar().getTitle().toString());
        assertEquals(activity.getString(R.string.no_track), text(activity.findViewById(R.id.music_controls), R.id.track_title));
        assertEquals("0:00", text(activity.findViewById(R.id.music_controls), R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // The ad container starts empty; the aspect ratio test later adds its own view to it.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildCount());
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        // At least three rows are needed because rows 0 and 2 are read below; more may be laid
        // out.
        assertTrue(rows.getChildCount() >= 3);
        assertEquals("Morning Tone", text(rows.getChildAt(0), R.id.item_title));
        assertEquals("A live internet radio station", text(rows.getChildAt(2), R.id.item_description));
    }

    @Test
    public void shuffleAndRepeatChangeTheIconsAndAreRemembered() {
        AppHost host = new AppHost();
        Audio86006 activity = host.launch();
        // The icon colour of the toolbar's themed context is the tint an active mode indicator
        // gets; shuffle starts without it.
        int on = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(activity,
                ThemeUtils.getThemeResourceId(activity, R.attr.toolbar_theme)));
        assertFalse(tinted(activity, R.id.indicator_shuffle, on));
        host.click(R.id.indicator_shuffle);
        assertTrue(tinted(activity, R.id.indicator_shuffle, on));
        // Each repeat click moves one mode on: the first shows the repeat-one icon, the second the
        // plain repeat icon, still tinted and so still active.
        host.click(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableId(activity, R.id.indicator_repeat));
        host.click(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableId(activity, R.id.indicator_repeat));
        assertTrue(tinted(activity, R.id.indicator_repeat, on));

        // the menu sets the modes too
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_single));
        // The two menu choices, repeat single and shuffle off, are the last state set before
        // teardown and so what the relaunch must restore.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        // Full teardown before relaunching shows the modes are kept beyond the activity instance.
        host.activityController().pause().stop().destroy();

        // The relaunch shows shuffle off and repeat-one, the menu's choices rather than the
        // earlier clicks.
        Audio86006 again = host.launch();
        assertFalse(tinted(again, R.id.indicator_shuffle, on));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableId(again, R.id.indicator_repeat));
        shadowOf(again).clickMenuItem(R.id.shuffle_mode_on);
        assertTrue(tinted(again, R.id.indicator_shuffle, on));
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        AppHost host = new AppHost();
        Audio86006 activity = host.launch();
        // The options menu share sends the first row's title.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Morning Tone", sent.getStringExtra(Intent.EXTRA_TEXT));

        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        // Long-pressing row 2, the radio row, opens a list dialog whose entry at index 4 is Share.
        assertTrue(rows.findViewHolderForAdapterPosition(2).itemView.performLongClick());
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("Share", menu.getAdapter().getItem(4).toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        // Drains pending work before reading the started activity; for the stream row the shared
        // text adds the stream URL after the title.
        host.drain();
        assertEquals("Listening to Example Radio http://radio.example.com:8000/stream",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aspectRatioImageViewMeasuresToItsDrawable() {
        // In width mode the width comes from the spec and the height from the drawable's ratio:
        // 200x100 is 2:1, so 300 wide measures 150 high, under the 1000 AT_MOST limit.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMode, "width").build());
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // capped by an ancestor id that no ancestor in the window has: no cap
        Audio86006 activity = new AppHost().launch();
        AspectRatioImageView capped = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "width").addAttribute(R.attr.ratioParent, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        // Shares the 200x100 drawable, so an uncapped measure again gives 150.
        capped.setImageDrawable(view.getDrawable());
        ((ViewGroup) activity.findViewById(R.id.contentAdLayout)).addView(capped);
        capped.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(150, capped.getMeasuredHeight());
    }

    /**
     * Three tracks a, b and c with null descriptions and images, all of type audio; only the
     * repeat mode differs between calls.
     */
    private static Playlist playlist(Playlist.RepeatMode repeat) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.addTracks(new String[] { "a", "b", "c" }, new String[3], new String[3], new String[] { "audio", "audio", "audio" });
        builder.repeatMode = repeat;
        return builder.build();
    }

    @Test
    public void playlistAdvancesUnderEachMode() {
        // With repeat off, previous from the start wraps to index 2, but a completed last track
        // stops play: next returns false and the index becomes -1, while a manual next from index
        // 2 still wraps to 0.
        Playlist off = playlist(Playlist.RepeatMode.OFF);
        assertTrue(off.previous());
        assertEquals(2, off.getCurrentIndex());
        assertFalse(off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(-1, off.getCurrentIndex());
        off.setCurrentIndex(2);
        assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());

        // Repeat-one keeps index 0 when the track completes yet still moves to 1 on a manual next.
        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
        assertTrue(one.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, one.getCurrentIndex());

        // Repeat-all wraps a completed last track back to 0.
        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());

        // With shuffle on, shuffleOrder gives the play order; starting at its first entry, three
        // completed advances follow that order and cover all three tracks.
        all.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        all.shuffle();
        all.setCurrentIndex(all.shuffleOrder.get(0));
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            assertEquals(all.shuffleOrder.get(i), Integer.valueOf(all.getCurrentIndex()));
            seen.add(all.getCurrentIndex());
            all.next(Playlist.AdvanceReason.COMPLETED);
        }
        assertEquals(3, seen.size());
        // The third advance wrapped back to the start of the order, so previous lands on its last
        // entry.
        all.previous();
        assertEquals(all.shuffleOrder.get(2), Integer.valueOf(all.getCurrentIndex()));
    }

    @Test
    public void formatsTimes() {
        // Minutes and two-digit seconds, dropping part seconds, so 999 ms is 0:00; hours appear
        // from one hour up, 3,609,000 ms being 1 h 0 min 9 s.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65_000));
        assertEquals("1:00:09", TimeFormatter.format(3_609_000));
    }
}
