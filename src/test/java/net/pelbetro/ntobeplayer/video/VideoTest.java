/*
 * Robolectric tests for the video player activity and its subtitle parser. Each test starts
 * VideoReader through play(), which builds the activity, fires the surface callbacks by hand and
 * idles the main looper so the shadow MediaPlayer prepares and starts. The tests then drive it
 * with key events, controller clicks and dialog picks. They check the saved per-file data, the
 * preferences, the titles and the subtitle lines, moving time forward with idle() and waiting in
 * real time where the subtitle thread must act. A fresh temp directory per test holds the two
 * media files and any subtitle files written next to them.
 */
package net.pelbetro.ntobeplayer.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import net.pelbetro.ntobeplayer.R;
import net.pelbetro.ntobeplayer.TestSupport;
import net.pelbetro.ntobeplayer.utils.SmiParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;

/** Jobs 20 to 25. The host's part: the surface being created and the media's duration. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Media length in milliseconds given to every shadow player, so 120000 ms shows as "02:00" on
     * the controller and a 0..1000 seek bar maps 500 to 60000 ms.
     */
    private static final int DURATION = 120000;
    private File dir;
    private String v1;
    private String v2;
    private ActivityController<VideoReader> controller;
    private VideoReader video;

    @Before
    public void setUp() throws Exception {
        // The nanoTime suffix gives each test its own directory, so subtitle files written by one
        // test are not seen by the next; tearDown deletes it.
        dir = new File(System.getProperty("java.io.tmpdir"), "ntobevideo" + System.nanoTime());
        v1 = TestSupport.file(dir, "v1.mp4").getAbsolutePath();
        v2 = TestSupport.file(dir, "v2.mp4").getAbsolutePath();
        // Every data source the shadow player is handed prepares with DURATION, so prepare
        // succeeds without real media; tests that need a failure register an exception for one
        // source instead.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    @After
    public void tearDown() {
        TestSupport.delete(dir);
    }

    /** Started as the explorer starts it, then the surface is created. */
    private void play(String path) {
        // The list always holds v1 then v2, so opening v1 shows " (1/2)" and v2 is both the next
        // entry and the last one.
        ArrayList<String> list = new ArrayList<String>();
        list.add(v1);
        list.add(v2);
        play(new Intent().putExtra("path", path).putExtra("show_name", true).putStringArrayListExtra("filelist", list));
    }

    private void play(Intent intent) {
        // setup() takes the activity through create, start and resume; a second call to play()
        // replaces controller and video, which is how tests reopen a file after leaving it.
        controller = Robolectric.buildActivity(VideoReader.class, intent).setup();
        video = controller.get();
        SurfaceView surface = video.findViewById(R.id.screenView);
        // The fake surface never reports creation by itself, so each registered callback is told
        // the surface exists; playback begins only after this.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // The 600 ms lets the work posted after surfaceCreated run, so callers can assert on a
        // playing player straight away.
        idle(600);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private MediaPlayer media() {
        // Read fresh on each call because the activity can replace or null this field, for example
        // on unmount.
        return video.m_MediaPlayer;
    }

    private String text(int id) {
        return ((TextView) video.findViewById(id)).getText().toString();
    }

    private void keyUp(int keyCode, int scanCode) {
        // The last argument is the scan code; with KEYCODE_UNKNOWN the activity tells remote
        // buttons apart by it, as 190 and 193 do below.
        video.onKeyUp(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, 0, 0, scanCode));
        // Runs whatever the key handler posted, such as title changes, before the caller asserts.
        idle(0);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Moves the dialog's highlight to a row, as the remote's D-pad does, then clicks it. */
    private static void choose(int row) {
        ListView list = dialog().getListView();
        // The selection listener is fed before the click because the dialogs act on the
        // highlighted row.
        list.getOnItemSelectedListener().onItemSelected(list, null, row, row);
        shadowOf(dialog()).clickOnItem(row);
        // Gives the next dialog or the reopened file time to appear before the caller reads
        // dialog() again.
        idle(600);
    }

    @Test
    public void surfacePreparesAndPlaysWithTitleAndController() {
        play(v1);
        // The working dialog shown while preparing must be closed once playback starts.
        Dialog working = ReflectionHelpers.getField(video, "mDialog");
        assertFalse(working.isShowing());
        assertTrue(media().isPlaying());
        assertEquals(" v1.mp4", text(R.id.videoTitle));
        assertEquals(" (1/2)", text(R.id.videoCount));
        YouTubeMediaController bar = video.m_PlayerController;
        assertEquals(View.VISIBLE, bar.getVisibility());
        idle(10000);
        // After 10 s with no input the controller hides, and the current time, truncated to whole
        // seconds, reads "00:10".
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("02:00", ((TextView) bar.findViewById(R.id.time)).getText().toString());
        assertEquals("00:10", ((TextView) bar.findViewById(R.id.time_current)).getText().toString());

        bar.findViewById(R.id.pause).performClick();
        assertFalse(media().isPlaying());
        assertEquals(View.VISIBLE, bar.getVisibility());
        SeekBar seek = bar.findViewById(R.id.mediacontroller_progress);
        // Progress 500 of 1000 asks for half of DURATION, 60000 ms; the check allows 100 ms of
        // drift, and the seek also resumes the paused player.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 500, true);
        idle(0);
        assertTrue(Math.abs(media().getCurrentPosition() - DURATION / 2) < 100);
        assertTrue(media().isPlaying());

        bar.findViewById(R.id.player_setup).performClick();
        assertEquals("Settings", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void dataUriPlaysThatUri() {
        play(new Intent().setData(Uri.fromFile(new File(v2))));
        assertTrue(media().isPlaying());
        // With a data URI and no path extra, the stored name is the URI string, not a file path.
        assertEquals(Uri.fromFile(new File(v2)).toString(), ReflectionHelpers.getField(video, "mFileName"));
    }

    /** Plays v1 for 70 s, leaves it with Back twice and opens it again. */
    private void reopenAfterSeventySeconds() {
        play(v1);
        idle(70000);
        // Two Backs in quick succession finish the activity, which stores the position reached,
        // about 70 s here.
        keyUp(KeyEvent.KEYCODE_BACK, 0);
        keyUp(KeyEvent.KEYCODE_BACK, 0);
        assertTrue(video.isFinishing());
        play(v1);
    }

    @Test
    public void positionIsSavedAndResumeOffersYesNoAndTimeout() {
        reopenAfterSeventySeconds();
        // The row stored for v1 keeps at least the 70000 ms played before leaving.
        assertTrue(video.getData(v1).position >= 70000);
        assertEquals("Resume from where you left off?", shadowOf(dialog()).getTitle().toString());
        // The player waits while the resume question is showing.
        assertFalse(media().isPlaying());
        assertTrue(dialog().isShowing());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(media().isPlaying());
        assertTrue(media().getCurrentPosition() >= 70000);
        controller.pause();

        // Reopening without answering: after 10 s the question times out and playback starts from
        // the beginning.
        play(v1);
        assertFalse(media().isPlaying());
        idle(10000);
        assertTrue(media().isPlaying());
        assertTrue(media().getCurrentPosition() < 1000);
        // Playing on for 65 s stores a position again, so the third opening asks once more.
        idle(65000);
        controller.pause();

        play(v1);
        assertTrue(dialog().isShowing());
        // No also starts from the beginning rather than the stored position.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(media().isPlaying());
        assertTrue(media().getCurrentPosition() < 1000);
    }

    @Test
    public void fileWithoutASavedRowStartsFromTheStartAfterAResumedOne() {
        reopenAfterSeventySeconds();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Going from a resumed v1 to v2, which has no stored row, must not carry v1's offset over,
        // so v2 starts near 0.
        video.m_PlayerController.findViewById(R.id.next).performClick();
        idle(600);
        assertEquals(v2, ReflectionHelpers.getField(video, "mFileName"));
        assertTrue(media().isPlaying());
        assertTrue(media().getCurrentPosition() < 1000);
    }

    @Test
    public void controllerTimesFollowAResumedStart() {
        reopenAfterSeventySeconds();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(5000);
        SeekBar seek = video.m_PlayerController.findViewById(R.id.mediacontroller_progress);
        // Bar progress is 1000 * position / DURATION; at 75000 ms that is 625, and up to 10 steps
        // of difference is allowed.
        assertTrue(seek.getProgress() + " at " + media().getCurrentPosition(),
                Math.abs(seek.getProgress() - 1000L * media().getCurrentPosition() / DURATION) <= 10);
    }

    @Test
    public void nextAndPreviousMoveThroughTheListWithEndMessages() {
        play(v1);
        // Scan code 190 is previous; at the first entry it only shows a message in the title.
        keyUp(KeyEvent.KEYCODE_UNKNOWN, 190);
        assertEquals(" This is the first video.", text(R.id.videoTitle));
        // Scan code 193 is next, moving to v2 and the count " (2/2)".
        keyUp(KeyEvent.KEYCODE_UNKNOWN, 193);
        idle(600);
        assertEquals(v2, ReflectionHelpers.getField(video, "mFileName"));
        assertEquals(" (2/2)", text(R.id.videoCount));
        assertTrue(media().isPlaying());
        // The next button at the last entry shows a message and keeps v2.
        video.m_PlayerController.findViewById(R.id.next).performClick();
        assertEquals(" This is the last video.", text(R.id.videoTitle));
        video.m_PlayerController.findViewById(R.id.prev).performClick();
        idle(600);
        assertEquals(v1, ReflectionHelpers.getField(video, "mFileName"));
    }

    private void write(String name, String text, String charset) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // Encodes with the named charset so a test can write EUC-KR bytes that the parser must
            // then decode.
            out.write(text.getBytes(Charset.forName(charset)));
        }
    }

    /** Plays on for ms, then lets the subtitle thread's tick show the line. */
    private String subtitleAfter(long ms) {
        idle(ms);
        // The subtitle thread runs on real time, not the shadow looper, so 400 ms of real waiting
        // lets its tick write the line.
        TestSupport.waitReal(400);
        return text(R.id.fullscreen_subtitle);
    }

    private void writeSmi() throws IOException {
        // Two language classes, Korean and English, with cues at 1000 ms blanked at 3000 ms, and a
        // last blank cue at 9000 ms.
        String smi = "<SAMI>\n<HEAD>\n<STYLE TYPE=\"text/css\">\n<!--\n"
                + ".KRCC { Name: Korean; lang: ko-KR; }\n.ENCC { Name: English; lang: en-US; }\n-->\n</STYLE>\n</HEAD>\n<BODY>\n"
                + "<SYNC Start=1000><P Class=KRCC>안녕하세요\n<SYNC Start=3000><P Class=KRCC>&nbsp;\n"
                + "<SYNC Start=1000><P Class=ENCC>Hello\n<SYNC Start=3000><P Class=ENCC>&nbsp;\n"
                + "<SYNC Start=9000><P Class=ENCC>&nbsp;\n</BODY>\n</SAMI>\n";
        write("v1.smi", smi, "EUC-KR");
    }

    @Test
    public void smiCueWithAnEndLeavesAnEmptyLineAfterIt() throws Exception {
        write("v1.smi", "<SAMI>\n<BODY>\n<SYNC Start=1000 End=2000><P Class=ENCC>Bye\n<SYNC Start=9000><P Class=ENCC>Later\n<SYNC Start=9500><P Class=ENCC>&nbsp;\n</BODY>\n</SAMI>\n", "UTF-8");
        play(v1);
        // Real time for the subtitle file to be found and parsed before the media clock is moved
        // on.
        TestSupport.waitReal(1500);
        assertEquals("Bye", subtitleAfter(1500));
        // One second later the media time is past End=2000 but before the 9000 cue, so the line is
        // empty.
        assertEquals("", subtitleAfter(1000));
    }

    @Test
    public void utf8SrtIsDetectedUnderAutomaticEncoding() throws Exception {
        // The srt sits beside v2.mp4 under the same base name, which is how the player finds it.
        write("v2.srt", "1\n00:00:01,000 --> 00:00:03,000\n안녕하세요\n\n", "UTF-8");
        play(v2);
        TestSupport.waitReal(1500);
        // Srt lines keep a trailing newline, unlike the smi line in the other tests.
        assertEquals("안녕하세요\n", subtitleAfter(1500));
    }

    @Test
    public void smiSubtitlesShowInTimeWithLanguageSyncAndPosition() throws Exception {
        writeSmi();
        play(v1);
        TestSupport.waitReal(1500);
        assertEquals("안녕하세요", subtitleAfter(1500));

        keyUp(KeyEvent.KEYCODE_MENU, 0);
        video.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // Row 3 of the settings opens the language list, whose second item comes from the ENCC
        // style name.
        choose(3);
        assertEquals("English", shadowOf(dialog()).getItems()[1].toString());
        // Picking English changes the shown line and is stored as language 1 for v1.
        choose(1);
        dialog().dismiss();
        idle(0);
        TestSupport.waitReal(400);
        assertEquals("Hello", text(R.id.fullscreen_subtitle));
        assertEquals(1, video.getData(v1).language);

        // Key code 9 moves sync by +0.1 s and 8 by -0.1 s, so one 9 and two 8s give -0.1; the
        // message clears after 2 s.
        keyUp(9, 0);
        assertEquals("Sync : 0.1 Seconds.", text(R.id.fullscreen_sync));
        keyUp(8, 0);
        keyUp(8, 0);
        assertEquals("Sync : -0.1 Seconds.", text(R.id.fullscreen_sync));
        idle(2000);
        assertEquals("", text(R.id.fullscreen_sync));
        TextView line = video.findViewById(R.id.fullscreen_subtitle);
        // Key code 10 raises the subtitle's bottom padding to 20, and two presses of 13 bring it
        // down to 0.
        keyUp(10, 0);
        assertEquals(20, line.getPaddingBottom());
        keyUp(13, 0);
        keyUp(13, 0);
        assertEquals(0, line.getPaddingBottom());
        assertEquals("", subtitleAfter(2000));
    }

    @Test
    public void settingsKeepAspectRatioCommitOnClickRevertOnBackAndRepeatFollowsCompletion() throws Exception {
        writeSmi();
        play(v2);
        video.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        choose(0);
        // Row 2 of the aspect ratio list is committed as soon as it is clicked and is saved to
        // preferences.
        choose(2);
        assertEquals(2, video.getSharedPreferences("net.pelbetro.ntobeplayer.video", Context.MODE_PRIVATE).getInt("aspect_ratio", -1));
        dialog().dismiss();
        video.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        choose(0);
        ListView rows = dialog().getListView();
        // Highlighting row 3 and leaving with Back keeps the saved value at 2.
        rows.getOnItemSelectedListener().onItemSelected(rows, null, 3, 3);
        dialog().cancel();
        idle(600);
        assertEquals(2, video.getSharedPreferences("net.pelbetro.ntobeplayer.video", Context.MODE_PRIVATE).getInt("aspect_ratio", -1));

        // These clicks go through the subtitle settings to encoding row 7, which is stored per
        // file for v2.
        choose(1);
        assertEquals("Default", shadowOf(dialog()).getItems()[0].toString());
        choose(0);
        choose(2);
        choose(7);
        assertEquals(7, video.getData(v2).encoding);
        // Row 4 of the settings is repeat; option 2 makes completion of the last entry go on to
        // v1.
        choose(4);
        choose(2);
        dialog().dismiss();
        idle(0);

        // When v2 completes, play moves to v1 and v2's stored position is reset to 0.
        idle(DURATION);
        assertEquals(v1, ReflectionHelpers.getField(video, "mFileName"));
        idle(600);
        assertTrue(media().isPlaying());
        assertEquals(0, video.getData(v2).position);
        // With repeat set to 1, completion replays the same file.
        ReflectionHelpers.setField(video, "mRepeat", 1);
        idle(DURATION + 600);
        assertEquals(v1, ReflectionHelpers.getField(video, "mFileName"));
        assertTrue(media().isPlaying());
        // With repeat off, completion of the last played file finishes the activity.
        ReflectionHelpers.setField(video, "mRepeat", 0);
        idle(DURATION);
        assertTrue(video.isFinishing());
    }

    @Test
    public void repeatOneChosenByTouchReplaysAFileOpenedWithoutAList() {
        play(new Intent().putExtra("path", v1));
        video.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // Plain clicks with no highlight: row 4, then option 1, which repeats the one file opened
        // without a list.
        shadowOf(dialog()).clickOnItem(4);
        idle(600);
        shadowOf(dialog()).clickOnItem(1);
        idle(600);
        dialog().dismiss();
        idle(DURATION + 600);
        assertEquals(v1, ReflectionHelpers.getField(video, "mFileName"));
        assertTrue(media().isPlaying());
    }

    @Test
    public void fileThePlayerCannotOpenShowsTheErrorAndExits() {
        // The shadow player throws when given v1's path, so preparing fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(v1), new IOException("unreadable"));
        play(v1);
        assertEquals(video.getString(R.string.toast_video_error), ShadowToast.getTextOfLatestToast());
        assertTrue(video.isFinishing());
    }

    @Test
    public void backOnceWarnsTwiceExitsAndUnmountCloses() {
        play(v1);
        keyUp(KeyEvent.KEYCODE_BACK, 0);
        assertEquals("Press Back again to exit.", ShadowToast.getTextOfLatestToast());
        // 2.1 s is past the window for a second Back, so the next press warns again instead of
        // exiting.
        idle(2100);
        keyUp(KeyEvent.KEYCODE_BACK, 0);
        assertFalse(video.isFinishing());
        keyUp(KeyEvent.KEYCODE_BACK, 0);
        assertTrue(video.isFinishing());

        play(v2);
        // The row stored for v1 is still there after leaving and opening another file.
        assertNotNull(video.getData(v1));
        // An unmount broadcast finishes the activity and releases the player, leaving the field
        // null.
        video.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///mnt/usb")));
        idle(0);
        assertTrue(video.isFinishing());
        assertNull(video.m_MediaPlayer);
    }

    @Test
    public void parserReadsSrtFindsTheCueAtEachTimeAndHonoursTheChosenCharset() throws Exception {
        String srt = "1\n00:00:01,000 --> 00:00:02,000\nFirst\n\n2\n00:00:02,000 --> 00:00:03,000\nSecond\n\n"
                + "3\n00:00:04,000 --> 00:00:05,000\nThird\n\n";
        write("v2.srt", srt, "UTF-8");
        // The parser is given the video path and finds v2.srt next to it; with encoding index 7
        // the UTF-8 text reads correctly.
        SmiParser parser = new SmiParser(v2, new Handler(Looper.getMainLooper()), "US", 7, 0);
        TestSupport.waitReal(300);
        assertTrue(parser.isExist());
        // Before the first cue the text is empty; at 2000 ms the cue starting there wins over the
        // one ending there, and in the gap between cues it is "&nbsp;".
        assertEquals("", parser.getText(500));
        assertEquals("First\n", parser.getText(1000));
        assertEquals("Second\n", parser.getText(2000));
        assertEquals("&nbsp;", parser.getText(3500));
        assertEquals("Third\n", parser.getText(4999));
        parser.quit();

        writeSmi();
        SmiParser smi = new SmiParser(v1, new Handler(Looper.getMainLooper()), "US", 0, 0);
        TestSupport.waitReal(1200);
        assertEquals("안녕하세요", smi.getText(1500));
        // Language names come from the STYLE block's Name values, in file order.
        assertEquals("Korean", smi.langSmi.get(0).gettext());
        smi.quit();
        // Forcing encoding index 3 on the EUC-KR file must not yield the Korean text.
        SmiParser wrong = new SmiParser(v1, new Handler(Looper.getMainLooper()), "US", 3, 0);
        TestSupport.waitReal(300);
        assertFalse("안녕하세요".equals(wrong.getText(1500)));
        wrong.quit();
    }

    @Test
    public void parserKeepsCuesAtZeroAndAtTheEndTextBetweenTagsAndEucKrPastALongHeader() throws Exception {
        write("v2.srt", "1\n00:00:00,000 --> 00:00:01,000\nZero\n\n2\n00:00:01,000 --> 00:00:02,000\n<font color=red>Last</font> line", "UTF-8");
        SmiParser srt = new SmiParser(v2, new Handler(Looper.getMainLooper()), "US", 0, 0);
        TestSupport.waitReal(1200);
        // A cue starting at 0 ms is kept, and the last cue is read even though no blank line
        // follows it.
        assertEquals("Zero\n", srt.getText(0));
        // Tags inside a cue are dropped and the text around them is kept.
        assertEquals("Last line\n", srt.getText(1500));
        srt.quit();

        StringBuilder header = new StringBuilder("<SAMI>\n<HEAD>\n<STYLE TYPE=\"text/css\">\n<!--\n");
        // Forty style lines put the Korean text well into the file; with encoding index 0 it must
        // still decode as EUC-KR.
        for (int i = 0; i < 40; i++) header.append("P { margin-left: 8pt; margin-right: 8pt; }\n");
        write("v1.smi", header + "-->\n</STYLE>\n</HEAD>\n<BODY>\n<SYNC Start=1000><P Class=KRCC>안녕 <font color=red>Hi</font> there\n"
                + "<SYNC Start=2000><P Class=KRCC>&nbsp;\n</BODY>\n</SAMI>\n", "EUC-KR");
        SmiParser smi = new SmiParser(v1, new Handler(Looper.getMainLooper()), "US", 0, 0);
        TestSupport.waitReal(1200);
        assertEquals("안녕 Hi there", smi.getText(1500));
        smi.quit();
    }
}
