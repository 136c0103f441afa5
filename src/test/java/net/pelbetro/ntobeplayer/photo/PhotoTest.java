/*
 * Drives the photo viewer through Robolectric and checks fitting, EXIF rotation, browsing by key,
 * button and fling, slideshow timing and speed, background music, and the result returned on back.
 * setUp writes three real JPEGs into a fresh temp folder, the first landscape with a 90-degree
 * EXIF orientation, and open() hands that list to the viewer through a static setter before
 * building the activity. Decoding and music run on real threads, so the helpers wait in real time
 * via waitReal while also pumping the main looper. The static music playlist is cleared for each
 * test, and every media source reports 60000 ms.
 */
package net.pelbetro.ntobeplayer.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import net.pelbetro.ntobeplayer.R;
import net.pelbetro.ntobeplayer.TestSupport;
import net.pelbetro.ntobeplayer.music.MusicMediaPlayer;
import net.pelbetro.ntobeplayer.music.MusicPlayListActivity;
import net.pelbetro.ntobeplayer.utils.FileInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/** Jobs 15 to 19: view, browse and rotate, slideshow, background music, back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    private File dir;
    /**
     * The same list is passed to the viewer by open(); jpegPhotoIsTurnedByItsExifOrientation
     * appends a fourth photo before opening it.
     */
    private ArrayList<FileInfo> photos = new ArrayList<FileInfo>();
    private PhotoPlayerActivity photo;

    @Before
    public void setUp() throws Exception {
        dir = new File(System.getProperty("java.io.tmpdir"), "ntobephoto" + System.nanoTime());
        // An 800x600 image marked as rotated 90 degrees, so it should be shown taller than wide.
        TestSupport.jpeg(dir, "p0.jpg", 800, 600, ExifInterface.ORIENTATION_ROTATE_90);
        TestSupport.jpeg(dir, "p1.jpg", 40, 30, 0);
        TestSupport.jpeg(dir, "p2.jpg", 40, 30, 0);
        for (int i = 0; i < 3; i++) photos.add(new FileInfo(new File(dir, "p" + i + ".jpg")));
        // Every media source reports 60000 ms, which the end-of-list test idles just past with
        // 61000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MusicPlayListActivity.mMusicPlayList.clear();
    }

    @After
    public void tearDown() {
        TestSupport.delete(dir);
    }

    /** Started as the explorer starts it. */
    private void open(int index) {
        // The viewer reads its photos from this static list, so it must be set before the activity
        // is built.
        PhotoPlayerActivity.setPlayLists(photos);
        Intent intent = new Intent().putExtra("path", photos.get(index).getAbsolutePath()).putExtra("show_name", true);
        photo = Robolectric.buildActivity(PhotoPlayerActivity.class, intent).setup().get();
        settle();
    }

    private static void settle() {
        // Lets real threads run for 200 ms in ten 20 ms rounds, delivering what they post to the
        // main looper after each round.
        TestSupport.waitReal(200);
    }

    private Bitmap shown() {
        // The cast assumes the image view holds a BitmapDrawable; any other drawable throws
        // ClassCastException.
        return ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.id_photo_img_1)).getDrawable()).getBitmap();
    }

    private int index() {
        return ReflectionHelpers.getField(photo, "curPhotIdx");
    }

    private void key(int keyCode) {
        photo.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        settle();
    }

    private void click(int id) {
        photo.findViewById(id).performClick();
        settle();
    }

    private MusicMediaPlayer music() {
        return ReflectionHelpers.getField(photo, "mMediaPlayer");
    }

    @Test
    public void photoFitsTheScreenWithExifRotationAndShowsTitleForThreeSeconds() {
        open(0);
        Bitmap bitmap = shown();
        // The 800x600 photo turned 90 degrees must come out taller than wide, and a height below
        // 800 shows it was scaled down to fit the screen.
        assertTrue(bitmap.getWidth() + "x" + bitmap.getHeight(), bitmap.getHeight() > bitmap.getWidth());
        assertTrue(bitmap.getHeight() < 800);
        TextView title = photo.findViewById(R.id.videoTitle);
        TextView count = photo.findViewById(R.id.videoCount);
        // Title and counter both start with a space, and the counter is 1-based: the first of 3
        // photos shows " (1/3)".
        assertEquals(" p0.jpg", title.getText().toString());
        assertEquals(" (1/3)", count.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        // After 3000 ms of looper time both labels are expected to be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.INVISIBLE, title.getVisibility());
        assertEquals(View.INVISIBLE, count.getVisibility());
    }

    @Test
    public void keysButtonsAndFlingsWrapAndRotateTurnsTheBitmap() {
        // From the last of three photos, Right wraps to 0 and Left wraps back to 2; the Next and
        // Prev buttons below are expected to wrap the same way.
        open(2);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(0, index());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(2, index());

        click(R.id.id_photo_menu_next);
        assertEquals(0, index());
        click(R.id.id_photo_menu_prev);
        assertEquals(2, index());
        photo.findViewById(R.id.id_photo_menu).setVisibility(View.GONE);

        // Built directly as an inner instance of the activity, so flings can be fed in without
        // touch dispatch.
        GestureDetector.SimpleOnGestureListener gestures = photo.new SimpleGestureListener();
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        // Both events sit at the same point, so only the velocity differs: +1000 on x moves from 2
        // to 0, and -1000 moves back to 2.
        gestures.onFling(down, down, 1000f, 0f);
        settle();
        assertEquals(0, index());
        gestures.onFling(down, down, -1000f, 0f);
        settle();
        assertEquals(2, index());

        Bitmap before = shown();
        click(R.id.id_photo_menu_rotate_right);
        // A 90-degree turn swaps the sides, so the new width equals the old height.
        assertEquals(before.getHeight(), shown().getWidth());
        assertEquals(90, (int) ReflectionHelpers.getField(photo, "rotateAngle"));
        // Two left turns take the angle from 90 to -90, and the sides are swapped again relative
        // to the unrotated image.
        click(R.id.id_photo_menu_rotate_left);
        click(R.id.id_photo_menu_rotate_left);
        assertEquals(-90, (int) ReflectionHelpers.getField(photo, "rotateAngle"));
        assertEquals(before.getHeight(), shown().getWidth());
    }

    @Test
    public void slideshowStartsWithMusicAdvancesAndKeepsSpeedBetweenTwoAndNine() {
        open(0);
        click(R.id.id_photo_menu_slideshow);
        // Starting the slideshow is expected to show a toast and start music; the first advance
        // comes within 500 ms, the next within 3000 ms.
        assertEquals("Slideshow started", ShadowToast.getTextOfLatestToast());
        assertTrue(music().isPlaying());
        MediaPlayer first = ReflectionHelpers.getField(music(), "mMediaPlayer");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, index());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(2, index());

        // The speed is kept between 2 and 9 seconds, a range of 7 steps, so eight presses each way
        // run past both ends and the toasts show the limits.
        for (int i = 0; i < 8; i++) key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Slideshow every 9 s", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 8; i++) key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Slideshow every 2 s", ShadowToast.getTextOfLatestToast());
        // At 2 s per photo, 3000 ms of looper time moves from the last photo and wraps to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(0, index());

        click(R.id.id_photo_menu_slideshow);
        assertEquals("Slideshow stopped", ShadowToast.getTextOfLatestToast());
        assertFalse(music().isPlaying());
        // Once stopped, 10 s of looper time leaves the index unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertEquals(0, index());
        click(R.id.id_photo_menu_slideshow);
        // After the slideshow is started a second time, the MediaPlayer from the first run is
        // expected to be in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void backgroundMusicLoopsBuiltInTuneAndMenuControlsIt() {
        open(0);
        click(R.id.id_photo_menu_bgm);
        assertEquals(View.VISIBLE, photo.findViewById(R.id.id_photo_bgm_menu).getVisibility());
        click(R.id.id_photo_bgm_playpause);
        assertTrue(music().isPlaying());
        // With the music list empty, the built-in tune plays at position -1 and is set to loop.
        assertEquals(-1, music().getCurPosition());
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(music(), "mMediaPlayer")).isLooping());
        assertEquals(R.drawable.photo_bgm_pause, shadowOf(photo.findViewById(R.id.id_photo_bgm_playpause).getBackground()).getCreatedFromResId());
        click(R.id.id_photo_bgm_playpause);
        assertFalse(music().isPlaying());

        ImageButton repeat = photo.findViewById(R.id.id_photo_bgm_auto);
        // The background-music repeat button starts at repeat all and switches to repeat none
        // after one click.
        assertEquals(R.drawable.photo_ctrl_bt_repeat_all, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.id_photo_bgm_auto);
        assertEquals(R.drawable.photo_ctrl_bt_repeat_none, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        click(R.id.id_photo_bgm_playlist);
        assertEquals(MusicPlayListActivity.class.getName(), shadowOf(photo).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backgroundMusicPlaysThePlaylistWithPreviousAndNext() throws Exception {
        String a = TestSupport.file(dir, "a.mp3").getAbsolutePath();
        String b = TestSupport.file(dir, "b.mp3").getAbsolutePath();
        MusicPlayListActivity.mMusicPlayList.add(new FileInfo(a));
        MusicPlayListActivity.mMusicPlayList.add(new FileInfo(b));
        open(0);
        click(R.id.id_photo_menu_bgm);
        click(R.id.id_photo_bgm_playpause);
        // Playback starts at 0; Next moves to 1, and two Prev clicks go to 0 and then wrap to 1.
        assertEquals(0, music().getCurPosition());
        click(R.id.id_photo_bgm_next);
        assertEquals(1, music().getCurPosition());
        click(R.id.id_photo_bgm_prev);
        click(R.id.id_photo_bgm_prev);
        assertEquals(1, music().getCurPosition());
        assertTrue(music().isPlaying());
    }

    @Test
    public void previousOnAnEmptyListStaysAtTheStart() {
        PhotoPlayerActivity.setPlayLists(new ArrayList<FileInfo>());
        photo = Robolectric.buildActivity(PhotoPlayerActivity.class, new Intent()).setup().get();
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        // With no photos, Left is expected to leave the index at 0 instead of wrapping to -1.
        assertEquals(0, index());
    }

    @Test
    public void jpegPhotoIsTurnedByItsExifOrientation() throws Exception {
        // The .jpeg extension is expected to get the same EXIF handling as .jpg.
        photos.add(new FileInfo(TestSupport.jpeg(dir, "p3.jpeg", 80, 60, ExifInterface.ORIENTATION_ROTATE_90)));
        open(3);
        assertTrue(shown().getHeight() > shown().getWidth());
    }

    private int playPauseBackground() {
        return shadowOf(photo.findViewById(R.id.id_photo_bgm_playpause).getBackground()).getCreatedFromResId();
    }

    @Test
    public void endOfTheMusicListShowsThePlayBackground() throws Exception {
        MusicPlayListActivity.mMusicPlayList.add(new FileInfo(TestSupport.file(dir, "a.mp3").getAbsolutePath()));
        open(0);
        click(R.id.id_photo_menu_bgm);
        click(R.id.id_photo_bgm_auto);
        click(R.id.id_photo_bgm_playpause);
        assertEquals(R.drawable.photo_bgm_pause, playPauseBackground());
        // With one 60000 ms track and the repeat click switching to none, 61000 ms passes the end,
        // so playback stops and the button shows play again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(61000));
        assertFalse(music().isPlaying());
        assertEquals(R.drawable.photo_bgm_play, playPauseBackground());
    }

    @Test
    public void startingTheMusicListShowsThePauseBackground() throws Exception {
        MusicPlayListActivity.mMusicPlayList.add(new FileInfo(TestSupport.file(dir, "a.mp3").getAbsolutePath()));
        open(0);
        click(R.id.id_photo_menu_slideshow);
        // Starting the slideshow starts the music list and shows pause; stopping it shows play,
        // and the play button then restarts the music.
        assertEquals(R.drawable.photo_bgm_pause, playPauseBackground());
        click(R.id.id_photo_menu_slideshow);
        assertEquals(R.drawable.photo_bgm_play, playPauseBackground());
        click(R.id.id_photo_bgm_playpause);
        assertTrue(music().isPlaying());
        assertEquals(R.drawable.photo_bgm_pause, playPauseBackground());
    }

    @Test
    public void backWithMenusClosedReturnsThePhotoIndex() {
        open(1);
        photo.findViewById(R.id.id_photo_menu).setVisibility(View.GONE);
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        // Back with the menus closed is expected to return RESULT_OK with the viewed index under
        // "curPhotoIndex", here 1.
        assertEquals(1, shadowOf(photo).getResultIntent().getIntExtra("curPhotoIndex", -1));
    }

    @Test
    public void exifDegreesAndRotationAngles() {
        open(0);
        // Each pair is an EXIF orientation and the degrees expected for it; a horizontal flip is
        // expected to give 0 degrees.
        int[][] cases = {{ExifInterface.ORIENTATION_ROTATE_90, 90}, {ExifInterface.ORIENTATION_ROTATE_180, 180},
            {ExifInterface.ORIENTATION_ROTATE_270, 270}, {ExifInterface.ORIENTATION_FLIP_HORIZONTAL, 0}};
        for (int[] c : cases) {
            assertEquals(c[1], (int) ReflectionHelpers.callInstanceMethod(photo, "getDegreesForRotation", ClassParameter.from(int.class, c[0])));
        }
        Bitmap source = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // Turning a 40x30 bitmap by -90 gives width 30, while an angle of 0 returns the same
        // bitmap object.
        assertEquals(30, PhotoPlayerActivity.rotate(source, -90).getWidth());
        assertTrue(source == PhotoPlayerActivity.rotate(source, 0));
    }
}
