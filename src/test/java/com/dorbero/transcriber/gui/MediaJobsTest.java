/*
 * Robolectric tests that drive the app's media flows from the launcher: the audio and video
 * pickers, the folder dialog, open-with intents, the editor's player, the automatic-transcription
 * link and the headset alert. Most tests follow one chain. They start MainActivity, take the
 * intent it started for a result, and build that activity with it. They then hand the result back
 * to MainActivity and read the Transcription row named by the editor intent's "id" extra. The
 * helpers share the fields main, picker, editor, editorController and player, so they must run in
 * that order: startPicker before picked, and imported or openWith before startEditor.
 */
package com.dorbero.transcriber.gui;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.*;
import android.media.*;
import android.net.Uri;
import android.os.*;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.dorbero.transcriber.Launcher;
import com.dorbero.transcriber.R;
import com.dorbero.transcriber.models.Transcription;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.content.DialogInterface.*;
import static android.content.Intent.*;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J12-J18: media pickers, folder dialog, open-with, the player, automatic transcription, headset alert. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    /** The device's MediaStore: every query answers ROWS in the columns asked for (or name, path, artist, duration). */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static, so it outlives each test; setUp clears it. Each row's length must equal the
         * cursor's column count, or MatrixCursor.addRow rejects it. The three-value rows in j12
         * and j13 therefore fit a three-column projection, and the four-value row in j15 fits the
         * default columns.
         */
        static final List<Object[]> ROWS = new ArrayList<>();
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] proj, String s, String[] a, String o) {
            // A null projection falls back to name, path, artist and duration, in that order.
            MatrixCursor c = new MatrixCursor(proj != null ? proj : new String[]{"_display_name", "_data", "artist", "duration"});
            // The URI, selection, arguments and sort order are all ignored. The picker's search
            // filter therefore cannot come from this provider, and every query sees every row.
            for (Object[] r : ROWS) c.addRow(r);
            return c;
        }
        /**
         * The remaining operations are inert, so the provider is read-only.
         */
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every file made by file() lives under this directory. Its name is the row the folder dialog
     * shows at "/".
     */
    private final File root = Environment.getExternalStorageDirectory();
    private Activity main;
    /**
     * picker is set by startPicker and read by picked; editor is set by imported and read by
     * startEditor.
     */
    private Intent picker, editor;
    private ActivityController<EditorActivity> editorController;
    /**
     * Always the most recently created MediaPlayer, because the create listener from setUp
     * overwrites it.
     */
    private MediaPlayer player;

    @Before
    public void setUp() {
        // These timings fix the player numbers the tests assert. In j16, fast-forward moves +3000
        // ms and rewind -2000 ms. The cycle test expects a pause at least 300 ms after play and a
        // step back of at most 500 ms.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_step", true)
                .putString("preference_ff_time", "3000").putString("preference_back_time", "2000")
                .putString("preference_play_time", "300").putString("preference_stop_time", "300")
                .putString("preference_r_time", "500").commit();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MediaStoreProvider.ROWS.clear();
        // Records each MediaPlayer the app builds. Tests can then check the player that replaced
        // an earlier one, and the old one's END state.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
        // Granted by default; tests that need the permission prompt deny it explicitly first.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
    }

    /**
     * Advances the paused main looper's clock by ms and runs whatever falls due, so timed UI
     * updates such as the progress label run deterministically.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets wall time pass too: list filters run on a worker thread, the cycle mode reads the clock. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 300 times, about 3 s of real sleep plus 10 ms of looper time per pass. It
        // does not fail on timeout; the caller's next assertion does.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(10);
        }
        // Runs tasks posted by the last step that made the condition true.
        idle(0);
    }

    /** A file on external storage; with a duration, the device can read and play it. */
    private Uri file(String name, String durationMs) throws Exception {
        File f = new File(root, name);
        // mkdirs covers nested names such as "Music/alpha.mp3"; for a top-level name it just finds
        // the existing root.
        f.getParentFile().mkdirs();
        // Every file gets the same two-line text. Text imports read it back, so their expected
        // text is "Hello from memo\nline two" plus a trailing newline.
        Files.write(f.toPath(), "Hello from memo\nline two".getBytes());
        Uri uri = Uri.fromFile(f);
        if (durationMs != null) {
            // Both shadows are keyed by the URI string, so only this exact address yields a
            // duration or plays. Without a duration, the file has no media metadata at all.
            ShadowMediaMetadataRetriever.addMetadata(uri.toString(), METADATA_KEY_DURATION, durationMs);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri.toString()),
                    new ShadowMediaPlayer.MediaInfo(Integer.parseInt(durationMs), 0));
        }
        return uri;
    }

    /** Type, title, path, duration and text of the transcription MainActivity opened in the editor. */
    private String imported() {
        // Returns null when MainActivity started nothing for a result, which the failure cases
        // assert. Otherwise it consumes that intent and keeps it in editor.
        idle(0);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        if (started == null)
            return null;
        editor = started.intent;
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        // A missing "id" extra reads as -1.
        Transcription t = Transcription.getTranscription(editor.getIntExtra("id", -1), main.getContentResolver());
        // Example: "1: 2 Beta song /sdcard/Music/beta.mp3 183000.0 ". The duration prints as a
        // float, and an empty text still leaves the trailing space. The tests show type 1 for
        // text, 2 for audio and 3 for video.
        return t.getId() + ": " + t.getTipo() + " " + t.getTitulo() + " " + t.getUri() + " " + t.getDuracion() + " " + t.getTexto();
    }

    private String openWith(String action, Uri uri) throws Exception {
        // Each call creates a new MainActivity and replaces main, which j18 counts as a new
        // launch.
        main = Launcher.start(Launcher.launchIntent().setAction(action).setData(uri)).get();
        return imported();
    }

    private Activity startPicker(Class<? extends Activity> type) {
        // Consumes one started-for-result intent; with none pending, .intent throws a
        // NullPointerException.
        picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), picker.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, picker).setup().get();
        // Gives the picker 100 ms of looper time to load and lay out its list before rows are
        // read.
        idle(100);
        return activity;
    }

    private String picked(Activity activity) {
        assertTrue(activity.isFinishing());
        // Replays the picker's result code and data to MainActivity against the same intent it
        // started, as a real return from the picker would.
        shadowOf(main).receiveResult(picker, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        return imported();
    }

    private EditorActivity startEditor() {
        // Needs editor from a prior imported() call; the controller is kept so tests can drive the
        // lifecycle.
        editorController = Robolectric.buildActivity(EditorActivity.class, editor).setup();
        idle(0);
        return editorController.get();
    }

    private static List<String> rows(ViewGroup list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(texts(list.getChildAt(i)).trim());
        return rows;
    }

    private static String texts(View view) {
        if (view instanceof TextView)
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + " " : "";
        String s = "";
        // Depth-first over child views; a view that is neither a TextView nor a ViewGroup adds "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            s += texts(((ViewGroup) view).getChildAt(i));
        return s;
    }

    /** The folder dialog's header, then its rows. */
    private static List<String> folder(Activity dialog) {
        ListView list = dialog.findViewById(R.id.lCarpetas);
        List<String> rows = new ArrayList<>(asList(((TextView) dialog.findViewById(R.id.txtFolder)).getText().toString()));
        // Builds each row through the adapter rather than reading laid-out children, so rows off
        // screen are counted too.
        for (int i = 0; i < list.getCount(); i++)
            rows.add(texts(list.getAdapter().getView(i, null, list)).trim());
        return rows;
    }

    private static void click(Activity dialog, int position) {
        ((ListView) dialog.findViewById(R.id.lCarpetas)).performItemClick(null, position, 0);
        idle(0);
    }

    private static void press(Activity editor, int button) {
        long t = SystemClock.uptimeMillis();
        // Sends a full down/up touch pair at the same uptime instead of calling performClick, so
        // any touch listener on the button sees both events.
        editor.findViewById(button).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        editor.findViewById(button).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(0);
    }

    private static void key(View view, int code) {
        // Sends only the key-down event.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle(0);
    }

    /** The toolbar's "position/duration" label and the seek bar's progress. */
    private static String bar(Activity editor) {
        // Example: "00:00/01:00 0". The label shows whole seconds, while the progress value moves
        // in step with player positions in milliseconds.
        return ((TextView) editor.findViewById(R.id.lblToolbar)).getText() + " "
                + ((SeekBar) editor.findViewById(R.id.sbProgress)).getProgress();
    }

    @Test
    public void j12AudioPickerListsFiltersAndImports() throws Exception {
        // Denied first, so the audio button has to ask for the permission. The grant and callback
        // with code 100 then let the picker start.
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE);
        main = Launcher.start();
        main.findViewById(R.id.fab_audio).performClick();
        assertEquals(READ_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(100, new String[]{READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Activity list = startPicker(AudioListActivity.class);
        // No rows yet, so the first picker shows its empty view.
        assertEquals(View.VISIBLE, list.findViewById(R.id.lEmpty).getVisibility());

        // Rows are path, duration in ms and artist. 65000 ms shows as "01:05" and 183000 ms as
        // "03:03".
        MediaStoreProvider.ROWS.add(new Object[]{"/sdcard/Music/alpha.mp3", "65000", "Alpha"});
        MediaStoreProvider.ROWS.add(new Object[]{"/sdcard/Music/beta.mp3", "183000", "Beta"});
        // Only beta has retriever metadata, so its import takes the title "Beta song" and duration
        // 183000 from the file rather than from the row.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/beta.mp3", METADATA_KEY_DURATION, "183000");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/beta.mp3", METADATA_KEY_TITLE, "Beta song");
        // The first picker is left unfinished; a second click starts a new one that sees the added
        // rows.
        main.findViewById(R.id.fab_audio).performClick();
        list = startPicker(AudioListActivity.class);
        RecyclerView rv = list.findViewById(R.id.recycler);
        assertEquals(asList("alpha.mp3 01:05", "beta.mp3 03:03"), rows(rv));
        ((EditText) list.findViewById(R.id.txtSearch)).setText("BET");
        // The filter runs on a worker thread, so this waits in real time for the adapter to shrink
        // to one item.
        await(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals(asList("beta.mp3 03:03"), rows(rv));
        rv.getChildAt(0).performClick();
        assertEquals("1: 2 Beta song /sdcard/Music/beta.mp3 183000.0 ", picked(list));
    }

    @Test
    public void j13VideoPickerListsFiltersAndImports() throws Exception {
        // Rows are path, duration and resolution. 3725000 ms is 1 h 2 min 5 s and shows as
        // "1:02:05", so the hours field appears only past an hour.
        MediaStoreProvider.ROWS.add(new Object[]{"/sdcard/Movies/clip.mp4", "10000", "640x480"});
        MediaStoreProvider.ROWS.add(new Object[]{"/sdcard/Movies/talk.3gp", "3725000", "1280x720"});
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Movies/talk.3gp", METADATA_KEY_DURATION, "3725000");
        main = Launcher.start();
        main.findViewById(R.id.fab_video).performClick();
        Activity list = startPicker(VideoListActivity.class);
        RecyclerView rv = list.findViewById(R.id.recycler_video);
        assertEquals(asList("clip.mp4 00:10 640x480", "talk.3gp 1:02:05 1280x720"), rows(rv));
        ((EditText) list.findViewById(R.id.txtSearch)).setText("talk");
        await(() -> rv.getAdapter().getItemCount() == 1);
        rv.getChildAt(0).performClick();
        assertEquals("1: 3 talk.3gp /sdcard/Movies/talk.3gp 3725000.0 ", picked(list));
    }

    @Test
    public void j14FolderDialogBrowsesAndImportsByKind() throws Exception {
        // None of these get metadata. The pdf, the dot-file, the jpg and the folder holding only
        // .nomedia test what the dialog lists.
        for (String f : new String[]{"Music/alpha.mp3", "Music/cover.jpg", "Movies/clip.mp4", "Empty/.nomedia",
                "memo.txt", "readme.pdf", ".hidden.mp3"})
            file(f, null);
        Uri song = file("Song.MP3", "5000");
        main = Launcher.start();
        shadowOf(main).clickMenuItem(R.id.action_folder);
        Activity dialog = startPicker(FolderDialogActivity.class);
        String storage = root.getName();
        // At "/" the header is "/" and the only row is the storage folder.
        assertEquals(asList("/", storage), folder(dialog));
        click(dialog, 0);
        // ".." comes first, then folders, then files. Only memo.txt and the upper-case Song.MP3
        // show among the files, and Empty is listed though it holds only .nomedia.
        assertEquals(asList(storage, "..", "Empty", "Movies", "Music", "memo.txt", "Song.MP3"), folder(dialog));
        // Position 3 is Music: 0 "..", 1 Empty, 2 Movies, 3 Music. cover.jpg is left out there.
        click(dialog, 3);
        assertEquals(asList("Music", "..", "alpha.mp3"), folder(dialog));
        // Position 0 is "..", which goes back up to the storage folder.
        click(dialog, 0);
        assertEquals(storage, folder(dialog).get(0));
        // Back from the storage folder returns to "/", where the storage folder is again the first
        // row; a second back finishes with RESULT_CANCELED.
        dialog.onBackPressed();
        assertEquals(asList(storage), folder(dialog).subList(1, 2));
        dialog.onBackPressed();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());

        // After entering storage, position 4 is memo.txt and position 5 is Song.MP3. The text
        // imports as type 1 with an empty title and a null address; the song imports as type 2
        // with its file path.
        String[] kinds = {"1: 1  null 0.0 Hello from memo\nline two\n", "2: 2 Song.MP3 " + song.getPath() + " 5000.0 "};
        for (int i = 0; i < 2; i++) {
            shadowOf(main).clickMenuItem(R.id.action_folder);
            dialog = startPicker(FolderDialogActivity.class);
            click(dialog, 0);
            click(dialog, 4 + i);
            assertEquals(kinds[i], picked(dialog));
        }
    }

    @Test
    public void j15OpenWithImportsOrReopens() throws Exception {
        Uri mp3 = file("talk.mp3", "60000"), bad = file("broken.mp3", null);
        // The retriever throws for the broken file, which drives the open-with error path below.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad.toString()), new IllegalArgumentException("bad"));
        String audio = "1: 2 talk.mp3 " + mp3 + " 60000.0 ";
        // Storage granted only after the start: the intent's address is still the one stored.
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE);
        ActivityController<Activity> c = Launcher.start(Launcher.launchIntent().setAction(ACTION_VIEW).setData(mp3));
        main = c.get();
        // With storage denied, the start asks for the permission, and the request shows up as a
        // for-result start with code 100.
        assertEquals(100, shadowOf(main).getNextStartedActivityForResult().requestCode);
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(100, new String[]{READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The import runs only once the activity resumes after the grant.
        c.pause().resume();
        assertEquals(audio, imported());
        // Opening the same address again returns record 1 instead of creating a second one.
        assertEquals(audio, openWith(ACTION_VIEW, mp3));
        Uri mp4 = file("clip.mp4", "10000");
        // ACTION_EDIT imports like ACTION_VIEW; a video becomes record 2 of type 3.
        assertEquals("2: 3 clip.mp4 " + mp4 + " 10000.0 ", openWith(ACTION_EDIT, mp4));
        assertEquals("3: 1  null 0.0 Hello from memo\nline two\n", openWith(ACTION_VIEW, file("memo.txt", null)));

        assertNull(openWith(ACTION_VIEW, bad));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not open the file: " + bad));
        // The screen still shows 3 after the failure, the number of records made so far.
        assertTrue(Launcher.screen(main).contains("drawer: Home 3"));
        // The failed open-with leaves no address behind for the next pick.
        Uri good = file("good.ogg", "7000");
        main.findViewById(R.id.fab_audio).performClick();
        picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(good));
        // A picker result stores the file path, while open-with stored the full URI string, as the
        // expected strings at 272 and here show.
        assertEquals("4: 2 good.ogg " + good.getPath() + " 7000.0 ", imported());
        // A provider row with no file path is refused.
        MediaStoreProvider.ROWS.add(new Object[]{"song.mp3", null, "Ann", "60000"});
        assertNull(openWith(ACTION_VIEW, Uri.parse("content://media/external/audio/media/song.mp3")));
        assertEquals(app.getString(R.string.error_invalid_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j16PlayerPlaysStepsSeeksAndSavesThePosition() throws Exception {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        openWith(ACTION_VIEW, file("talk.mp3", "60000"));
        EditorActivity ed = startEditor();
        assertEquals("00:00/01:00 0", bar(ed));
        ed.findViewById(R.id.ibPlay).performClick();
        // 2.5 s of looper time: the label reaches 00:02 and the progress starts with 24.
        idle(2500);
        assertTrue(bar(ed).startsWith("00:02/01:00 24"));
        key(ed.getWindow().getDecorView(), KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(player.isPlaying());
        // at lies between 2000 and 2999 ms, since at + 1000 shows as "00:03" below.
        int at = ((SeekBar) ed.findViewById(R.id.sbProgress)).getProgress();
        press(ed, R.id.ibFF);
        assertEquals(at + 3000, player.getCurrentPosition());
        press(ed, R.id.ibRew);
        // Rewind takes 2000 ms off the +3000 ms fast-forward, leaving at + 1000 on both the seek
        // bar and the player.
        assertEquals("00:03/01:00 " + (at + 1000) + " " + (at + 1000), bar(ed) + " " + player.getCurrentPosition());
        // DPAD_RIGHT on the seek bar moves the same 3000 ms as fast-forward: at + 1000 becomes at
        // + 4000.
        key(ed.findViewById(R.id.sbProgress), KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(at + 4000, player.getCurrentPosition());
        key(ed.getWindow().getDecorView(), KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(player.isPlaying());
        ed.findViewById(R.id.ibPlay).performClick();
        assertFalse(player.isPlaying());
        // Each resume builds a new player and releases the one it replaces.
        MediaPlayer first = player;
        // A pause/resume cycle replaces the player, so first must reach END.
        editorController.pause().resume();
        idle(0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        editorController.pause().stop().destroy();
        // Destroying the editor saves the position to record 1, compared exactly with a delta of
        // 0.
        assertEquals(at + 4000, Transcription.getTranscription(1, app.getContentResolver()).getPosicion(), 0);
        ed = startEditor();
        assertEquals(at + 4000, player.getCurrentPosition());
        // The new editor starts at the saved position: at + 4000, between 6000 and 6999, shows as
        // "00:06".
        assertEquals("00:06/01:00 " + (at + 4000), bar(ed));
    }

    @Test
    public void playerStepsClampAndCycleModePausesStepsBackAndResumes() throws Exception {
        openWith(ACTION_VIEW, file("talk.mp3", "10000"));
        EditorActivity ed = startEditor();
        // Four 3000 ms steps would reach 12000 in a 10000 ms file, but the position clamps at
        // 10000.
        for (int i = 0; i < 4; i++)
            press(ed, R.id.ibFF);
        assertEquals("00:10/00:10 10000 10000", bar(ed) + " " + player.getCurrentPosition());
        // Six 2000 ms steps back from 10000 would go below zero, but the position clamps at 0.
        for (int i = 0; i < 6; i++)
            press(ed, R.id.ibRew);
        assertEquals("00:00/00:10 0", bar(ed));

        // Starts the cycle from 3000 ms.
        press(ed, R.id.ibFF);
        shadowOf(ed).clickMenuItem(R.id.action_play_pause);
        long start = System.currentTimeMillis();
        int[] last = {0};
        // The assignment records the last playing position; since positions are never negative,
        // the right-hand test is always false and only the stop ends the wait.
        await(() -> !player.isPlaying() || (last[0] = player.getCurrentPosition()) < 0);
        long paused = System.currentTimeMillis();
        // Real wall time is measured because the cycle reads the clock; play runs at least 300 ms.
        assertTrue(paused - start >= 300);
        int back = last[0] - player.getCurrentPosition();
        // The step back comes to at most the 500 ms setting, with a 50 ms margin below it.
        assertTrue("stepped back " + back, back > 450 && back <= 500);
        await(() -> player.isPlaying());
        // Play resumes on its own after at least 250 ms.
        assertTrue(System.currentTimeMillis() - paused >= 250);
    }

    @Test
    public void j17AutomaticTranscriptionOpensItsPage() throws Exception {
        openWith(ACTION_VIEW, file("talk.mp3", "60000"));
        EditorActivity ed = startEditor();
        shadowOf(ed).clickMenuItem(R.id.action_automatic_t);
        // The menu item starts an ACTION_VIEW intent whose data is the app's string resource for
        // that page.
        Intent page = shadowOf(ed).getNextStartedActivity();
        assertEquals(ACTION_VIEW, page.getAction());
        assertEquals(app.getString(R.string.uri_automatic_transcription), page.getDataString());
    }

    @Test
    public void j18HeadsetAlertOncePerLaunchUntilTurnedOff() throws Exception {
        Uri mp3 = file("talk.mp3", "60000");
        // Three launches of two editor openings each. Only the first opening of launches 0 and 1
        // shows the alert. Launch 0 answers positive, which keeps it on; launch 1 answers
        // negative, so launch 2 shows nothing.
        for (int launch = 0; launch < 3; launch++) {
            openWith(ACTION_VIEW, mp3);
            for (int open = 0; open < 2; open++) {
                // Cleared so that getLatestDialog sees only a dialog from this opening.
                ShadowDialog.reset();
                startEditor();
                Dialog alert = ShadowDialog.getLatestDialog();
                assertEquals("launch " + launch + " open " + open, launch < 2 && open == 0, alert != null);
                if (alert != null) {
                    assertEquals(app.getString(R.string.dialog_alert_handsfree),
                            ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
                    ((AlertDialog) alert).getButton(launch == 0 ? BUTTON_POSITIVE : BUTTON_NEGATIVE).performClick();
                    idle(0);
                }
                // Each editor is fully destroyed before the next one opens.
                editorController.pause().stop().destroy();
            }
        }
    }
}
