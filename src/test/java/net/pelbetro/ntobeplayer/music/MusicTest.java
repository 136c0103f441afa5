/*
 * Drives the music player and its playlist screen through Robolectric and checks playback, tags,
 * times, cover thumbnails, repeat modes and playlist editing. Each test gets a fresh temp folder
 * with three empty .mp3 files and a text file, while the shadow media player reports a fixed
 * duration for every source. The playlist and current index are static fields on the playlist
 * activity, so setUp resets them before every test. Helpers start the activity, pump the main
 * looper with settle(), click views, and read private fields such as the player's media wrapper
 * and cover view by reflection, so renaming those fields breaks the tests.
 */
package net.pelbetro.ntobeplayer.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import net.pelbetro.ntobeplayer.R;
import net.pelbetro.ntobeplayer.TestSupport;
import net.pelbetro.ntobeplayer.utils.FileInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/** Jobs 11 to 14: play, controls, repeat, playlist. The host supplies durations and tags. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicTest {
    /**
     * Track length in milliseconds reported for every source: 180000 ms is 180 s, which the
     * total-time label shows as "3:00".
     */
    private static final int DURATION = 180000;
    private File dir;
    private String a;
    private String b;
    private String c;
    private MusicPlayerActivity player;

    @Before
    public void setUp() throws Exception {
        // The nanoTime suffix gives every test its own folder, so files from one test never show
        // up in another's listing.
        dir = new File(System.getProperty("java.io.tmpdir"), "ntobemusic" + System.nanoTime());
        a = TestSupport.file(dir, "a.mp3").getAbsolutePath();
        b = TestSupport.file(dir, "b.mp3").getAbsolutePath();
        c = TestSupport.file(dir, "c.mp3").getAbsolutePath();
        // A non-audio file in the same folder; the filelist test passes its path and expects only
        // the two .mp3 entries to join the playlist.
        TestSupport.file(dir, "notes.txt");
        // The provider answers every data source with the same duration and a preparation delay of
        // 0, so each track is prepared at once and its length is known.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Only a.mp3 gets title and artist tags; b and c have none, and the tests expect those
        // tracks to show their file names instead.
        ShadowMediaMetadataRetriever.addMetadata(a, MediaMetadataRetriever.METADATA_KEY_TITLE, "Alpha");
        ShadowMediaMetadataRetriever.addMetadata(a, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        // These fields are static, so they are cleared here before each test; otherwise entries
        // added by one test would still be in the list in the next.
        MusicPlayListActivity.mMusicPlayList.clear();
        MusicPlayListActivity.curPlayIdx = 0;
    }

    @After
    public void tearDown() {
        TestSupport.delete(dir);
    }

    private ActivityController<MusicPlayerActivity> start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so views exist and
        // playback can begin before settle() runs.
        ActivityController<MusicPlayerActivity> controller = Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup();
        player = controller.get();
        settle();
        return controller;
    }

    private Intent list(String... files) {
        ArrayList<String> paths = new ArrayList<String>();
        for (String f : files) paths.add(f);
        return new Intent().putStringArrayListExtra("filelist", paths);
    }

    /** Lets the tag and thumbnail loaders (AsyncTasks) finish and delivers their messages. */
    private static void settle() {
        // Each of the 30 rounds advances the main looper's clock by 60 ms and then sleeps 5 ms of
        // real time so background loaders can post their results. That is 1.8 s of looper time and
        // about 150 ms of wall time per call.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private MusicMediaPlayer media() {
        // Reads the activity's private player field by name; the getField call fails if the field
        // is renamed.
        return ReflectionHelpers.getField(player, "mMediaPlayer");
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        player.findViewById(id).performClick();
        settle();
    }

    private int icon(int id) {
        // The resource id the button's drawable was created from is compared with drawable ids to
        // tell which icon is shown.
        return shadowOf(((ImageButton) player.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private CoverSurfaceView cover() {
        return ReflectionHelpers.getField(player, "mCoverSurfaceView");
    }

    @Test
    public void explorerFileJoinsPlaylistAndPlaysWithTagsTimesAndCover() throws Exception {
        // The thumbnail is placed at .thumb/a.mp3.jpg next to the track; the test later expects
        // cover slot 0 to be filled from it.
        TestSupport.jpeg(new File(dir, ".thumb"), "a.mp3.jpg", 40, 40, 0);
        start(new Intent().putExtra("mode", "EXPLORER").putExtra("file", a));
        assertEquals(1, MusicPlayListActivity.mMusicPlayList.size());
        assertTrue(media().isPlaying());
        assertEquals("Alpha", text(R.id.id_track));
        assertEquals("Band", text(R.id.id_artist));
        assertEquals("3:00", text(R.id.id_totaltime));
        // Advances looper time by 18 s while the track plays, so the position, the time label and
        // the seek bar all move forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
        int position = media().getCurrentPosition();
        String shown = text(R.id.id_currenttime);
        // The label may lag the player by one second, so both values pass: at position 18000
        // either "0:18" or "0:17". The string has no zero padding, so this check only fits
        // positions from 10 to 59 seconds, which 18 s is.
        assertTrue(shown, shown.equals("0:" + position / 1000) || shown.equals("0:" + (position / 1000 - 1)));
        int progress = ((SeekBar) player.findViewById(R.id.id_music_seekbar)).getProgress();
        // The seek bar runs from 0 to 1000: at 18000 ms of 180000, 1000 * 18000 / 180000 = 100,
        // and a difference of up to 3 is tolerated.
        assertTrue(progress + " at " + position, Math.abs(progress - 1000 * position / DURATION) <= 3);
        assertFalse(cover().isThumEmpty(0));
        // The cover view is expected to sit inside the container with id id_3dcover.
        assertTrue(((View) cover().getParent()).getId() == R.id.id_3dcover);
    }

    @Test
    public void filelistPlaysThatListWithFileNamesAndPlaceholderCover() {
        // Three paths go in, but notes.txt is not kept, leaving 2 entries, with b playing first.
        start(list(b, dir + "/notes.txt", c));
        assertEquals(2, MusicPlayListActivity.mMusicPlayList.size());
        assertTrue(media().isPlaying());
        assertEquals("b.mp3", text(R.id.id_track));
        assertTrue(cover().isThumEmpty(0));
        // With no thumbnail for b, slot 0 stays empty and the view's NULL_IMG placeholder field is
        // expected to be set.
        assertNotNull(ReflectionHelpers.getField(cover(), "NULL_IMG"));
    }

    @Test
    public void playerOpenedWithAnEmptyPlaylistPausesAndCloses() {
        // Only checks that a player started with no extras survives pause, stop and destroy
        // without throwing.
        start(new Intent()).pause().stop().destroy();
    }

    @Test
    public void controlsPauseSkipWrapAndSeek() {
        start(list(a, b, c));
        click(R.id.id_music_player_playpause);
        assertFalse(media().isPlaying());
        // The test expects a click on the seek bar itself to resume playback after the pause.
        click(R.id.id_music_seekbar);
        assertTrue(media().isPlaying());

        // Starting at index 0 of three, one Next moves to 1; two more reach 2 and then wrap to 0,
        // and Prev from 0 wraps back to 2.
        click(R.id.id_music_player_next);
        assertEquals(1, media().getCurPosition());
        click(R.id.id_music_player_next);
        click(R.id.id_music_player_next);
        assertEquals(0, media().getCurPosition());
        click(R.id.id_music_player_prev);
        assertEquals(2, media().getCurPosition());
        assertTrue(media().isPlaying());
        assertEquals("c.mp3", text(R.id.id_track));

        SeekBar bar = player.findViewById(R.id.id_music_seekbar);
        // The listener is called directly with fromUser true; progress 250 of 1000 is a quarter,
        // 180000 / 4 = 45000 ms, and the check allows up to 500 ms past that.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 250, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(media().getCurrentPosition() >= DURATION / 4 && media().getCurrentPosition() < DURATION / 4 + 500);
    }

    @Test
    public void repeatCyclesWithIconAndSurvivesRestart() {
        // Repeat cycles from none to one to all, one step per click. The first activity is fully
        // destroyed before the second starts, so repeat-all being shown afterwards means the
        // setting outlives the activity instance.
        ActivityController<MusicPlayerActivity> first = start(list(a, b));
        assertEquals(R.drawable.music_player_icon_repeat_none, icon(R.id.id_music_player_auto));
        click(R.id.id_music_player_auto);
        assertEquals(R.drawable.music_player_icon_repeat_one, icon(R.id.id_music_player_auto));
        click(R.id.id_music_player_auto);
        assertEquals(R.drawable.music_player_icon_repeat_all, icon(R.id.id_music_player_auto));
        first.pause().stop().destroy();

        start(list(a, b));
        assertEquals(R.drawable.music_player_icon_repeat_all, icon(R.id.id_music_player_auto));
        // repeat all: the end of the list wraps to the first entry
        media().setCurPosition(1);
        media().play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1000));
        assertEquals(0, media().getCurPosition());
        assertTrue(media().isPlaying());
    }

    @Test
    public void repeatNoneStopsAtTheEndOfTheList() {
        start(list(a, b));
        media().setCurPosition(1);
        media().play();
        // Idling past the end of the last track with the default mode is expected to stop playback
        // and reset the time label to "0:00".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1000));
        assertFalse(media().isPlaying());
        assertEquals("0:00", text(R.id.id_currenttime));
    }

    @Test
    public void nextAndPrevFollowEachRepeatMode() {
        // This test builds the player wrapper directly, with a null first argument and a callback
        // that only counts play() calls, so no activity is involved.
        MusicPlayListActivity.mMusicPlayList.add(new FileInfo(a));
        MusicPlayListActivity.mMusicPlayList.add(new FileInfo(b));
        final int[] plays = {0};
        MusicMediaPlayerCallback callback = new MusicMediaPlayerCallback() {
            public void play() {
                plays[0]++;
            }

            public void changeCenterContentName() {
            }

            public void renewCoverFlowContent() {
            }
        };
        MusicMediaPlayer media = new MusicMediaPlayer(null, callback, MusicMediaPlayer.PLAYLIST);
        media.setCurPosition(1);
        // Mode 1 from index 1: a nextPlay(true, false) call stays on 1, while nextPlay(false,
        // true) moves on to 0.
        media.setRepeat(1);
        media.nextPlay(true, false);
        assertEquals(1, media.getCurPosition());
        media.nextPlay(false, true);
        assertEquals(0, media.getCurPosition());
        // Mode 0 from index 1: nextPlay(true, false) moves to 0, and the callback has been asked
        // to play twice in total by this point; prevPlay from 0 then wraps to 1.
        media.setRepeat(0);
        media.setCurPosition(1);
        media.nextPlay(true, false);
        assertEquals(0, media.getCurPosition());
        assertEquals(2, plays[0]);
        media.prevPlay();
        assertEquals(1, media.getCurPosition());
        // Mode 2 from index 1: nextPlay(true, false) wraps to 0, and the play count reaches 4.
        media.setRepeat(2);
        media.nextPlay(true, false);
        assertEquals(0, media.getCurPosition());
        assertEquals(4, plays[0]);
    }

    @Test
    public void timeStringUsesShortFormatUnderAnHourAndLongFromAnHour() {
        // Only create() is run here, since makeTimeString needs an instance but no visible layout.
        player = Robolectric.buildActivity(MusicPlayerActivity.class, list(a)).create().get();
        // The argument is in seconds: 65 s is 1 min 5 s, giving "1:05"; 3725 s is 1 h 2 min 5 s,
        // giving "1:02:05" once an hour is reached.
        assertEquals("1:05", ReflectionHelpers.callInstanceMethod(player, "makeTimeString", ClassParameter.from(long.class, 65L)));
        assertEquals("1:02:05", ReflectionHelpers.callInstanceMethod(player, "makeTimeString", ClassParameter.from(long.class, 3725L)));
    }

    @Test
    public void coverThumbnailBufferKeepsTheNewestAroundTheCurrentTrack() {
        // The view is given 20 slots but is expected to keep a buffer of 15 thumbnails.
        CoverSurfaceView view = new CoverSurfaceView(Robolectric.buildActivity(MusicPlayerActivity.class).get(), null, 20, new android.graphics.Bitmap[20]);
        assertEquals(15, view.getBuffSize());
        // Sixteen bitmaps go into slots 0 to 15; with room for 15, slot 0 is expected to be
        // dropped, slots 1 to 15 kept, and slot 16 never filled.
        for (int i = 0; i < 16; i++) {
            view.updateBitmap(i, android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888));
        }
        assertTrue(view.isThumEmpty(0));
        assertFalse(view.isThumEmpty(1));
        assertFalse(view.isThumEmpty(15));
        assertTrue(view.isThumEmpty(16));
    }

    @Test
    public void playlistMarksPlayingAddsChecksSelectsAllDeletesAndCancels() {
        ActivityController<MusicPlayerActivity> controller = start(new Intent().putExtra("mode", "EXPLORER").putExtra("file", a));
        Intent open = openPlaylist(controller);
        assertEquals(MusicPlayListActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(media().isPlaying());

        MusicPlayListActivity playlist = Robolectric.buildActivity(MusicPlayListActivity.class, open).setup().get();
        ListView entries = playlist.findViewById(R.id.id_music_playlist_playlist);
        ListView files = playlist.findViewById(R.id.id_music_playlist_filelist);
        ListView menu = playlist.findViewById(R.id.id_music_playlist_menulist);
        TextView first = entries.getAdapter().getView(0, null, entries).findViewById(R.id.id_music_playlist_list_text);
        assertEquals("a.mp3", first.getText().toString());
        // The entry that is playing is drawn in gray.
        assertEquals(Color.GRAY, first.getCurrentTextColor());

        tap(menu, 0); // Add: the browser opens at the last entry's folder
        assertEquals(View.VISIBLE, playlist.findViewById(R.id.id_music_playlist_filelist_layout).getVisibility());
        // The browser is expected to list 4 rows, with the "Up folder" row first and b.mp3 third.
        assertEquals(4, files.getAdapter().getCount());
        assertEquals("Up folder", rowText(files, 0));
        assertEquals("b.mp3", rowText(files, 2));
        tap(files, 2);
        tap(menu, 0); // Add again: the checked file joins
        assertEquals(2, MusicPlayListActivity.mMusicPlayList.size());
        assertEquals(b, MusicPlayListActivity.mMusicPlayList.get(1).getAbsolutePath());

        // In browser mode the menu rows mean Add, Select all and Cancel; in list mode they mean
        // Add, Delete, Select all and Cancel, as the calls below rely on.
        tap(menu, 1); // Select all in the browser
        assertTrue(playlist.mMusicPlayListFileList.get(3).isCheck());
        tap(menu, 2); // Cancel leaves the browser
        assertEquals(View.GONE, playlist.findViewById(R.id.id_music_playlist_filelist_layout).getVisibility());
        tap(menu, 0);
        // The back key is expected to close the browser the same way Cancel does.
        playlist.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, playlist.findViewById(R.id.id_music_playlist_filelist_layout).getVisibility());

        // Deleting the playing entry leaves b alone in the list, and the player is expected to
        // switch its underlying MediaPlayer to b and keep playing.
        tap(entries, 0); // check the playing entry, then Delete
        tap(menu, 1);
        settle();
        assertEquals(1, MusicPlayListActivity.mMusicPlayList.size());
        assertEquals(b, MusicPlayListActivity.mMusicPlayList.get(0).getAbsolutePath());
        MediaPlayer restarted = ReflectionHelpers.getField(media(), "mMediaPlayer");
        assertEquals(DataSource.toDataSource(b), shadowOf(restarted).getDataSource());
        assertTrue(media().isPlaying());
        assertEquals("b.mp3", text(R.id.id_track));

        tap(menu, 2); // Select all, then Delete empties the list
        tap(menu, 1);
        tap(menu, 3); // Cancel closes
        assertTrue(playlist.isFinishing());
        // Delivering RESULT_OK back to the player is expected to make the player finish as well.
        shadowOf(player).receiveResult(open, android.app.Activity.RESULT_OK, null);
        assertTrue(player.isFinishing());
    }

    /** The player's playlist button, as the user leaves the player for that screen. */
    private Intent openPlaylist(ActivityController<MusicPlayerActivity> controller) {
        // The player is paused after it starts the playlist screen, as it would be when the user
        // leaves it.
        click(R.id.id_music_player_playlist);
        Intent open = shadowOf(player).getNextStartedActivity();
        controller.pause();
        return open;
    }

    @Test
    public void deletingAnEntryAboveThePlayingOneKeepsItPlaying() {
        // The list is c, a, b; one Next makes a, at index 1, the playing track.
        ActivityController<MusicPlayerActivity> controller = start(list(c, a, b));
        click(R.id.id_music_player_next);
        MusicPlayListActivity playlist = Robolectric.buildActivity(MusicPlayListActivity.class, openPlaylist(controller)).setup().get();
        ListView entries = playlist.findViewById(R.id.id_music_playlist_playlist);
        // Deleting c, which sits above the playing entry, moves a to index 0, and a is expected to
        // still be marked as playing in gray.
        tap(entries, 0);
        tap((ListView) playlist.findViewById(R.id.id_music_playlist_menulist), 1);
        TextView first = entries.getAdapter().getView(0, null, entries).findViewById(R.id.id_music_playlist_list_text);
        assertEquals("a.mp3", first.getText().toString());
        assertEquals(Color.GRAY, first.getCurrentTextColor());
        // Resuming the player is expected to keep a as the data source instead of jumping to the
        // track now at a's old index.
        controller.resume();
        settle();
        MediaPlayer playing = ReflectionHelpers.getField(media(), "mMediaPlayer");
        assertEquals(DataSource.toDataSource(a), shadowOf(playing).getDataSource());
    }

    @Test
    public void clickedRowsShowTheirTickAtOnce() {
        ActivityController<MusicPlayerActivity> controller = start(list(a));
        MusicPlayListActivity playlist = Robolectric.buildActivity(MusicPlayListActivity.class, openPlaylist(controller)).setup().get();
        // Ticking a playlist row is expected to show on the row already on screen, not only on a
        // freshly built one.
        assertTrue(tickAfterClick(playlist.findViewById(R.id.id_music_playlist_playlist), 0, R.id.id_music_playlist_list_chk));
        tap((ListView) playlist.findViewById(R.id.id_music_playlist_menulist), 0);
        ListView files = playlist.findViewById(R.id.id_music_playlist_filelist);
        assertEquals("b.mp3", rowText(files, 2));
        // A first click on b ticks it and a second click clears the tick.
        assertTrue(tickAfterClick(files, 2, R.id.id_music_playlist_filelist_chk));
        assertFalse(tickAfterClick(files, 2, R.id.id_music_playlist_filelist_chk));
    }

    /** Clicks the row on screen and reads that row's CheckBox as the screen then shows it. */
    private static boolean tickAfterClick(ListView list, int position, int checkBoxId) {
        // getChildAt returns the row currently laid out on screen, so the check sees whether the
        // displayed view was refreshed; this needs the list to be laid out, which setup() ensures.
        list.performItemClick(list.getChildAt(position), position, position);
        settle();
        return ((CheckBox) list.getChildAt(position).findViewById(checkBoxId)).isChecked();
    }

    private static void tap(ListView list, int position) {
        // A freshly built row view is passed, so tapping works even when the row is not laid out
        // on screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    private static String rowText(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.id_music_playlist_filelist_text)).getText().toString();
    }
}
