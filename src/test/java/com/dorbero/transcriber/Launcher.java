/*
 * Test helper that starts the app through the launch intent reported by the package manager,
 * instead of naming an activity class. launchIntent stores an ANDROID_ID in secure settings before
 * each lookup. start resolves the launcher class from that intent's component and runs it through
 * Robolectric's full setup. screen reduces the visible main screen to prefixed text lines ("title:
 * ", "drawer: ", "row: " or "welcome: ") that tests compare.
 */
package com.dorbero.transcriber;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as its host does: the launcher activity named by the manifest, on a device
 * that has an ANDROID_ID, as every real device has.
 */
public final class Launcher {

    private Launcher() {
    }

    public static Intent launchIntent() {
        Context context = RuntimeEnvironment.getApplication();
        // Written on every call, so any test that builds this intent also has the id set before an
        // activity starts.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4e60");
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> start(Intent intent) throws Exception {
        // The class comes from the launch intent's component, so whichever activity the manifest
        // marks as launcher is built; the casts are unchecked because Class.forName returns
        // Class<?>.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(
                launchIntent().getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible in turn.
        return Robolectric.buildActivity((Class<Activity>) launcher, intent).setup();
    }

    public static Activity start() throws Exception {
        return start(launchIntent()).get();
    }

    /** What the main screen shows: the toolbar title, the drawer rows and the list or welcome text. */
    public static List<String> screen(Activity activity) {
        List<String> lines = new ArrayList<>();
        lines.add("title: " + ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getTitle());
        // A drawer row counts only when it is visible and has visible text, e.g. a label row with
        // "work" and "2" becomes "drawer: work 2".
        ViewGroup drawer = (ViewGroup) activity.findViewById(R.id.navigation_drawer_linearLayout_entries_root_view);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            String row = texts(drawer.getChildAt(i)).trim();
            if (drawer.getChildAt(i).getVisibility() == View.VISIBLE && !row.isEmpty())
                lines.add("drawer: " + row);
        }
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView)
                activity.findViewById(R.id.main_recycler_view);
        // Only attached children are read, so the rows are whatever the RecyclerView has laid out;
        // the welcome text is read only while the list is hidden.
        if (list.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < list.getChildCount(); i++)
                lines.add("row: " + texts(list.getChildAt(i)).trim());
        } else {
            lines.add("welcome: " + ((TextView) activity.findViewById(R.id.lblWelcome)).getText());
        }
        return lines;
    }

    /**
     * Depth-first: each visible TextView adds its text plus one space, and a hidden view
     * contributes nothing, along with all its children.
     */
    private static String texts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            return ((TextView) view).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }
}
