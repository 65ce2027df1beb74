/*
 * End-to-end Robolectric jobs that start from the launcher activity, open an editor through the
 * dictation button, and reach the label or vocabulary screens from the editor's menu. Robolectric
 * does not hand results between activities built this way, so close and back deliver them by
 * calling receiveResult with the intent that started the child. editorIntent and started hold
 * those intents between helper calls, so a second child opened before the first returns overwrites
 * them. The helpers idle the main looper after each action so that posted work has run before the
 * asserts.
 */
package com.dorbero.transcriber.gui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbero.transcriber.Launcher;
import com.dorbero.transcriber.R;
import com.dorbero.transcriber.gui.fragments.EditorFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19-J21: labels and vocabulary, driven from the launcher through the editor and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class LabelVocabularyJobsTest {

    private Activity main;
    private Intent editorIntent;
    private Intent started;

    /**
     * Written with commit before Launcher.start, so the app already sees it set on first creation.
     */
    @Before
    public void launch() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("preference_step", true).commit();
        main = Launcher.start();
    }

    @Test
    public void j19LabelEditorLinksLabelsAndEditorShowsThem() {
        EditorActivity ed = newDictation("First");
        // The editor's label entry reads "Add label" while no label is linked, and "Change labels"
        // once one is.
        assertEquals("Add label", labelItem(ed).getTitle().toString());
        LabelEditActivity le = open(ed, R.id.action_add_label, LabelEditActivity.class);
        addLabel(le, "work");
        addLabel(le, "home");
        // Each add clears the search field through the clear listener, so the full list shows,
        // sorted by name and with both labels linked to this dictation.
        assertEquals("", search(le).getText().toString());
        assertEquals(Arrays.asList("home [x]", "work [x]"), rows(le, R.id.recycler_view));
        type(le, "or");
        // "or" leaves only "work", and its match is coloured from index 1 to 3.
        assertEquals(Arrays.asList("work [x]"), rows(le, R.id.recycler_view));
        assertColoured(list(le, R.id.recycler_view).getChildAt(0).findViewById(R.id.lbLabel), 1, 3);
        type(le, "work");
        // Typing an existing name hides the add row, so no duplicate label can be created.
        assertFalse(addRowShown(le));
        type(le, "");
        // Row 0 of the unfiltered list is "home"; its checkbox unlinks it.
        list(le, R.id.recycler_view).getChildAt(0).findViewById(R.id.cbSelect).performClick();
        idle();
        assertEquals(Arrays.asList("home [ ]", "work [x]"), rows(le, R.id.recycler_view));
        back(ed, le);
        // The editor shows linked labels with fixed padding spaces, so the expected text includes
        // them exactly.
        assertEquals("  work    ", ((TextView) ed.findViewById(R.id.txtLabels)).getText().toString());
        assertEquals("Change labels", labelItem(ed).getTitle().toString());
    }

    @Test
    public void j20DrawerLabelsListCreateAndDelete() {
        EditorActivity ed = newDictation("First");
        LabelEditActivity le = open(ed, R.id.action_add_label, LabelEditActivity.class);
        addLabel(le, "work");
        addLabel(le, "home");
        back(ed, le);
        close(ed);
        ed = newDictation("Second");
        le = open(ed, R.id.action_add_label, LabelEditActivity.class);
        addLabel(le, "urgent");
        // The full list is sorted home, urgent, work, so child 2 is "work".
        list(le, R.id.recycler_view).getChildAt(2).performClick(); // check "work"
        idle();
        back(ed, le);
        close(ed);
        // The second editor's result comes back under the fragment's next request index.
        List<String> screen = Launcher.screen(main);
        // Each count is the number of links: home and urgent one each, work two (First and
        // Second).
        assertTrue(screen.toString(), screen.containsAll(Arrays.asList("drawer: home 1", "drawer: urgent 1", "drawer: work 2")));

        ViewGroup drawer = (ViewGroup) main.findViewById(R.id.navigation_drawer_linearLayout_entries_root_view);
        // Child 9 of the drawer is work's row here; clicking it filters the main list by that
        // label and shows the label as the title.
        drawer.getChildAt(9).performClick();
        idle();
        screen = Launcher.screen(main);
        assertEquals("title: work", screen.get(0));
        assertEquals(2, count(screen, "row: "));
        ed = newDictation("Third");
        // A dictation created while the work filter is on comes already linked to work.
        assertEquals("  work    ", ((TextView) ed.findViewById(R.id.txtLabels)).getText().toString());
        close(ed);
        close(newDictation("")); // discarded: its link goes with it
        screen = Launcher.screen(main);
        // First, Second and Third are linked; the discarded empty dictation is not counted.
        assertTrue(screen.contains("drawer: work 3"));
        assertEquals(3, count(screen, "row: "));

        // Deleting the selected label asks for confirmation, then the main screen goes back to
        // Home.
        shadowOf(main).clickMenuItem(R.id.action_delete_label);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        screen = Launcher.screen(main);
        assertEquals("title: Home", screen.get(0));
        assertTrue(screen.contains("drawer: home 1"));
        // "work" is gone from the whole screen: the drawer row, the title and the rows filtered by
        // it.
        assertFalse(screen.toString(), screen.toString().contains("work")); // no row, no links left
    }

    @Test
    public void j21VocabularyAddsEditsDeletesAndEditorReloads() throws Exception {
        EditorActivity ed = newDictation("Words");
        VocabularyActivity va = open(ed, R.id.action_vocabulary, VocabularyActivity.class);
        addWord(va, "full stop", ".");
        addWord(va, "hello world", "Hello, world");
        addWord(va, "new line", "NL");
        addWord(va, "smiley", ":-)");
        addWord(va, "ab ", "x");
        // "ab " has three characters but only two after trimming, so the length rule is applied to
        // the trimmed text.
        assertEquals("The word must have at least 3 characters", ShadowToast.getTextOfLatestToast());
        addWord(va, "zzz", " ");
        // A blank replacement is rejected, and the search text stays "zzz" because the field is
        // only cleared after a successful add.
        assertEquals("Fill in both fields", ShadowToast.getTextOfLatestToast());
        assertEquals("zzz", search(va).getText().toString());
        type(va, "smiley");
        assertFalse(addRowShown(va));
        addWord(va, "smiley ", ";-)"); // the trimmed pattern exists: updated, not added
        // Rows show the pattern and then the replacement, sorted by pattern; "smiley" holds its
        // updated replacement.
        assertEquals(Arrays.asList("full stop .", "hello world Hello, world", "new line NL", "smiley ;-)"),
                rows(va, R.id.main_recycler_view));
        type(va, "ll");
        assertEquals(Arrays.asList("full stop .", "hello world Hello, world"), rows(va, R.id.main_recycler_view));
        // Row 1 is "hello world", where "ll" spans indexes 2 to 4.
        assertColoured(list(va, R.id.main_recycler_view).getChildAt(1).findViewById(R.id.lblWord), 2, 4);
        type(va, "");
        // Row 2 is "new line"; clicking it opens the edit dialog with the pattern filled in.
        list(va, R.id.main_recycler_view).getChildAt(2).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("new line", ((TextView) dialog.findViewById(R.id.tbPatron)).getText().toString());
        ((EditText) dialog.findViewById(R.id.tbReemplazo)).setText("LF");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        list(va, R.id.main_recycler_view).getChildAt(0).findViewById(R.id.ibDelete).performClick();
        idle();
        // Row 0 is "full stop"; the delete button only opens a confirmation, so all four rows
        // remain until it is accepted.
        assertEquals(4, rows(va, R.id.main_recycler_view).size()); // asks first
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("hello world Hello, world", "new line LF", "smiley ;-)"),
                rows(va, R.id.main_recycler_view));

        // Reads the editor fragment's private word list by reflection: it is still empty while the
        // vocabulary activity is open and holds the three words once RESULT_OK has been delivered.
        Field words = EditorFragment.class.getDeclaredField("mWordList");
        words.setAccessible(true);
        Object editor = ed.getSupportFragmentManager().findFragmentById(R.id.frEditorFragment);
        assertEquals(0, ((List<?>) words.get(editor)).size());
        back(ed, va);
        assertEquals(3, ((List<?>) words.get(editor)).size());
    }

    private static void idle() {
        // Runs everything posted to the main looper, such as list reloads and dialog work, before
        // the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditorActivity newDictation(String title) {
        main.findViewById(R.id.fab_dic).performClick();
        idle();
        // The editor is started for result but not created by Robolectric, so the test builds it
        // from the captured intent and keeps that intent for close.
        editorIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        EditorActivity ed = Robolectric.buildActivity(EditorActivity.class, editorIntent).setup().get();
        idle();
        ((EditText) ed.findViewById(R.id.txtTitle)).setText(title);
        return ed;
    }

    /**
     * finish sets the editor's own result code, which is then handed to main with the intent that
     * opened the editor so main refreshes its list and drawer.
     */
    private void close(EditorActivity ed) {
        ed.finish();
        idle();
        shadowOf(main).receiveResult(editorIntent, shadowOf(ed).getResultCode(), null);
        idle();
    }

    /**
     * The class check fails early when a menu id opens the wrong screen; started is kept for back.
     */
    private <T extends Activity> T open(Activity caller, int menuId, Class<T> target) {
        shadowOf(caller).clickMenuItem(menuId);
        started = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(target.getName(), started.getComponent().getClassName());
        T activity = Robolectric.buildActivity(target, started).setup().get();
        idle();
        return activity;
    }

    /**
     * ibBack calls finish, whose override sets RESULT_OK, and the test then delivers RESULT_OK to
     * the caller by hand so it reloads labels or words.
     */
    private void back(Activity caller, Activity list) {
        list.findViewById(R.id.ibBack).performClick();
        idle();
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        shadowOf(caller).receiveResult(started, Activity.RESULT_OK, null);
        idle();
    }

    /**
     * Third toolbar item, first entry of its submenu.
     */
    private static MenuItem labelItem(EditorActivity ed) {
        return ((Toolbar) ed.findViewById(R.id.toolbar)).getMenu().getItem(2).getSubMenu().getItem(0);
    }

    private static EditText search(Activity a) {
        return (EditText) a.findViewById(R.id.txtSearch);
    }

    private static void type(Activity a, String text) {
        // setText fires the search watcher, so the list refilters as if typed.
        search(a).setText(text);
        idle();
    }

    private static boolean addRowShown(Activity a) {
        return a.findViewById(R.id.rlAddWord).getVisibility() == View.VISIBLE;
    }

    /**
     * Typing the name shows the add row; for labels a click adds at once, with no dialog.
     */
    private static void addLabel(Activity a, String name) {
        type(a, name);
        assertTrue(addRowShown(a));
        a.findViewById(R.id.rlAddWord).performClick();
        idle();
    }

    /**
     * The pattern comes from the search field and the replacement from the dialog opened by the
     * add row.
     */
    private static void addWord(Activity a, String pattern, String replacement) {
        type(a, pattern);
        assertTrue(addRowShown(a));
        a.findViewById(R.id.rlAddWord).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.tbReemplazo)).setText(replacement);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void assertColoured(View view, int start, int end) {
        Spanned text = (Spanned) ((TextView) view).getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        // Exactly one colour span with the given bounds, i.e. only the search match is coloured.
        assertEquals(1, spans.length);
        assertEquals(start, text.getSpanStart(spans[0]));
        assertEquals(end, text.getSpanEnd(spans[0]));
    }

    private static RecyclerView list(Activity a, int id) {
        RecyclerView rv = (RecyclerView) a.findViewById(id);
        // A RecyclerView has no children until it is laid out; this layout shows only the rows
        // that fit in 1000×2000.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    private static List<String> rows(Activity a, int id) {
        RecyclerView rv = list(a, id);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            rows.add(texts(rv.getChildAt(i)).trim());
        return rows;
    }

    private static String texts(View v) {
        // Checked before TextView because CheckBox is a TextView; unlike Launcher's version,
        // hidden views are included.
        if (v instanceof CheckBox)
            return ((CheckBox) v).isChecked() ? "[x] " : "[ ] ";
        if (v instanceof TextView)
            return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static int count(List<String> lines, String prefix) {
        // Counts the lines that begin with the prefix, e.g. the "row: " lines of a screen.
        int n = 0;
        for (String line : lines)
            if (line.startsWith(prefix))
                n++;
        return n;
    }
}
