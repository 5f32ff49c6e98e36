/*
 * Robolectric tests that start Audio456265 through Host and drive it as a user would, then read
 * back its views, its toasts, its started intents and the AudioService found in setUp. The click
 * helpers run pending services and move time forward after each action, so every assertion sees
 * what that action finished doing. Playback, the options menu, the context items, auto-play with
 * recreation and row image measuring each have their own test. The mode preferences are read from
 * the shared preferences file named after AudioActivity, under the keys PLAYLIST_MODE and
 * REPEAT_MODE.
 */
package com.telsaria.dovadobvsvdsdvhsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screen's jobs from its start, as the app joins it; the track info, ringtone and cache
 * flows behind the context items are tested with their parts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class Audio456265Test {

    /**
     * Each test assigns screen itself; the text helpers and click(int) read it, so a test must
     * start the screen before calling them.
     */
    private Audio456265 screen;
    private AudioService service;

    @Before
    public void setUp() {
        Host.setUp();
        // The same service instance is asked about playback after UI actions, such as the seek
        // position or whether it is playing or stopped.
        service = Host.service(AudioService.class);
    }

    /**
     * String.valueOf turns a null text into "null", so an assertion fails on the value instead of
     * throwing.
     */
    private String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    private String text(int id) {
        // Searching from the decor view also finds views outside the content area.
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(View view) {
        view.performClick();
        // Services started by the click run first, so the time that passes next applies to
        // playback they began.
        Host.runServices();
        // Moving 200 ms past Host.PREPARE_MILLIS lets a started track get past that delay before
        // the controls are checked.
        Host.pass(Host.PREPARE_MILLIS + 200);
    }

    private void click(int id) {
        click(screen.findViewById(id));
    }

    private String sharedText() {
        // Each call takes the next started activity off the queue, so every share must be read
        // once, in order.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void startShowsTheTitleTheTracksAndNoTrack() {
        screen = Host.start(Audio456265.class);
        assertEquals("Morning Sounds", screen.getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // Only attached children are read, so the expected five rows depend on the tall screen
        // size set in @Config.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(text(list.getChildAt(i), R.id.title));
        // The two assets and the live stream, then the podcast feed's two episodes.
        assertEquals(Arrays.asList("Morning Bells", "Morning Birds", "Telsaria Live", "Episode One - The Harbour",
                "Episode Two - The Hills"), rows);
        // With nothing playing, both times show TimeFormat.format(0), which is "0:00".
        assertEquals("No track | 0:00 | 0:00", text(R.id.track_title) + " | " + text(R.id.time_current) + " | "
                + text(R.id.time_total));
    }

    @Test
    public void playByPlayOrARowAndTheControlsFollow() {
        screen = Host.start(Audio456265.class);
        click(R.id.play);
        assertEquals("Morning Bells", text(R.id.track_title));
        RecyclerView list = screen.findViewById(R.id.recycler);
        click(list.getChildAt(1));
        // "0:03" is the total for any duration from 3000 to 3999 ms: 3000 / 1000 gives 3 seconds,
        // so 0 minutes and 03.
        assertEquals("Morning Birds | 0:03", text(R.id.track_title) + " | " + text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        Host.pass(1000);
        // One second of play gives 1000 / 1000 = 1 second, shown as "0:01".
        assertEquals("0:01", text(R.id.time_current));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // fromUser is true, so the change counts as a user seek to 2000 ms; Host.idle then lets
        // the service take it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        Host.idle();
        assertEquals(2000, service.getCurrentPosition());

        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View elapsed = screen.findViewById(R.id.time_current);
        int shown = elapsed.getVisibility();
        Host.pass(500);
        // While paused, the elapsed time changes its visibility within 500 ms.
        assertNotEquals(shown, elapsed.getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        // Next moves from row 1 to row 2, the live stream, and prev moves back.
        click(R.id.next);
        assertEquals("Telsaria Live", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Birds", text(R.id.track_title));
    }

    @Test
    public void theOptionsMenuSetsModesSharesRefreshesAndStops() {
        screen = Host.start(Audio456265.class);
        click(R.id.play);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning Bells", sharedText());

        SharedPreferences prefs = screen.getSharedPreferences("com.telsaria.dovadobvsvdsdvhsd.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on | SHUFFLE", ShadowToast.getTextOfLatestToast() + " | " + prefs.getString("PLAYLIST_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // Starting from repeat-all, two taps on the indicator end at ONE_TRACK.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track | ONE_TRACK", ShadowToast.getTextOfLatestToast() + " | "
                + prefs.getString("REPEAT_MODE", null));
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        // The indicator is checked by the resource its drawable came from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.runServices();
        assertTrue(service.isStopped());

        Toolbar toolbar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        // While a refresh is running, the menu item holds an action view; it is cleared once the
        // services have run.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        Host.runServices();
        assertNull(refresh.getActionView());
    }

    @Test
    public void eachContextItemReachesItsPart() {
        screen = Host.start(Audio456265.class);
        Host.chooseContextItem(screen, 0, 6);
        // The track info dialog appears only after its data has loaded, so the test waits for the
        // flag.
        Host.await(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Morning Bells", text(info.getWindow().getDecorView(), R.id.title_text));
        info.dismiss();
        Host.chooseContextItem(screen, 1, 4);
        assertEquals("Listening to Morning Birds", sharedText());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Context items 1, 2 and 3 map in that order to the ringtone, notification and alarm
        // types. With storage mounted and the permission granted, only the started intent is
        // checked.
        for (int group = 1; group <= 3; group++) {
            Host.chooseContextItem(screen, 0, group);
            Intent set = shadowOf(screen.getApplication()).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            assertEquals(types[group - 1], set.getIntExtra(SetRingtoneService.class.getName() + ".RINGTONE_TYPE", 0));
        }

        // Download: the bound cache service takes the episode at once.
        Host.chooseContextItem(screen, 3, 12);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Row 3 is the first episode, after the two assets and the stream; it is checked at once,
        // without running services.
        assertTrue(Host.service(AudioCacheService.class).isAvailable(((AudioListAdapter) list.getAdapter()).getItem(3).uri));
    }

    @Test
    public void autoPlayTrackPlaysOnceBoundAndTheStateSurvivesRecreation() {
        // AutoPlayTrack 1 picks row 1, Morning Birds.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 1)
                .setClass(RuntimeEnvironment.getApplication(), Audio456265.class);
        ActivityController<Audio456265> controller = Robolectric.buildActivity(Audio456265.class, launch).setup();
        screen = controller.get();
        // Time moves only after the adapter is set, so playback starts once the list exists.
        Host.await(() -> screen.recyclerView.getAdapter() != null);
        Host.pass(Host.PREPARE_MILLIS + 200);
        assertTrue(service.isPlaying());
        assertEquals("Morning Birds", service.getCurrentItem().title);

        Host.chooseContextItem(screen, 0, 6);
        Host.await(() -> screen.showingTrackInfo);
        screen = controller.recreate().get();
        Host.runServices();
        // The framework shows the track info dialog again from the saved state; Robolectric keeps
        // the screen's dialogs itself and leaves that to the test.
        screen.showDialog(2);
        assertEquals("Morning Bells", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
        assertEquals("Morning Birds", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aRowImageLimitedByAnIdThatNoAncestorHasMeasuresUnlimited() {
        screen = Host.start(Audio456265.class);
        // The parentId names the list, which is not an ancestor of an image added to the content
        // view.
        AspectRatioImageView image = new AspectRatioImageView(screen, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.heightRatio, "0.5").build());
        image.setImageResource(R.drawable.audio_row_image);
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(image);
        image.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // With exact 100 by 100 specs the height stays 100, not the ratio's 0.5 × 100 = 50.
        assertEquals(100, image.getMeasuredHeight());
    }
}
