/*
 * Covers the app's entry points under Robolectric: the intro activity that hands off to the
 * explorer, its date view, the new-device popup, and the boot-started service with its mount-file
 * watcher. Each test builds the activity or service directly or reaches it through a broadcast,
 * then reads the results through shadows and through private fields read by reflection. The
 * default locale is saved when the test object is made and restored after each test, because the
 * date test switches it to Korean. The watcher test uses the real file /mnt/.mount and sleeps
 * while a background thread acts, so it depends on timing.
 */
package net.pelbetro.ntobeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.pelbetro.ntobeplayer.utils.CursorUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

/** Jobs 1, 2, 26 and 27: launch, intro date, device popup, boot service. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured before any test changes the locale.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void launcherShowsIntroTurnsCursorOffAndStartsExplorer() {
        // Only create() runs, and the asserts show that by then the intro has already started the
        // explorer and is finishing.
        Activity intro = Robolectric.buildActivity(ntobeplayerIntro.class).create().get();
        assertNotNull(intro.findViewById(R.id.id_sub_menu));
        CursorUtils cursor = ReflectionHelpers.getField(intro, "mCursorUtils");
        // Reads the cursor mode two private levels down and expects 0.
        assertEquals(0, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(cursor, "mInnoControlApi"), "mCursorMode"));
        assertTrue(intro.isFinishing());
        assertEquals(FileExplorerActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void introDateShowsKoreanWeekdayAndRefreshesOnTick() {
        Locale.setDefault(Locale.KOREA);
        Activity intro = Robolectric.buildActivity(ntobeplayerIntro.class).setup().get();
        IntroDateView date = findDateView(intro.getWindow().getDecorView());
        // Indexed by DAY_OF_WEEK - 1, because Calendar numbers Sunday as 1.
        String[] days = {"일요일", "월요일", "화요일", "수요일", "목요일", "금요일", "토요일"};
        String today = days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        assertTrue(date.getText().toString(), date.getText().toString().contains(today));

        // Clearing the text shows that the TIME_TICK broadcast is what refreshed it.
        date.setText("");
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(app.getMainLooper()).idle();
        assertTrue(date.getText().toString().contains(today));
    }

    @Test
    public void popupOkOpensScanPopupWithAnimationAndCancelCloses() {
        // With mode true the popup asks its question. OK relaunches the same action with mode
        // false to show the scanning state.
        Intent popup = new Intent("net.PelbeTro.ntobeplayer.POPUP").putExtra("mode", true);
        // The manifest must route this custom action to newDevicePopup.
        ResolveInfo info = app.getPackageManager().resolveActivity(popup, 0);
        assertEquals(newDevicePopup.class.getName(), info.activityInfo.name);

        Activity ask = Robolectric.buildActivity(newDevicePopup.class, popup).setup().get();
        ask.findViewById(R.id.id_btn_ok).performClick();
        assertTrue(ask.isFinishing());
        Intent scan = shadowOf(ask).getNextStartedActivity();
        assertEquals("net.PelbeTro.ntobeplayer.POPUP", scan.getAction());
        assertFalse(scan.getBooleanExtra("mode", true));

        Activity scanning = Robolectric.buildActivity(newDevicePopup.class, scan).setup().get();
        // Gives the window focus by hand, after which the test expects the animation to be visible
        // and running.
        scanning.onWindowFocusChanged(true);
        ImageView image = scanning.findViewById(R.id.id_animationImage);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertTrue(((AnimationDrawable) image.getBackground()).isRunning());

        Activity again = Robolectric.buildActivity(newDevicePopup.class, popup).setup().get();
        again.findViewById(R.id.id_btn_cancel).performClick();
        assertTrue(again.isFinishing());
        // Cancel finishes without starting anything.
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void bootStartsServiceWhichRegistersAndStartsWatcherOnce() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(app.getMainLooper()).idle();
        // The boot broadcast starts the service with START_SERVICE_ACTION, which must resolve to
        // ntobeService.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ntobeService.START_SERVICE_ACTION, start.getAction());
        assertEquals(ntobeService.class.getName(),
                app.getPackageManager().resolveService(start, 0).serviceInfo.name);

        ServiceController<ntobeService> controller = Robolectric.buildService(ntobeService.class, start).create();
        int registered = 0;
        // Counts the receivers for the service's own action. Exactly one means onCreate registered
        // it once.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.intentFilter.hasAction(ntobeService.START_SERVICE_ACTION)) registered++;
        }
        assertEquals(1, registered);
        controller.startCommand(0, 1);
        // A second startCommand must keep the same watcher thread, which shows the thread is
        // started only once.
        Thread watcher = ReflectionHelpers.getField(controller.get(), "mChkThread");
        assertTrue(watcher.isAlive());
        controller.startCommand(0, 2);
        assertTrue(watcher == ReflectionHelpers.getField(controller.get(), "mChkThread"));
        controller.destroy();
    }

    @Test
    public void watcherOpensThePopupEachTimeTheMountFileAppears() throws Exception {
        // A real file on the host. The service's watcher thread notices it, so the test polls for
        // the result.
        File check = new File("/mnt/.mount");
        ServiceController<ntobeService> controller = Robolectric.buildService(ntobeService.class).create().startCommand(0, 1);
        try {
            assertTrue(check.createNewFile());
            Intent popup = nextStartedActivity();
            assertEquals("net.PelbeTro.ntobeplayer.POPUP", popup.getAction());
            assertTrue(popup.getBooleanExtra("mode", false));
            // While the file stays, no second popup appears within 1.2 s. Once the file is deleted
            // and created again, a new popup does appear.
            Thread.sleep(1200);
            assertNull(shadowOf(app).getNextStartedActivity());
            check.delete();
            Thread.sleep(1200);
            check.createNewFile();
            assertNotNull(nextStartedActivity());
        } finally {
            check.delete();
            controller.destroy();
        }
    }

    private Intent nextStartedActivity() throws InterruptedException {
        Intent started = null;
        // Polls up to 40 times at 50 ms each, about 2 s, and returns null if nothing has started
        // by then.
        for (int i = 0; i < 40 && started == null; i++) {
            Thread.sleep(50);
            started = shadowOf(app).getNextStartedActivity();
        }
        return started;
    }

    /**
     * Depth-first search of the view tree for the first IntroDateView, or null if there is none.
     */
    private static IntroDateView findDateView(View view) {
        if (view instanceof IntroDateView) return (IntroDateView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                IntroDateView found = findDateView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
