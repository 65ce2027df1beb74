/*
 * Robolectric tests for voice input in the editor, reached through the launcher's new-dictation
 * button. Before each test a recognition service is registered with the package manager and the
 * intro preference is set. The tests cover starting and stopping dictation through the two alerts,
 * and spoken commands and vocabulary applied to whichever field has focus. They also cover a
 * refused microphone permission, keyboard text carrying a SuggestionSpan, and the commands list
 * dialog. say() feeds results into the newest recognizer, so it only works once listening has
 * started.
 */
package com.dorbero.transcriber.gui;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.SuggestionSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbero.transcriber.Launcher;
import com.dorbero.transcriber.R;
import com.dorbero.transcriber.db.DictionaryProvider;
import com.dorbero.transcriber.models.Word;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22-J24: dictating, the voice keyboard and the commands list, from the launcher's new dictation. */
@RunWith(RobolectricTestRunner.class)
public class VoiceJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences, which tests read after the alerts and write to turn patterns off.
     */
    private SharedPreferences prefs;

    @Before
    public void device() {
        // The host's speech service: one recognition service installed.
        ComponentName svc = new ComponentName("com.example.speech", "com.example.speech.Service");
        // Registers one service with the RecognitionService interface filter, so a lookup for that
        // interface finds a recognition service.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(svc);
        shadowOf(app.getPackageManager()).addIntentFilterForService(svc, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Marks the intro as seen, so the launcher opens straight to the main screen.
        prefs.edit().putBoolean("preference_step", true).commit();
    }

    private static void idle() {
        // Runs only main-looper tasks already due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** FAB menu > dictation on the launcher, then the editor it starts. */
    private ActivityController<EditorActivity> openDictation() throws Exception {
        Activity main = Launcher.start();
        main.findViewById(R.id.fab_dic).performClick();
        idle();
        ActivityController<EditorActivity> c = Robolectric.buildActivity(EditorActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        idle();
        return c;
    }

    private static void say(String text) {
        Bundle b = new Bundle();
        // A single-candidate result list, as a recognizer would report.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        // The editor builds a new recognizer after each result.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
        idle();
    }

    private static int icon(MenuItem item) {
        // The drawable resource the menu icon was created from.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    private static void keyboard(EditText body, String text) {
        SpannableString s = new SpannableString(text);
        // The SuggestionSpan over the whole inserted text marks it as voice-keyboard input; text
        // inserted without the span counts as typed.
        s.setSpan(new SuggestionSpan(body.getContext(), new String[]{text.trim()}, 0), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Inserts at the cursor, which stays after the insert, so successive calls append in
        // order.
        body.getText().insert(body.getSelectionStart(), s);
    }

    @Test
    public void dictateCommandsVocabularyAndTitle() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Vocabulary entry: the spoken "acme app" is written as "Acme Notes".
        DictionaryProvider.addWord(app.getContentResolver(), new Word(0, "acme app", "Acme Notes", new Date()));
        EditorActivity editor = openDictation().get();
        MenuItem mic = shadowOf(editor).getOptionsMenu().findItem(R.id.action_speak);

        shadowOf(editor).clickMenuItem(R.id.action_speak);
        idle();
        // Beep and keyboard alerts open together; only the beep alert starts listening.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertFalse(prefs.getBoolean("preference_alert_rckeyboard", true));
        ((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(editor.getString(R.string.dialog_listener), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_mic_red_24dp, icon(mic));

        EditText body = (EditText) editor.findViewById(R.id.txtBody);
        EditText title = (EditText) editor.findViewById(R.id.txtTitle);
        body.requestFocus();
        for (String r : new String[]{"hello", "comma", "how are you", "question mark", "thank you", "period", "new line", "bye"})
            say(r);
        say("from acme app period");
        System.out.println("editor text: " + body.getText().toString().replace("\n", "\\n"));
        // "acme app" came through the vocabulary as "Acme Notes", and "period" closed the
        // sentence.
        String text = "Hello, how are you? Thank you.\nBye from Acme Notes.";
        assertEquals(text, body.getText().toString());

        title.requestFocus();
        say("my greetings");
        // With the title focused, the result goes only to the title, capitalized, and the body is
        // unchanged.
        assertEquals("My greetings", title.getText().toString());
        assertEquals(text, body.getText().toString());

        SpeechRecognizer last = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(editor).clickMenuItem(R.id.action_speak);
        idle();
        assertEquals(editor.getString(R.string.dialog_listener_stop), ShadowToast.getTextOfLatestToast());
        // Stopping destroys the recognizer in use and turns the mic icon white again.
        assertTrue(shadowOf(last).isDestroyed());
        assertEquals(R.drawable.ic_mic_white_24dp, icon(mic));
    }

    @Test
    public void deniedRecordPermissionToasts() throws Exception {
        // RECORD_AUDIO is not granted here, so the mic asks for it with request code 103.
        EditorActivity editor = openDictation().get();
        shadowOf(editor).clickMenuItem(R.id.action_speak);
        idle();
        assertEquals(103, shadowOf(editor).getLastRequestedPermission().requestCode);
        editor.onRequestPermissionsResult(103, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(editor.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        // A refusal shows the permission toast and neither alerts nor listening follow.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void voiceKeyboardTextUsesPatternsWhenOn() throws Exception {
        ActivityController<EditorActivity> c = openDictation();
        EditText body = (EditText) c.get().findViewById(R.id.txtBody);
        body.setText("Hello");
        body.setSelection(5);
        // With patterns on, the span-marked " comma" becomes ",".
        keyboard(body, " comma");
        keyboard(body, " how are you");
        body.getText().insert(body.getSelectionStart(), " ");
        keyboard(body, "question mark");
        // Typed " period" without a span stays as text.
        body.getText().insert(body.getSelectionStart(), " period");
        // Typed text (no SuggestionSpan) is left as typed.
        assertEquals("Hello, how are you? period", body.getText().toString());

        prefs.edit().putBoolean("preference_pattern", false).commit();
        // Pause and resume let the editor pick up the changed preference before the next insert.
        c.pause().resume();
        body.setSelection(body.length());
        keyboard(body, " comma");
        // With patterns off, span-marked " comma" is kept literally.
        assertEquals("Hello, how are you? period comma", body.getText().toString());
    }

    @Test
    public void showCommandsListsEveryCommand() throws Exception {
        EditorActivity editor = openDictation().get();
        shadowOf(editor).clickMenuItem(R.id.action_show_commands);
        idle();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvComandos);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row reads "pattern > replacement".
            rows.add(((TextView) row.findViewById(R.id.tbPatron)).getText() + " > "
                    + ((TextView) row.findViewById(R.id.tbReemplazo)).getText());
        }
        System.out.println("commands: " + rows);
        // One row per entry of the patterns array.
        assertEquals(editor.getResources().getStringArray(R.array.patrones).length, rows.size());
        assertEquals("Hyphen > -", rows.get(0));
        // The replacement "? " carries a trailing space; the line break shows as "<new line>".
        assertTrue(rows.contains("Question mark > ? "));
        assertTrue(rows.contains("New line > <new line>"));
        // The two spaces come from the separator plus the replacement's own leading space before
        // "(".
        assertEquals("Open parenthesis >  (", rows.get(rows.size() - 1));
    }
}
