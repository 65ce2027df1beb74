/*
 * Robolectric tests that start MainActivity through Launcher and build items by clicking the
 * dictation FAB and filling in an EditorActivity. They then check search, the row context menu and
 * the editor's archive, export, share and Save as actions against list rows, toasts, started
 * intents and files on external storage. Started activities are only recorded by the shadows, so
 * each test builds the next activity from the recorded intent and passes results back by hand. The
 * helpers share the main field set by launch and the editing field set by edit, and they idle the
 * main looper after each step so posted work runs before an assertion.
 */
package com.dorbero.transcriber.gui;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbero.transcriber.Launcher;
import com.dorbero.transcriber.R;
import com.dorbero.transcriber.db.LabelProvider;
import com.dorbero.transcriber.db.LabelXTProvider;
import com.dorbero.transcriber.models.Label;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6-J11: search, the row menu and the editor's archive, export, share and Save as, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ListEditorJobsTest {

    /**
     * Both storage permissions; the Save as test grants them and passes them back with two results
     * of 0, which is PackageManager.PERMISSION_GRANTED.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * The Robolectric application, used for default preferences, permission grants and media data
     * sources.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by launch; every helper reads rows, dialogs and started intents from this activity.
     */
    private MainActivity main;
    /**
     * The recorded editor start from the last edit call, kept so that closeEditor can answer that
     * exact request.
     */
    private IntentForResult editing;

    /**
     * Robolectric's paused main looper runs queued messages only when idled, so clicks, list
     * rebinding and dialogs take effect only after this call.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Marks preference_step before starting so the help screen is skipped, and uses commit so the
     * value is written before the activity reads it.
     */
    private void launch(Intent intent) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_step", true).commit();
        main = (MainActivity) Launcher.start(intent).get();
        idle();
    }

    /** FAB menu > dictation, then types the title and text and closes the editor. */
    private void dictate(String title, String body) {
        main.findViewById(R.id.fab_dic).performClick();
        idle();
        // The FAB click only records the editor start; building EditorActivity from that same
        // intent gives it the extras main chose.
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        EditorActivity ed = Robolectric.buildActivity(EditorActivity.class, started.intent).setup().get();
        ((EditText) ed.findViewById(R.id.txtTitle)).setText(title);
        ((EditText) ed.findViewById(R.id.txtBody)).setText(body);
        closeEditor(ed, started);
    }

    /**
     * A menu action such as archive can already have finished the editor, so finish is called only
     * if needed. main then receives RESULT_CANCELED with no data for the editor's request, and the
     * tests read the updated list only after this.
     */
    private void closeEditor(EditorActivity ed, IntentForResult started) {
        if (!ed.isFinishing())
            ed.finish();
        idle();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idle();
    }

    /** Taps the row and opens the editor it starts. */
    private EditorActivity edit(int row) {
        // Row indices are RecyclerView child positions, newest item first in these tests, e.g.
        // after dictating Budget then Meeting notes, row 0 is Meeting notes.
        row(row).performClick();
        idle();
        editing = shadowOf(main).getNextStartedActivityForResult();
        EditorActivity ed = Robolectric.buildActivity(EditorActivity.class, editing.intent).setup().get();
        idle();
        return ed;
    }

    private View row(int i) {
        return ((RecyclerView) main.findViewById(R.id.main_recycler_view)).getChildAt(i);
    }

    /**
     * Joins the tbNombre text of each child in brackets, e.g. "[file_a][Budget]". It returns ""
     * when the RecyclerView is not visible, which the archive test uses as its empty-list result.
     */
    private String titles() {
        StringBuilder sb = new StringBuilder();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.main_recycler_view);
        if (list.getVisibility() == View.VISIBLE)
            for (int i = 0; i < list.getChildCount(); i++)
                sb.append('[').append(((TextView) row(i).findViewById(R.id.tbNombre)).getText()).append(']');
        return sb.toString();
    }

    /**
     * Sets the query, idles so the filtered rows are bound, and returns the bracketed titles that
     * remain.
     */
    private String find(EditText search, String text) {
        search.setText(text);
        idle();
        return titles();
    }

    /** Opens the row's context menu from its menu button (or a long press) and picks the entry. */
    private void rowMenu(int row, String entry) {
        // Edit is reached by a long press, the other entries by the row's ti_menu button. Both
        // paths must show the same four entries, which is asserted before the pick.
        if (entry.equals("Edit"))
            row(row).performLongClick();
        else
            row(row).findViewById(R.id.ti_menu).performClick();
        idle();
        // The latest dialog must be a platform AlertDialog with a list, otherwise the cast fails.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            titles.add(items.getAdapter().getItem(i).toString());
        assertEquals(Arrays.asList("Edit", "Share", "Save as", "Delete"), titles);
        int i = titles.indexOf(entry);
        // performItemClick needs a row view, so one is built from the adapter; the position also
        // serves as the id.
        items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
        idle();
    }

    /** In ExportAsActivity: taps the folder rows in turn, then types the name. */
    private ExportAsActivity saveAs(Intent intent, String name, int... folders) {
        ExportAsActivity ea = Robolectric.buildActivity(ExportAsActivity.class, intent).setup().get();
        idle();
        ListView lv = (ListView) ea.findViewById(R.id.lCarpetas);
        // Folder positions are clicked in order, each one entering the next level, e.g. 0 then 1
        // goes from storage into Docs.
        for (int pos : folders) {
            lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, 0);
            idle();
        }
        // A null name keeps the name ExportAsActivity filled in itself; an empty string clears it.
        if (name != null)
            ((EditText) ea.findViewById(R.id.txtFileName)).setText(name);
        return ea;
    }

    private static String read(File f) throws Exception {
        // Reads the whole file as UTF-8 so it can be compared with the expected export text.
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /**
     * The three titles show that % and _ match only themselves: "%" keeps only "Budget 50% draft",
     * and "E_A" keeps file_a but not fileXa. Matching ignores case.
     */
    @Test
    public void searchFiltersTitlesLiterallyColoursAndClears() throws Exception {
        launch(Launcher.launchIntent());
        dictate("Budget 50% draft", "Numbers");
        dictate("file_a", "one");
        dictate("fileXa", "two");

        shadowOf(main).clickMenuItem(R.id.action_search);
        idle();
        EditText search = (EditText) main.findViewById(R.id.txtSearch);
        assertTrue(search.isShown());
        assertEquals("[Budget 50% draft]", find(search, "50%"));
        assertEquals("[Budget 50% draft]", find(search, "%"));
        assertEquals("[file_a]", find(search, "E_A"));
        // After filtering, row 0 is file_a. Its title is a Spanned whose first ForegroundColorSpan
        // covers exactly the matched part, in the title's own case ("e_a").
        Spanned title = (Spanned) ((TextView) row(0).findViewById(R.id.tbNombre)).getText();
        ForegroundColorSpan colour = title.getSpans(0, title.length(), ForegroundColorSpan.class)[0];
        assertEquals("e_a", title.subSequence(title.getSpanStart(colour), title.getSpanEnd(colour)).toString());

        // Closing the search hides and empties the box and brings back all three rows, newest
        // first.
        main.findViewById(R.id.ibClose).performClick();
        idle();
        assertFalse(search.isShown());
        assertEquals("", search.getText().toString());
        assertEquals("[fileXa][file_a][Budget 50% draft]", titles());
    }

    @Test
    public void rowMenuEditsSharesSavesAsAndDeletes() throws Exception {
        launch(Launcher.launchIntent());
        dictate("Budget", "Numbers for the quarter");
        dictate("Meeting notes", "We agreed on the plan");
        // Links a new "work" label to item id 2, the second dictation, so the delete step can
        // check that its links are removed.
        int label = LabelProvider.addLabel(main.getContentResolver(), new Label(0, "work"));
        LabelXTProvider.addLabelXT(main.getContentResolver(), label, 2);

        // Row 0 is the newer Meeting notes, so its Edit must start the editor with id 2.
        rowMenu(0, "Edit");
        assertEquals(2, shadowOf(main).getNextStartedActivityForResult().intent.getIntExtra("id", 0));
        // Row 1 is Budget; the shared text is "Title: <title>\nText: <text>".
        rowMenu(1, "Share");
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Title: Budget\nText: Numbers for the quarter", share.getStringExtra(Intent.EXTRA_TEXT));

        // Save as without storage permission asks first; the grant goes on to ExportAsActivity.
        rowMenu(0, "Save as");
        // Without storage permission, Save as first starts a permission request for result.
        // Answering it with both permissions granted makes main go on to start ExportAsActivity.
        IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{0, 0}));
        idle();
        IntentForResult export = shadowOf(main).getNextStartedActivityForResult();
        // Only the low 16 bits of the recorded request code are compared, so higher bits in it do
        // not affect the check.
        assertEquals(232, export.requestCode & 0xffff);
        assertEquals("Meeting notes", export.intent.getStringExtra("fileName"));
        // Only folder position 0 is clicked and the filled-in name is kept. The file lands at the
        // storage root as "Meeting notes.txt".
        ExportAsActivity ea = saveAs(export.intent, null, 0);
        ea.findViewById(R.id.btSave).performClick();
        // ExportAsActivity's result is handed to main by hand; main then writes the file and shows
        // "Saved to" with its path.
        shadowOf(main).receiveResult(export.intent, shadowOf(ea).getResultCode(), shadowOf(ea).getResultIntent());
        idle();
        File saved = new File(Environment.getExternalStorageDirectory(), "Meeting notes.txt");
        assertEquals("Title: Meeting notes\nText: We agreed on the plan", read(saved));
        assertEquals("Saved to " + saved, ShadowToast.getTextOfLatestToast());

        // Delete asks for confirmation in a support AlertDialog. Confirming leaves only Budget and
        // removes item 2's label links.
        rowMenu(0, "Delete");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[Budget]", titles());
        assertTrue(LabelXTProvider.getLabelList(main.getContentResolver(), 2).isEmpty());
    }

    /**
     * Archive finishes the editor and moves the item from Home to the Archive list. Opened from
     * Archive, the first options item reads Unarchive, and using it moves the item back to Home.
     */
    @Test
    public void archiveAndUnarchiveFromTheEditor() throws Exception {
        launch(Launcher.launchIntent());
        dictate("Budget", "Numbers");
        EditorActivity ed = edit(0);
        shadowOf(ed).clickMenuItem(R.id.action_archived);
        // The archive action finishes the editor itself, so closeEditor will skip its own finish.
        assertTrue(ed.isFinishing());
        assertEquals("Transcription archived", ShadowToast.getTextOfLatestToast());
        closeEditor(ed, editing);
        assertEquals("", titles());
        main.findViewById(R.id.navigation_drawer_items_list_linearLayout_archive).performClick();
        idle();
        assertEquals("[Budget]", titles());

        ed = edit(0);
        assertEquals("Unarchive", shadowOf(ed).getOptionsMenu().getItem(0).getTitle().toString());
        shadowOf(ed).clickMenuItem(R.id.action_archived);
        assertEquals("Transcription unarchived", ShadowToast.getTextOfLatestToast());
        closeEditor(ed, editing);
        assertEquals("", titles());
        main.findViewById(R.id.navigation_drawer_items_list_linearLayout_home).performClick();
        idle();
        assertEquals("[Budget]", titles());
    }

    /**
     * Export writes into a Transcriber folder on external storage. The file name is the title
     * without its ':' and '/', so "Plan: 3/4" becomes "Plan 34.txt". A second export of the same
     * name becomes "Plan 34(0).txt" instead of overwriting, and the content keeps the original
     * title.
     */
    @Test
    public void exportFromTheEditorNumbersAClash() throws Exception {
        launch(Launcher.launchIntent());
        dictate("Plan: 3/4", "Step one");
        EditorActivity ed = edit(0);
        File folder = new File(Environment.getExternalStorageDirectory(), "Transcriber");
        shadowOf(ed).clickMenuItem(R.id.action_export);
        assertEquals("Saved to " + folder + "/Plan 34.txt", ShadowToast.getTextOfLatestToast());
        shadowOf(ed).clickMenuItem(R.id.action_export);
        assertEquals("Saved to " + folder + "/Plan 34(0).txt", ShadowToast.getTextOfLatestToast());
        assertEquals("Title: Plan: 3/4\nText: Step one", read(new File(folder, "Plan 34(0).txt")));
    }

    @Test
    public void shareMediaFromTheEditor() throws Exception {
        // The mp3 is an empty file. The shadows supply its 60000 ms duration and its "Interview"
        // title for this URI, and MediaInfo gives the player a 60000 ms duration with no
        // preparation delay.
        shadowOf(app).grantPermissions(STORAGE);
        File mp3 = new File(Environment.getExternalStorageDirectory(), "talk.mp3");
        mp3.getParentFile().mkdirs();
        mp3.createNewFile();
        Uri uri = Uri.fromFile(mp3);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri), MediaMetadataRetriever.METADATA_KEY_TITLE, "Interview");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Opened with the app: the import opens the editor on the new audio transcription.
        launch(new Intent(Intent.ACTION_VIEW, uri).setComponent(Launcher.launchIntent().getComponent()));
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        EditorActivity ed = Robolectric.buildActivity(EditorActivity.class, started.intent).setup().get();
        idle();
        ((EditText) ed.findViewById(R.id.txtBody)).setText("Question one");
        shadowOf(ed).clickMenuItem(R.id.action_shared);
        Intent share = shadowOf(ed).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // For media items, the shared text puts a File line with the URI between the title from
        // the metadata and the body.
        assertEquals("Title: Interview\nFile: " + uri + "\nText: Question one", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void saveAsFromTheEditorPicksFolderAndName() throws Exception {
        launch(Launcher.launchIntent());
        dictate("Budget", "Numbers");
        File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
        docs.mkdirs();
        EditorActivity ed = edit(0);
        shadowOf(ed).clickMenuItem(R.id.action_save_as);
        IntentForResult save = shadowOf(ed).getNextStartedActivityForResult();
        // The editor starts ExportAsActivity itself, so its request code is compared whole.
        assertEquals(18, save.requestCode);

        // With no folder clicked, the name is filled in from the title and Save stays disabled at
        // the top level.
        ExportAsActivity ea = saveAs(save.intent, null);
        assertEquals("Budget", ((EditText) ea.findViewById(R.id.txtFileName)).getText().toString());
        assertFalse(ea.findViewById(R.id.btSave).isEnabled());            // top level
        // A second ExportAsActivity is built from the same intent, goes into storage and then
        // Docs, and has its name cleared.
        ea = saveAs(save.intent, "", 0, 1);                                 // storage > Docs
        assertEquals("Docs", ((TextView) ea.findViewById(R.id.txtFolder)).getText().toString());
        assertFalse(ea.findViewById(R.id.btSave).isEnabled());            // empty name
        ((EditText) ea.findViewById(R.id.txtFileName)).setText("Acta.TXT");
        ea.findViewById(R.id.btSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(ea).getResultCode());
        shadowOf(ed).receiveResult(save.intent, Activity.RESULT_OK, shadowOf(ea).getResultIntent());
        idle();
        assertEquals("Title: Budget\nText: Numbers", read(new File(docs, "Acta.txt")));
        // The chosen folder is stored under preference_last_folder_export.
        assertEquals(docs.getPath(), PreferenceManager.getDefaultSharedPreferences(app).getString("preference_last_folder_export", null));
    }
}
