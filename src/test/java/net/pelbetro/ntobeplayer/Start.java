/*
 * Launches the app's own launcher activity and follows the chain of activities it opens, one per
 * loop step, printing each one's visible text. run() resolves the first activity, then repeatedly
 * builds it, hands its root view to collectText, and takes the intent that activity started as the
 * next step's input. collectText walks the view tree recursively and appends into the
 * StringBuilder that run() creates fresh for each activity.
 */
package net.pelbetro.ntobeplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts the app in Robolectric: launches the manifest's MAIN/LAUNCHER activity as a launcher
 * would, follows each activity it starts, and prints each one's class and the text on its screen.
 * Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // setPackage restricts the query to this application's activities, so a launcher activity
        // from another installed package cannot be picked.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0);
        // Only the first match is used; if the manifest declares no launcher activity the list is
        // empty and get(0) throws. NEW_TASK matches how a launcher starts an activity from outside
        // any task.
        intent.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The ten-step cap stops the walk when activities keep starting one another; the loop also
        // ends as soon as an activity starts nothing and the next intent is null.
        for (int step = 0; intent != null && step < 10; step++) {
            // asSubclass throws ClassCastException if the component named in the intent is not an
            // Activity.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            StringBuilder text = new StringBuilder();
            collectText(activity.getWindow().getDecorView(), text);
            System.out.println("[start] " + cls.getName() + ": "
                    + (text.length() == 0 ? "(no text)" : text.toString().trim()));
            // Takes the intent this activity started during setup, or null when it started none,
            // which ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void collectText(View view, StringBuilder out) {
        // Both INVISIBLE and GONE fail this check, so a hidden group hides the text of its whole
        // subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
