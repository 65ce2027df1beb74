/*
 * Robolectric tests that start the app through Launcher and check first-run help, creating
 * dictation, audio and video items, drawer filtering, sorting, and settings. The helpers read the
 * screen from the lines of Launcher.screen, using the "title: ", "row: ", "drawer: " and "welcome:
 * " prefixes. editor records the editor start in mEditorIntent and close answers it, so each item
 * needs editor before close. media registers a one-minute duration for a file that is never
 * created and answers the FAB's picker with its URI.
 */
package com.dorbero.transcriber.gui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbero.transcriber.Launcher;
import com.dorbero.transcriber.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1, J3, J4, J5 and J25, each driven from the launcher; plus the editor's blank-title rule. */
@RunWith(RobolectricTestRunner.class)
public class MainListJobsTest {

    /**
     * The editor start recorded by editor and answered by close.
     */
    private ShadowActivity.IntentForResult mEditorIntent;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets preference_step so the main screen opens without help; the intro test calls
     * Launcher.start directly to get the help screen.
     */
    private static Activity launch() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("preference_step", true).commit();
        Activity main = Launcher.start();
        idle();
        return main;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The toolbar title, then each row's first word, or the welcome text. */
    private static String view(Activity main) {
        StringBuilder sb = new StringBuilder();
        for (String line : Launcher.screen(main)) {
            if (line.startsWith("title: ")) sb.append(line.substring(7)).append(':');
            if (line.startsWith("row: ")) sb.append(' ').append(line.split(" ")[1]);
            if (line.startsWith("welcome: ")) sb.append(' ').append(line.substring(9));
        }
        return sb.toString();
    }

    /**
     * Each drawer entry with its count, ending in '|', e.g. "Home 1|Audio|..." where entries
     * without items show no number.
     */
    private static String drawer(Activity main) {
        StringBuilder sb = new StringBuilder();
        for (String line : Launcher.screen(main))
            if (line.startsWith("drawer: ")) sb.append(line.substring(8)).append('|');
        return sb.toString();
    }

    /** The editor MainFragment opened for the new row. */
    private ActivityController<EditorActivity> editor(Activity main) {
        mEditorIntent = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<EditorActivity> c = Robolectric.buildActivity(EditorActivity.class, mEditorIntent.intent).setup();
        idle();
        return c;
    }

    /**
     * A null text leaves the body as the editor set it, which the media items use. idleFor also
     * advances the looper clock by two seconds, so delayed posts up to then run before the next
     * step.
     */
    private void close(Activity main, EditorActivity ed, String title, String text) {
        ((EditText) ed.findViewById(R.id.txtTitle)).setText(title);
        if (text != null) ((EditText) ed.findViewById(R.id.txtBody)).setText(text);
        ed.finish();
        idle();
        shadowOf(main).receiveResult(mEditorIntent.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void dictation(Activity main, String title, String text) {
        click(main, R.id.fab_dic);
        close(main, editor(main).get(), title, text);
    }

    /** FAB audio/video; the picker answers with a file that has a one-minute duration. */
    private ActivityController<EditorActivity> media(Activity main, int fab, String name) {
        // Media/<name> is never created. The retriever's duration is keyed by the URI data source
        // and the player's info by the file path.
        File file = new File(Environment.getExternalStorageDirectory(), "Media/" + name);
        Uri uri = Uri.fromFile(file);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(main, uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The read permission is granted before the click, and the next started activity is then
        // taken as the picker and answered with the file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(main, fab);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        return editor(main);
    }

    /**
     * Without preference_step, the first start opens HelpActivity. Next moves through four pages,
     * finishes on the last one and sets preference_step. A second start opens nothing, the
     * drawer's Help reopens it, and Skip finishes it.
     */
    @Test
    public void introPagesFourStepsAndShowsOnce() throws Exception {
        Activity main = Launcher.start();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        android.support.v4.view.ViewPager pager = help.findViewById(R.id.viewpager);
        int[] steps = {R.id.step_0, R.id.step_1, R.id.step_2, R.id.step_3};
        for (int page = 0; page < 4; page++) {
            assertEquals(page, pager.getCurrentItem());
            // On each page exactly one of the four step views has the circle_step_selected
            // background, the one matching the current page.
            for (int i = 0; i < 4; i++)
                assertEquals(i == page, shadowOf(help.findViewById(steps[i]).getBackground()).getCreatedFromResId()
                        == R.drawable.circle_step_selected);
            assertTrue(!help.isFinishing());
            click(help, R.id.btNext);
        }
        assertTrue(help.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(help).getBoolean("preference_step", false));

        Activity again = Launcher.start();
        assertNull(shadowOf(again).getNextStartedActivity());
        click(again, R.id.navigation_drawer_items_list_linearLayout_help);
        help = Robolectric.buildActivity(HelpActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
        click(help, R.id.btSkip);
        assertTrue(help.isFinishing());
    }

    @Test
    public void newDictationIsSavedInHomeAndDictation() throws Exception {
        Activity main = launch();
        click(main, R.id.fab_dic);
        EditorActivity ed = editor(main).get();
        assertEquals(EditorActivity.class.getName(), mEditorIntent.intent.getComponent().getClassName());
        close(main, ed, "Shopping", "Milk and eggs");
        // Only Home and Dictation show a count of 1; empty categories show just their name.
        assertEquals("Home 1|Audio|Video|Dictation 1|Archive|Settings|Help|", drawer(main));
        // Index 8 of the screen lines is the first row here; the row line holds the title, then
        // the text.
        String row = Launcher.screen(main).get(8);
        assertTrue(row, row.startsWith("row: Shopping Milk and eggs "));
        click(main, R.id.navigation_drawer_items_list_linearLayout_dic);
        assertEquals("Dictation: Shopping", view(main));
    }

    @Test
    public void blankTitleIsTakenFromTextOrFileOrTheRowIsDropped() throws Exception {
        Activity main = launch();
        click(main, R.id.fab_dic);
        ActivityController<EditorActivity> c = editor(main);
        c.pause().resume();            // left while still blank (e.g. to Settings), then typed
        close(main, c.get(), " ", "Hello world again");
        dictation(main, "", "0123456789");
        dictation(main, "", "");
        assertEquals(main.getString(R.string.error_dictado_save), ShadowToast.getTextOfLatestToast());
        close(main, media(main, R.id.fab_audio, "talk.mp3").get(), "", null);
        String screen = Launcher.screen(main).toString();
        assertTrue(screen, screen.contains("row: Hello wor Hello world again "));
        assertTrue(screen, screen.contains("row: 0123456789 0123456789 "));
        assertTrue(screen, screen.contains("row: talk.mp3 "));
        assertEquals("Home 3|Audio 1|Video|Dictation 2|Archive|Settings|Help|", drawer(main));
    }

    @Test
    public void drawerRowsSwitchListAndTitle() throws Exception {
        Activity main = launch();
        dictation(main, "Memo", "text");
        close(main, media(main, R.id.fab_audio, "talk.mp3").get(), "Talk", null);
        close(main, media(main, R.id.fab_video, "clip.mp4").get(), "Clip", null);
        assertEquals("Transcriber: Clip Talk Memo", view(main));
        click(main, R.id.navigation_drawer_items_list_linearLayout_audio);
        assertEquals("Audio: Talk", view(main));
        click(main, R.id.navigation_drawer_items_list_linearLayout_video);
        assertEquals("Video: Clip", view(main));
        click(main, R.id.navigation_drawer_items_list_linearLayout_dic);
        assertEquals("Dictation: Memo", view(main));
        click(main, R.id.navigation_drawer_items_list_linearLayout_archive);
        assertEquals("Archive: " + main.getString(R.string.welcome_arch), view(main));
        click(main, R.id.navigation_drawer_items_list_linearLayout_home);
        assertEquals("Home: Clip Talk Memo", view(main));
    }

    /**
     * Three dictations start newest first (Gamma Alpha Beta). The first name pick sorts A to Z and
     * the second reverses it. The first date pick lists oldest first (Beta Alpha Gamma) and the
     * second newest first.
     */
    @Test
    public void sortByNameOrDateFlipsOnSecondPick() throws Exception {
        Activity main = launch();
        dictation(main, "Beta", "older");
        dictation(main, "Alpha", "middle");
        dictation(main, "Gamma", "newest");
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        int[] keys = {R.id.action_sort_name, R.id.action_sort_name, R.id.action_sort_date, R.id.action_sort_date};
        String[] expected = {"Alpha Beta Gamma", "Gamma Beta Alpha", "Beta Alpha Gamma", "Gamma Alpha Beta"};
        assertEquals("Transcriber: Gamma Alpha Beta", view(main));
        for (int i = 0; i < keys.length; i++) {
            toolbar.getMenu().performIdentifierAction(keys[i], 0);
            idle();
            assertEquals("Transcriber: " + expected[i], view(main));
        }
    }

    /**
     * The drawer entry and the toolbar action both start SettingsActivity, whose fragment holds
     * each listed key. Setting preference_ff_time to 3000 makes one forward tap move the player
     * from 00:00 to 00:03 of 01:00, and the Menu key in the editor opens settings too.
     */
    @Test
    public void settingsOpenFromDrawerMenuAndEditorKeyAndSetTheForwardStep() throws Exception {
        Activity main = launch();
        click(main, R.id.navigation_drawer_items_list_linearLayout_settings);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertEquals(settings.getComponent(), shadowOf(main).getNextStartedActivity().getComponent());

        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        PreferenceFragment prefs = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        for (String key : new String[]{"preference_ff_time", "preference_back_time", "preference_play_time",
                "preference_stop_time", "preference_r_time", "preference_pattern", "preference_alert_beep",
                "preference_alert_rckeyboard", "preference_alert_headset", "audio_title_alignment"})
            assertNotNull(key, prefs.findPreference(key));
        ((EditTextPreference) prefs.findPreference("preference_ff_time")).setText("3000");

        EditorActivity ed = media(main, R.id.fab_audio, "talk.mp3").get();
        TextView position = ed.findViewById(R.id.lblToolbar);
        assertEquals("00:00/01:00", position.getText().toString());
        View ff = ed.findViewById(R.id.ibFF);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and place make a single tap on the forward button.
        ff.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ff.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        assertEquals("00:03/01:00", position.getText().toString());

        ed.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals(settings.getComponent(), shadowOf(ed).getNextStartedActivity().getComponent());
    }
}
