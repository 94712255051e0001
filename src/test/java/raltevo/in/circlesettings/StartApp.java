/*
 * Launches the manifest's launcher activity under Robolectric and prints its visible text views as
 * an indented tree, then does the same for a dialog if one is still showing. The single test
 * method resolves the launcher through the package manager, builds it with `setup()`, lets pending
 * work run through `AppHost`, and hands each decor view to the recursive printer.
 */
package raltevo.in.circlesettings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric, its host here (README: "Start the app"): launches the
 * manifest's launcher activity with the real application class, does only the host's part and
 * prints what the screen shows. Not one of the tests: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Runs before any activity is built, so whatever it prepares is in place for the launch.
        AppHost.createProviders();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match only; if no activity declares the launcher category, `get(0)`
        // throws and the run fails.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        // `asSubclass` throws `ClassCastException` if the resolved class is not an `Activity`.
        Class<? extends Activity> activityClass =
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // `setup()` drives create, start, post-create, resume and visible, so the tree printed is
        // the one shown on screen.
        Activity activity = Robolectric.buildActivity(activityClass, main).setup().get();
        // The condition never holds, so nothing it checks ends the wait before the 5000 limit.
        AppHost.idleUntil(() -> false, 5000);
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView(), "");
        // The latest dialog may already be dismissed, hence the `isShowing` check before printing
        // it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==");
            print(dialog.getWindow().getDecorView(), "");
        }
    }

    /**
     * Depth-first walk: a view that is not `VISIBLE` is skipped along with its whole subtree, each
     * visible `TextView` (`Button` and `EditText` included) prints one line, and each level adds
     * two spaces; a `TextView` two groups below the decor view prints after six spaces.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Only an `EditText` with a hint set gets the suffix; every other text view prints its
            // text alone.
            String hint = view instanceof EditText && text.getHint() != null ? " (hint: " + text.getHint() + ")" : "";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText() + hint);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
