/*
 * Runs the app as a step-by-step walkthrough driven by the steps system property, keeping its own
 * stack of activities because Robolectric records started activities without opening them. After
 * each step the main looper is idled, settle() opens whatever the top screen started or pops
 * finished screens and hands their results back, and snapshot() prints and draws the new top
 * screen. Step ids are resolved by name through id() and found through find(), which looks in a
 * showing dialog first.
 */
package com.cylara.mobiaudit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;

/**
 * Starts the app by hand: MobiAudit under Robolectric with the stand-in server, then the steps of
 * -Dsteps (comma separated): "id" clicks the view with that id name, "id=text" types text into
 * it, "row:N" taps row N of the page's list, "menu:id" picks a toolbar menu item, "wait" lets
 * background work finish. After the start
 * and after each step it prints the view tree and writes target/manual/step-N.png (and
 * step-N-dialog.png while a dialog shows). Not run by mvn test; see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ManualRun {
    /**
     * The top is the screen steps act on; after the first push only settle() changes it.
     */
    private final ArrayDeque<Activity> stack = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        stubserver.SurveyServer.start();
        // Location and notification permissions are granted before the app starts, so it finds
        // them already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // visible() attaches and lays out the window so views get a size; draw() skips views whose
        // width is zero.
        stack.push(Robolectric.buildActivity(MobiAudit.class).setup().visible().get());
        settle();
        File out = new File("target/manual");
        out.mkdirs();
        snapshot(stack.peek(), out, 0);
        String steps = System.getProperty("steps", "");
        int n = 1;
        // An empty property gives no steps, since "".split(",") would yield one empty step.
        for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
            System.out.println("== step " + n + ": " + step);
            Activity main = stack.peek();
            if (step.equals("wait")) {
                // Forty rounds of 50 ms give background work about two seconds of real time,
                // idling each round so results it posts run on the main thread.
                for (int i = 0; i < 40; i++) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            } else if (step.startsWith("row:")) {
                android.widget.ListView list = main.findViewById(android.R.id.list);
                int row = Integer.parseInt(step.substring(4));
                // The row number serves as child index, position and id alike.
                list.performItemClick(list.getChildAt(row), row, row);
            } else if (step.startsWith("menu:")) {
                shadowOf(main).clickMenuItem(id(step.substring(5)));
            } else if (step.contains("=")) {
                // The limit of 2 keeps any later "=" in the text, so "note=a=b" types "a=b".
                String[] kv = step.split("=", 2);
                ((EditText) find(main, id(kv[0]))).setText(kv[1]);
            } else {
                find(main, id(step)).performClick();
            }
            shadowOf(Looper.getMainLooper()).idle();
            settle();
            // The top is read again rather than reusing main, because the step may have opened or
            // closed a screen.
            snapshot(stack.peek(), out, n++);
        }
    }

    /** Follows the app from screen to screen: starts what the top screen started, returns results. */
    private void settle() {
        // Repeats until a pass changes nothing, so a chain of screens is followed to its end; a
        // pending start is checked before finishing, so a screen that starts another and finishes
        // pushes the new one first.
        for (boolean moved = true; moved; ) {
            moved = false;
            Activity top = stack.peek();
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null) {
                try {
                    Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    stack.push(Robolectric.buildActivity(cls, next).setup().visible().get());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                moved = true;
            } else if (top.isFinishing() && stack.size() > 1) {
                stack.pop();
                // The finished screen's own intent serves as the request intent that receiveResult
                // matches against the parent's started activities; the idle runs what
                // onActivityResult posts.
                shadowOf(stack.peek()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                shadowOf(Looper.getMainLooper()).idle();
                moved = true;
            } else if (top.isFinishing()) {
                // The last screen finishing empties the stack and ends the walk.
                stack.pop();
                return;
            }
        }
    }

    private static int id(String name) {
        // getIdentifier returns 0 for an unknown name, so app ids are tried first and then the
        // platform's, letting names such as list or title work; a name in neither gives 0.
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.cylara.mobiaudit");
        return id != 0 ? id : RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "android");
    }

    private static View find(Activity main, int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        // A showing dialog is searched first so steps can reach its fields and buttons; otherwise
        // the activity's views are used.
        View v = d != null && d.isShowing() ? d.findViewById(id) : null;
        return v != null ? v : main.findViewById(id);
    }

    private static void snapshot(Activity main, File dir, int n) throws Exception {
        View root = main.getWindow().getDecorView();
        dump(root, "");
        draw(root, new File(dir, "step-" + n + ".png"));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("-- dialog");
            dump(d.getWindow().getDecorView(), "");
            draw(d.getWindow().getDecorView(), new File(dir, "step-" + n + "-dialog.png"));
        }
    }

    private static void draw(View v, File f) throws Exception {
        // A view that was never laid out has width 0, and Bitmap.createBitmap rejects zero sizes.
        if (v.getWidth() == 0) {
            return;
        }
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(f)) {
            // PNG is lossless, so the quality of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    private static void dump(View v, String indent) {
        // GONE and INVISIBLE views are skipped with their whole subtree, so the dump lists only
        // what is on screen.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // View.NO_ID is -1, so only views given an id get a name.
        String name = v.getId() > 0 ? safeName(v) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + (name.isEmpty() ? "" : " #" + name) + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }

    private static String safeName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
