/*
 * Drives FileExplorerActivity under Robolectric against a real folder tree on the host and checks
 * listing, filtering, ordering, navigation, key handling, the sort menu, the player launches and
 * thumbnails. makeFiles builds the tree under /mnt/sdcard before each test, and removeFiles
 * deletes it, along with /mnt/sdcard and /mnt/asec if this run created them. openExplorer builds
 * the activity, fills its fields by reflection and opens /mnt. The helpers cell, title and
 * position read the grid through its adapter, while click and keyUp send events and then drain the
 * main looper so that queued work lands before the asserts. The last group of tests calls
 * FileExplorerListDialog, FileManager, FileInfo and FolderInfo directly.
 */
package net.pelbetro.ntobeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import net.pelbetro.ntobeplayer.photo.PhotoPlayerActivity;
import net.pelbetro.ntobeplayer.utils.FileInfo;
import net.pelbetro.ntobeplayer.utils.FileManager;
import net.pelbetro.ntobeplayer.utils.FolderInfo;
import net.pelbetro.ntobeplayer.utils.ImageThumbSetter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 3 to 10. The device check at the top of FileExplorerActivity.onCreate stays in force, so
 * each test sets up what the lines after it set up and drives the activity's own code from there.
 */
@RunWith(RobolectricTestRunner.class)
public class ExplorerTest {
    /**
     * Real paths on the host file system. mkdirs may create them, so the flags below record
     * whether cleanup should remove them.
     */
    private static final File SDCARD = new File("/mnt/sdcard");
    private static final File ASEC = new File("/mnt/asec");
    private boolean madeSdcard;
    private boolean madeAsec;
    /**
     * Its name gets System.nanoTime appended, so each run uses its own folder and leftovers from
     * another run do not clash.
     */
    private File root;
    private FileExplorerActivity explorer;
    private GridView grid;

    @Before
    public void makeFiles() throws Exception {
        // mkdirs returns false when the folder already exists, so removeFiles deletes only folders
        // made here.
        madeSdcard = SDCARD.mkdirs();
        // asec has to exist under /mnt so the browse test can show that it is left out of the
        // listing.
        madeAsec = ASEC.mkdirs();
        root = new File(SDCARD, "ntobetest" + System.nanoTime());
        TestSupport.file(new File(root, "b_folder"), "inner.mp3");
        new File(root, "a_folder").mkdirs();
        // Fixed times give a known order for the time sort: a_folder is older than b_folder.
        new File(root, "a_folder").setLastModified(1000000L);
        new File(root, "b_folder").setLastModified(2000000L);
        // A dot folder and a PVR folder, both of which the grid is expected to leave out.
        new File(root, ".hidden").mkdirs();
        new File(root, "PVR").mkdirs();
        TestSupport.file(root, "song.mp3");
        TestSupport.file(root, "clip.mp4");
        TestSupport.file(root, "notes.txt");
        // The only JPEG, made by TestSupport.jpeg, so the thumbnail test has an image to decode.
        // Its time of 5,000,000 is older than every png's.
        TestSupport.jpeg(root, "pic_a.jpg", 80, 60, 0).setLastModified(5000000L);
        // Twenty files pic_00.png to pic_19.png with rising times: pic_i gets 10,000,000 + i *
        // 1,000,000, so pic_19 is the newest. With pic_a.jpg that makes 21 photos.
        for (int i = 0; i < 20; i++) TestSupport.file(root, String.format("pic_%02d.png", i)).setLastModified(10000000L + i * 1000000L);
    }

    @After
    public void removeFiles() {
        TestSupport.delete(root);
        // File.delete fails and returns false if anything is still inside, so a shared folder
        // survives.
        if (madeSdcard) SDCARD.delete();
        if (madeAsec) ASEC.delete();
    }

    /** What onCreate does after the device check. */
    private void openExplorer() {
        // Only create() runs here. start, resume and visible follow once the fields are set and
        // /mnt is open.
        ActivityController<FileExplorerActivity> controller = Robolectric.buildActivity(FileExplorerActivity.class).create();
        explorer = controller.get();
        // Each field is set by reflection under the name the activity's code reads it by.
        ReflectionHelpers.setField(explorer, "mImageThumbSetter", new ImageThumbSetter(explorer.getResources()));
        explorer.setContentView(R.layout.file_explorer);
        ReflectionHelpers.setField(explorer, "mContext", explorer);
        final Handler handler = ReflectionHelpers.getField(explorer, "mHandler");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Maps a mount to handler message 400 and anything else to 300. The filter lets
                // only mount and unmount through, so anything else means an unmount.
                handler.sendEmptyMessage(Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()) ? 400 : 300);
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // The broadcasts carry file: URIs, and an IntentFilter that names no data scheme does not
        // match intents that carry data.
        filter.addDataScheme("file");
        explorer.registerReceiver(receiver, filter);
        ReflectionHelpers.setField(explorer, "mBroadcastReceiver", receiver);
        grid = explorer.findViewById(R.id.list_gridview);
        ReflectionHelpers.setField(explorer, "mGridView", grid);
        ReflectionHelpers.setField(explorer, "mFileManager", new FileManager(explorer));
        ReflectionHelpers.setField(explorer, "mTextViewPath", explorer.findViewById(R.id.textViewPath));
        // The top of browsing. The path bar shows it as "/".
        ReflectionHelpers.setField(explorer, "mInitPath", "/mnt");
        grid.setSelector(R.drawable.list_all_focus);
        // explorer.new is needed because GridViewAdapter is an inner class of the activity.
        ReflectionHelpers.setField(explorer, "mGridViewAdapter", explorer.new GridViewAdapter(explorer, 0));
        grid.setAdapter(ReflectionHelpers.getField(explorer, "mGridViewAdapter"));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The cell's path text decides the action: a "folder:" prefix means navigate, and
                // anything else goes to openFile.
                String path = ((TextView) v.findViewById(R.id.textViewCommonPath)).getText().toString();
                if (path.startsWith("folder:")) openPath(path.substring("folder:".length()));
                else ReflectionHelpers.callInstanceMethod(explorer, "openFile", ClassParameter.from(String.class, path));
            }
        });
        // Opening /mnt before start() means the first grid drawn already lists the mount points.
        openPath("/mnt");
        controller.start().resume().visible();
        // Drains the posted work so the grid and the path bar settle before any assert.
        idle();
    }

    private boolean openPath(String path) {
        return ReflectionHelpers.callInstanceMethod(explorer, "openPath", ClassParameter.from(String.class, path));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View cell(int position) {
        // Asks the adapter for a fresh view on each call, so reads do not depend on what the
        // GridView has laid out.
        return grid.getAdapter().getView(position, null, grid);
    }

    private String title(int position) {
        return ((TextView) cell(position).findViewById(R.id.textViewCommonTitle)).getText().toString();
    }

    private int position(String title) {
        for (int i = 0; i < grid.getCount(); i++) if (title.equals(title(i))) return i;
        // Returning -1 lets tests assert that an entry is absent.
        return -1;
    }

    private void click(int position) {
        // performItemClick reaches the listener set in openExplorer, which ignores the id of 0.
        grid.performItemClick(cell(position), position, 0);
        idle();
    }

    private String pathBar() {
        return ((TextView) explorer.findViewById(R.id.textViewPath)).getText().toString();
    }

    private void keyUp(int keyCode, int scanCode) {
        // Builds the event with the given scan code, so keys that have only a scan code
        // (KEYCODE_UNKNOWN) can be sent.
        explorer.onKeyUp(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, 0, 0, scanCode));
        idle();
    }

    /**
     * Clicks through /mnt, then sdcard, then the test folder, the same path a user takes.
     */
    private void openRoot() {
        openExplorer();
        click(position("sdcard"));
        click(position(root.getName()));
    }

    @Test
    public void browseListsFoldersMusicVideoPhotosAndSkipsTheRest() {
        openExplorer();
        assertEquals("/", pathBar());
        assertTrue(position("sdcard") >= 0);
        // asec exists under /mnt but must not be listed.
        assertEquals(-1, position("asec"));

        click(position("sdcard"));
        click(position(root.getName()));
        // The path bar drops the leading /mnt: /mnt/sdcard/ntobetestN is shown as
        // /sdcard/ntobetestN.
        assertEquals(root.getAbsolutePath().substring("/mnt".length()), pathBar());
        // Two folders, one music file, one video and 21 photos. notes.txt, .hidden and PVR are
        // left out.
        assertEquals(2 + 1 + 1 + 21, grid.getCount());
        // Folders come first, then music, video and photos, so index 4 is the first photo, and the
        // test expects pic_00.png there rather than pic_a.jpg.
        String[] expected = {"a_folder", "b_folder", "song.mp3", "clip.mp4", "pic_00.png"};
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], title(i));
        assertEquals(R.drawable.list_all_fileicon_folder, iconOf(0));
        assertEquals(R.drawable.list_all_fileicon_music, iconOf(2));
        assertEquals(R.drawable.list_all_fileicon_video, iconOf(3));
        assertEquals(-1, position("notes.txt"));
        assertEquals(-1, position(".hidden"));
        assertEquals(-1, position("PVR"));
    }

    private int iconOf(int position) {
        ImageView icon = cell(position).findViewById(R.id.imageViewCommon);
        // Reads which drawable resource the icon was created from, through the Robolectric shadow.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pathBarShortensMountPaths() {
        openExplorer();
        // USB paths drop /mnt and the device level under usb: /mnt/usb/sda/Movies is shown as
        // /usb/Movies.
        openPath("/mnt/usb/sda/Movies");
        assertEquals("/usb/Movies", pathBar());
        openPath("/mnt/usb");
        assertEquals("/usb", pathBar());
        openPath("/mnt/sdcard/Music");
        assertEquals("/sdcard/Music", pathBar());
    }

    @Test
    public void mountBroadcastReopensRootFromTopLevel() {
        openExplorer();
        ((TextView) explorer.findViewById(R.id.textViewPath)).setText("stale");
        // Goes through the receiver registered in openExplorer, which sends message 400.
        explorer.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/usb")));
        idle();
        assertEquals("/", pathBar());
    }

    @Test
    public void onlyTheFirstMountAfterAFullUnmountReopensRoot() {
        openRoot();
        // The unmount resets the view to "/". The first mount after it is then used up, the test
        // browses back into root, and a second mount from usb2 must leave the path unchanged.
        explorer.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///mnt/usb")));
        idle();
        assertEquals("/", pathBar());
        explorer.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/usb")));
        idle();
        click(position("sdcard"));
        click(position(root.getName()));
        explorer.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/usb2")));
        idle();
        assertEquals(root.getAbsolutePath().substring("/mnt".length()), pathBar());
    }

    @Test
    public void folderOpensBackClimbsAndTopAsksToExit() {
        openRoot();
        click(position("b_folder"));
        assertEquals("inner.mp3", title(0));
        // Back from b_folder returns to root, whose first entry is a_folder. Two more presses
        // reach sdcard and then /mnt, shown as "/".
        keyUp(KeyEvent.KEYCODE_BACK, 0);
        assertEquals("a_folder", title(0));
        keyUp(KeyEvent.KEYCODE_BACK, 0);
        keyUp(KeyEvent.KEYCODE_BACK, 0);
        assertEquals("/", pathBar());

        // Back at the top opens an exit dialog: its negative button keeps the activity, and its
        // positive button finishes it.
        keyUp(KeyEvent.KEYCODE_BACK, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(explorer.isFinishing());
        keyUp(KeyEvent.KEYCODE_BACK, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(explorer.isFinishing());
    }

    @Test
    public void backOnExitDialogFinishes() {
        openExplorer();
        keyUp(KeyEvent.KEYCODE_BACK, 0);
        // Back pressed inside the dialog finishes the activity, not just the dialog.
        ShadowAlertDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(explorer.isFinishing());
    }

    @Test
    public void scanCodesMoveSelectionByFourteen() {
        openRoot();
        // Scan code 193 moves the selection 14 forward, from 0 to 14, and then to the last of 25
        // entries, because 28 is out of range. Scan code 192 moves it 14 back, from 24 to 10.
        keyUp(KeyEvent.KEYCODE_UNKNOWN, 193);
        assertEquals(14, grid.getSelectedItemPosition());
        keyUp(KeyEvent.KEYCODE_UNKNOWN, 193);
        assertEquals(grid.getCount() - 1, grid.getSelectedItemPosition());
        keyUp(KeyEvent.KEYCODE_UNKNOWN, 192);
        assertEquals(grid.getCount() - 15, grid.getSelectedItemPosition());
    }

    @Test
    public void menuSortsByTimeOrSizeAndSamePickReversesFoldersAndPhotos() {
        openRoot();
        // The menu key starts FileExplorerListDialog with three sort choices, the current one at
        // index 0 and "Size" at index 2.
        keyUp(KeyEvent.KEYCODE_MENU, 0);
        Intent menu = shadowOf(explorer).getNextStartedActivity();
        assertEquals(FileExplorerListDialog.class.getName(), menu.getComponent().getClassName());
        assertEquals(3, menu.getIntExtra("count", 0));
        assertEquals(0, menu.getIntExtra("selectedItem", -1));
        assertEquals("Size", menu.getStringArrayListExtra("items").get(2));

        // Photos are the last 21 entries, so with 25 entries they start at index 4.
        int firstPhoto = grid.getCount() - 21;
        // Picking time (1) puts the newest first: b_folder (2,000,000) comes before a_folder, and
        // pic_19.png leads the photos.
        pick(menu, 1);
        assertEquals("b_folder", title(0));
        assertEquals("pic_19.png", title(firstPhoto));
        // Picking the same item again reverses the order: a_folder comes first, pic_a.jpg (the
        // oldest photo, at 5,000,000) leads the photos and pic_19.png comes last.
        pick(menu, 1);
        assertEquals("a_folder", title(0));
        assertEquals("pic_a.jpg", title(firstPhoto));
        assertEquals("pic_19.png", title(grid.getCount() - 1));
        // After the size pick (2), the test expects pic_a.jpg first among the photos and
        // getModeSort to report 2.
        pick(menu, 2);
        assertEquals("pic_a.jpg", title(firstPhoto));
        assertEquals(2, ((FileManager) ReflectionHelpers.getField(explorer, "mFileManager")).getModeSort());
    }

    private void pick(Intent menu, int index) {
        // Hands a result back as if the dialog had returned selectedIndex, then drains the looper
        // so the grid is rebuilt.
        shadowOf(explorer).receiveResult(menu, Activity.RESULT_OK, new Intent().putExtra("selectedIndex", index));
        idle();
    }

    @Test
    public void musicCellStartsMusicPlayer() {
        openRoot();
        // A music cell starts MusicPlayerActivity in EXPLORER mode with the file's absolute path.
        click(position("song.mp3"));
        Intent intent = shadowOf(explorer).getNextStartedActivity();
        assertEquals("net.pelbetro.ntobeplayer.music.MusicPlayerActivity", intent.getComponent().getClassName());
        assertEquals("EXPLORER", intent.getStringExtra("mode"));
        assertEquals(new File(root, "song.mp3").getAbsolutePath(), intent.getStringExtra("file"));
    }

    @Test
    public void photoCellStartsPhotoPlayerAndResultSelectsPhoto() {
        openRoot();
        click(position("pic_03.png"));
        Intent intent = shadowOf(explorer).getNextStartedActivity();
        assertEquals(PhotoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(new File(root, "pic_03.png").getAbsolutePath(), intent.getStringExtra("path"));
        assertTrue(intent.getBooleanExtra("show_name", false));
        // The photo list is passed in a static field of PhotoPlayerActivity, so the test reads it
        // there. All 21 photos are in it.
        List<FileInfo> photos = ReflectionHelpers.getStaticField(PhotoPlayerActivity.class, "mPhotoList");
        assertEquals(21, photos.size());

        // Returning curPhotoIndex 5 moves the grid selection to the cell that shows that photo's
        // name.
        shadowOf(explorer).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("curPhotoIndex", 5));
        assertEquals(photos.get(5).getFileName(), title(grid.getSelectedItemPosition()));
    }

    @Test
    public void videoCellStartsVideoReaderWithTheFolderVideos() {
        openRoot();
        click(position("clip.mp4"));
        Intent intent = shadowOf(explorer).getNextStartedActivity();
        assertEquals("net.pelbetro.ntobeplayer.video.VideoReader", intent.getComponent().getClassName());
        String clip = new File(root, "clip.mp4").getAbsolutePath();
        assertEquals(clip, intent.getStringExtra("path"));
        assertTrue(intent.getBooleanExtra("show_name", false));
        // The clicked clip, the folder's only video, is first in filelist.
        assertEquals(clip, intent.getStringArrayListExtra("filelist").get(0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoCellShowsItsThumbnail() throws Exception {
        openRoot();
        ImageView thumb = cell(position("pic_a.jpg")).findViewById(R.id.imageViewCommonImg);
        assertEquals(View.VISIBLE, thumb.getVisibility());
        // The thumbnail loads in an AsyncTask, so the test polls up to 200 times at 10 ms each,
        // about 2 s, draining the looper so onPostExecute can run.
        for (int i = 0; i < 200 && thumb.getDrawable() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertNotNull(thumb.getDrawable());
        // Loading the thumbnail writes its cache file as .thumb/<name>.jpg inside the folder.
        assertTrue(new File(root, ".thumb/pic_a.jpg.jpg").isFile());
    }

    @Test
    public void explorerTurnedAwayByTheDeviceCheckClosesCleanly() {
        // Nothing is injected here, and the test passes as long as pause, stop and destroy do not
        // throw.
        Robolectric.buildActivity(FileExplorerActivity.class).setup().pause().stop().destroy();
    }

    @Test
    public void listDialogShowsCountItemsAndReturnsTheTap() {
        ArrayList<String> items = new ArrayList<String>();
        items.add("one");
        items.add("two");
        items.add("three");
        Intent intent = new Intent().putExtra("title", "Pick").putExtra("selectedItem", 1)
                .putExtra("items", items).putExtra("count", 2);
        FileExplorerListDialog dialog = Robolectric.buildActivity(FileExplorerListDialog.class, intent).setup().get();
        assertEquals("Pick", dialog.getTitle().toString());
        ListView list = dialog.findViewById(R.id.dialogList);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // Row text is prefixed by two spaces.
        assertEquals("  two", ((TextView) row.findViewById(R.id.textViewListCellItem)).getText().toString());
        assertNotNull((RadioButton) row.findViewById(R.id.radioButtonListCellItem));

        // Tapping row 1 finishes the dialog with RESULT_OK and selectedIndex 1.
        list.performItemClick(row, 1, 1);
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(1, shadowOf(dialog).getResultIntent().getIntExtra("selectedIndex", -1));

        FileExplorerListDialog back = Robolectric.buildActivity(FileExplorerListDialog.class, intent).setup().get();
        // Back gives RESULT_CANCELED.
        back.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }

    @Test
    public void fileManagerGoesUpByMountRules() {
        // A null context, since only the path logic is exercised.
        FileManager manager = new FileManager(null);
        // Each pair holds a path and its expected up folder, with null meaning there is no way up:
        // /mnt is the top, /mnt/usb/sda1 goes straight to /mnt, ABC under it goes to /mnt/usb/
        // with a trailing slash, and Movies goes to sda1.
        String[][] cases = {
            {"/mnt", null}, {"/mnt/sdcard", "/mnt"}, {"/mnt/sdcard/Music/Old", "/mnt/sdcard/Music"},
            {"/mnt/usb/sda1", "/mnt"}, {"/mnt/usb/sda1/ABC", "/mnt/usb/"}, {"/mnt/usb/sda1/Movies", "/mnt/usb/sda1"},
        };
        for (String[] c : cases) {
            manager.openPath(FileManager.MODE_ALL, c[0], null);
            // The path is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1] != null, manager.canGoUp());
            assertEquals(c[0], c[1], manager.getUpFolder());
        }
    }

    @Test
    public void fileTypeComesFromTheNameSuffix() {
        // Matching ignores case, since Song.MP3 counts as music.
        assertTrue(new FileInfo("/m/Song.MP3").isType(FileManager.MODE_MUSIC));
        // "shorts" has no dot yet counts as video, so the type comes from how the name ends, here
        // "ts", and not from a dotted extension.
        assertTrue(new FileInfo("/m/shorts").isType(FileManager.MODE_VIDEO));
        assertTrue(new FileInfo("/m/a.jpeg").isType(FileManager.MODE_PHOTO));
        assertFalse(new FileInfo("/m/readme").isTypeAll());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thumbnailsGiveNullForNoPathOrUnreadableAudioAndFoldersCanBeScannedAgain() throws Exception {
        // A FileInfo built from a name and two numbers has no path, so its thumbnail is null.
        assertNull(new FileInfo("name", 0, 0).getThumbnail());
        File song = new File(root, "song.mp3");
        // Makes the shadow metadata retriever throw for this file, so reading the audio fails and
        // the thumbnail is null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(song.getAbsolutePath()), new IllegalArgumentException());
        assertNull(new FileInfo(song).getThumbnail());
        FolderInfo folder = new FolderInfo(root.getAbsolutePath());
        // Scanning the same folder a second time must succeed as well.
        assertTrue(folder.getDirectoryThumbnails(null));
        assertTrue(folder.getDirectoryThumbnails(null));
    }

    @Test
    public void foldersAreEqualByPath() {
        ArrayList<FolderInfo> folders = new ArrayList<FolderInfo>();
        folders.add(new FolderInfo("/mnt/a"));
        folders.add(new FolderInfo(new File("/mnt/b")));
        // indexOf uses equals, so a FolderInfo made from a File matches one made from the same
        // path string.
        assertEquals(1, folders.indexOf(new FolderInfo("/mnt/b")));
        assertEquals(-1, folders.indexOf(new FolderInfo("/mnt/c")));
        // An unscanned folder gives no thumbnail for index 0.
        assertNull(new FolderInfo("/mnt/a").getFolderThumbnail(0));
    }
}
