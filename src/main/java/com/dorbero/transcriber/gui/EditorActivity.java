/*
 * Hosts the editor screen for one transcription whose id arrives in the launching intent's "id"
 * extra, embedding an EditorFragment that does the editing, playback, recognition and billing work
 * while this activity owns the toolbar, options menu and sub-screens. Most menu actions delegate
 * to the fragment; others start VocabularyActivity, ExportAsActivity or LabelEditActivity for a
 * result, and onActivityResult routes the answer back to the fragment. Dictation transcriptions
 * (isDictado) use a different menu resource and skip media progress and headset playback. Menu
 * items are reached by position, so the MENU_ indexes must match the order of items in both menu
 * resources.
 */
package com.dorbero.transcriber.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbero.transcriber.R;
import com.dorbero.transcriber.gui.adapters.CommandsAdapter;
import com.dorbero.transcriber.gui.fragments.EditorFragment;
import com.dorbero.transcriber.models.Transcription;
import com.dorbero.transcriber.models.ValuePair;
import com.dorbero.transcriber.utils.UtilExtra;
import com.dorbero.transcriber.utils.UtilsPermission;

import java.util.ArrayList;

public class EditorActivity extends AppCompatActivity {

    /**
     * Index inside the options item's submenu, unlike MENU_ARCHIVE, which shares the value 0 but
     * indexes the top-level menu.
     */
    private static final int MENU_LABEL = 0;
    private static final int MENU_ARCHIVE = 0;
    /**
     * MENU_SPEAK and MENU_OPTIONS are top-level positions that must hold in both menu resources,
     * since onCreateOptionsMenu uses them whichever one was inflated.
     */
    private static final int MENU_SPEAK = 1;
    private static final int MENU_OPTIONS = 2;
    /**
     * Submenu positions of the billing item: 6 in the dictation menu and 8 in the other;
     * disabledBuyMenu picks one by isDictado.
     */
    private static final int MENU_BILLING_DIC = 6;
    private static final int MENU_BILLING = 8;
    private static final int HOMEUP_ITEM = android.R.id.home;
    /**
     * Request codes that tell apart the sub-screen results handled in onActivityResult.
     */
    private static final int VOCABULARY_RESULT = 17;
    private static final int SAVE_RESULT = 18;
    private static final int LABEL_RESULT = 19;

    private int mId = 0;
    /**
     * Null until onCreateOptionsMenu runs; onKeyUp and disabledBuyMenu check it, and setLabelMenu
     * checks mMenuLabel, before use.
     */
    private Menu mMainMenu;
    private MenuItem mMenuLabel;
    private EditorFragment mFragment;
    Transcription mTranscription;
    private TextView mToolbarLabel;

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_editor);

        // getExtras() is dereferenced directly, so the launching intent must carry extras; a
        // missing "id" reads as 0.
        mId = getIntent().getExtras().getInt("id");

        // Loaded once here; this activity reads only its dictation and archived flags.
        mTranscription = Transcription.getTranscription(mId, getContentResolver());

        Toolbar toolbar = findViewById(R.id.toolbar);
        try {
            setSupportActionBar(toolbar);
        } catch (Throwable e) {
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The default title is hidden because the custom toolbar view inflated below supplies
            // the label.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        View root = getLayoutInflater().inflate(R.layout.toolbar_editor, null);

        mToolbarLabel = root.findViewById(R.id.lblToolbar);

        toolbar.addView(root);

        // commit() runs the transaction later, but the listeners below are set directly on this
        // instance, so they are in place once it attaches.
        mFragment = EditorFragment.newInstance(mId);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frEditorFragment, mFragment).commit();

        // Only non-dictation transcriptions have media whose progress text is mirrored in the
        // toolbar label.
        if (!mTranscription.isDictado()) {
            mFragment.setOnUpdateMediaTextListener(new EditorFragment.OnProgressMediaListener() {
                @Override
                public void onProgressMediaChanged(String text) {
                    mToolbarLabel.setText(text);
                }
            });
        }

        // The fragment can ask for the purchase item to be hidden at any time; disabledBuyMenu
        // ignores calls made before the menu exists, which is why onCreateOptionsMenu checks
        // getStatusApp itself.
        mFragment.setOnDisabledBuyMenuListener(new EditorFragment.DisabledBuyMenuListener() {
            @Override
            public void onDisabledBuyMenu() {
                disabledBuyMenu();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mTranscription.isDictado()) {
            getMenuInflater().inflate(R.menu.menu_editor_dic, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_editor, menu);
        }

        mMainMenu = menu;
        // Hands the speak item to the fragment so it can change it later.
        mFragment.setMenuSpeak(mMainMenu.getItem(MENU_SPEAK));
        mMenuLabel = mMainMenu.getItem(MENU_OPTIONS).getSubMenu().getItem(MENU_LABEL);

        // The archive item doubles as unarchive: for an archived transcription its icon and title
        // are swapped.
        if (mTranscription.isArchivada()) {
            MenuItem item = mMainMenu.getItem(MENU_ARCHIVE);
            item.setIcon(R.drawable.ic_unarchive_white_24dp);
            item.setTitle(R.string.action_unarchived);
        }

        // A status of 0 hides the purchase item here, covering a disabled-buy callback that
        // arrived before mMainMenu was set.
        if (mFragment.getStatusApp() == 0) {
            disabledBuyMenu();
        }

        setLabelMenu();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // The headset button toggles media playback; dictations have no media, so for them the
            // key is only passed on.
            case KeyEvent.KEYCODE_HEADSETHOOK: {
                if (!mTranscription.isDictado()) {
                    mFragment.onPlayPauseButtonPress();
                }
                break;
            }
        }

        // The superclass still gets the key after the headset case, so default handling runs too.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as from an interrupted request, is ignored without a toast.
        if (grantResults != null && grantResults.length > 0) {
            switch (requestCode) {
                case UtilsPermission.RECORD_AUDIO_RESULT: {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // actionSpeak returns early while checkRecordPermission is false, so after
                        // a grant it is called again to carry on with the speak action.
                        actionSpeak();
                    } else {
                        Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }

            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only confirmed results reach the fragment; a cancelled sub-screen changes nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case VOCABULARY_RESULT: {
                    mFragment.updateWordList();

                    break;
                }

                case SAVE_RESULT: {
                    // Extras written by ExportAsActivity's Save button; path is the folder the
                    // user was in when saving.
                    String fileName = intent.getStringExtra("fileName");
                    String path = intent.getStringExtra("path");

                    mFragment.actionSaveAs(fileName, path);

                    break;
                }

                case LABEL_RESULT: {
                    mFragment.updateShowLabels();
                    // The label item's title is refreshed because the label set may have changed
                    // between empty and non-empty.
                    setLabelMenu();

                    break;
                }
            }
        }

        // Billing purchase flow result
        if (requestCode == 12345) {
            // Checked outside the RESULT_OK block, so the fragment also receives cancelled or
            // failed purchase results.
            mFragment.setBuyPremium(requestCode, resultCode, intent);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key performs the settings item once the menu exists.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mMainMenu != null) {
                mMainMenu.performIdentifierAction(R.id.action_settings, 0);
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every handled case still falls through to the superclass call at the end.
        switch (item.getItemId()) {
            case R.id.action_settings: {
                showSettings();
                break;
            }

            case R.id.action_vocabulary: {
                showVocabulary();
                break;
            }

            case R.id.action_play_pause: {
                reproducirPausa(item);
                break;
            }

            case R.id.action_shared: {
                actionShared();
                break;
            }

            case R.id.action_export: {
                actionExport();
                break;
            }

            case R.id.action_save_as: {
                actionSaveAs();
                break;
            }

            case R.id.action_archived: {
                actionArchive();
                break;
            }

            case R.id.action_add_label: {
                actionAddLabel();
                break;
            }

            case R.id.action_show_commands: {
                showCommandList();
                break;
            }

            case R.id.action_speak: {
                actionSpeak();
                break;
            }

            case R.id.action_billing: {
                mFragment.buyPremium();
                break;
            }

            case R.id.action_automatic_t: {
                showAutomaticTrancription();
                break;
            }

            case HOMEUP_ITEM: {
                // Up navigation goes through the overridden finish so its cleanup runs.
                finish();
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lets the fragment stop its own work when the editor leaves the foreground.
        mFragment.pause();
    }

    @Override
    public void finish() {

        // When the fragment's onFinish returns false, the fragment cancels the transcription with
        // this id before the screen closes.
        if (!mFragment.onFinish()) {
            mFragment.cancelAddTranscription(mId);
        }

        // Hides the soft keyboard so it does not stay up over the previous screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.finish();
    }

    private void setLabelMenu() {
        if (mMenuLabel != null) {
            // The title reads "change" when the fragment has labels and "add" otherwise; before
            // the menu exists nothing is done.
            if (!mFragment.isEmptyLabels()) {
                mMenuLabel.setTitle(R.string.action_change_label);
            } else {
                mMenuLabel.setTitle(R.string.action_add_label);
            }
        }
    }

    private void actionShared() {
        mFragment.actionShared();
    }

    private void actionExport() {
        mFragment.actionExport();
    }

    private void actionSaveAs() {
        Intent intent = new Intent(this, ExportAsActivity.class);

        Bundle bundle = new Bundle();
        // The fragment's title becomes the default file name, which ExportAsActivity puts in its
        // name field.
        bundle.putString("fileName", mFragment.getTitle());
        intent.putExtras(bundle);

        startActivityForResult(intent, SAVE_RESULT);
    }

    private void actionArchive() {
        mFragment.actionArchive();

        // The editor closes after archiving or unarchiving, running finish's cleanup.
        finish();
    }

    private void actionAddLabel() {
        Intent i = new Intent(this, LabelEditActivity.class);

        Bundle bundle = new Bundle();
        // LabelEditActivity gets this transcription's id; an OK result triggers updateShowLabels
        // and setLabelMenu.
        bundle.putInt("id", mId);
        i.putExtras(bundle);

        startActivityForResult(i, LABEL_RESULT);

    }

    private void showVocabulary() {
        Intent intent = new Intent(this, VocabularyActivity.class);
        // No extras are passed; an OK result makes the fragment reload its word list.
        startActivityForResult(intent, VOCABULARY_RESULT);
    }

    private void disabledBuyMenu() {
        if (mMainMenu != null) {
            // The item is hidden rather than removed, so the positions of later items stay valid
            // for the fixed indexes.
            mMainMenu.getItem(MENU_OPTIONS).getSubMenu().getItem(mTranscription.isDictado() ? MENU_BILLING_DIC : MENU_BILLING).setVisible(false);
        }
    }

    private void reproducirPausa(MenuItem item) {
        // The return value picks the title: true shows action_play_normal, false shows
        // action_play_pause.
        boolean pause = mFragment.onReproducirPausa();

        if (pause) {
            item.setTitle(R.string.action_play_normal);
        } else {
            item.setTitle(R.string.action_play_pause);
        }
    }

    private void actionSpeak() {

        // Without record permission nothing happens here; onRequestPermissionsResult calls back in
        // on a grant.
        if (!UtilsPermission.checkRecordPermission(this)) {
            return;
        }

        // Alerts are only considered when recognition is not running; a running session goes
        // straight to onStartStopRecognitionListening without dialogs.
        if (!mFragment.isRecognitionEnabled()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean showAlertBeep = preferences.getBoolean("preference_alert_beep", true);
            boolean showAlertRcKeyboard = preferences.getBoolean("preference_alert_rckeyboard", true);
            // The remote-control keyboard alert is never shown below Ice Cream Sandwich, whatever
            // the preference says.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                showAlertRcKeyboard = false;
            }

            // With both alerts enabled, the beep dialog and the keyboard dialog (startRecognition
            // false) both show and only the beep dialog's buttons start listening; with only the
            // keyboard alert enabled, its buttons do; with neither, listening starts at once
            // below.
            if (showAlertBeep) {
                showBeepAlert();
            }

            if (showAlertRcKeyboard) {
                showRCKeyboardAlert(!showAlertBeep);
            }

            if (!showAlertBeep && !showAlertRcKeyboard) {
                mFragment.onStartStopRecognitionListening();
            }
        } else {
            mFragment.onStartStopRecognitionListening();
        }

    }

    private void showSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void showAutomaticTrancription() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Opens the URI held in a string resource with whichever app handles ACTION_VIEW.
        i.setData(Uri.parse(getResources().getString(R.string.uri_automatic_transcription)));
        startActivity(i);
    }

    @SuppressLint("InflateParams")
    private void showCommandList() {
        View alertDialogView;
        // A themed context is used for inflation so the list view matches the alert dialog style.
        Context theme = new ContextThemeWrapper(getBaseContext(), R.style.AppCompatAlertDialogStyle);

        alertDialogView = LayoutInflater.from(theme).inflate(R.layout.dialog_commands, null);
        ListView lvComandos = alertDialogView.findViewById(R.id.lvComandos);

        ArrayList<ValuePair> listVl = new ArrayList<>();
        // Parallel arrays: the replacement at index i belongs to the command at index i, so
        // listText must be at least as long as listCmd.
        CharSequence[] listCmd = mFragment.getPatrones();
        CharSequence[] listText = mFragment.getPatronesReemplazos();

        // Walks backwards, so the last pattern is listed first.
        for (int i = listCmd.length - 1; i >= 0; i--) {
            String cmd = UtilExtra.toUpperStart(listCmd[i].toString());
            String text = listText[i].toString();

            // A blank replacement is shown as the trimmed command in angle brackets: command "new
            // line" with replacement "  " is listed as "<new line>".
            if (text.trim().length() == 0) {
                text = '<' + listCmd[i].toString().trim() + '>';
            }

            listVl.add(new ValuePair(cmd, text));
        }

        lvComandos.setAdapter(new CommandsAdapter(this,
                listVl.toArray(new ValuePair[listVl.size()])));

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.action_show_commands);
        builder.setView(alertDialogView);
        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void showBeepAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(R.string.dialog_alert_beep);
        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Both buttons go on to the recognition start that actionSpeak held back while
                // this dialog was up.
                mFragment.onStartStopRecognitionListening();
            }
        });
        builder.setNegativeButton(R.string.dialog_button_not_show, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(EditorActivity.this).edit();
                // Stored false so later actionSpeak calls skip this alert.
                editor.putBoolean("preference_alert_beep", false);
                editor.apply();

                dialog.cancel();
                mFragment.onStartStopRecognitionListening();
            }
        });
        builder.show();
    }

    /**
     * startRecognition is true only when the beep alert was not shown, so exactly one of the two
     * dialogs calls onStartStopRecognitionListening instead of both calling it.
     */
    private void showRCKeyboardAlert(final boolean startRecognition) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(R.string.dialog_alert_rckeyboard);
        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (startRecognition) {
                    mFragment.onStartStopRecognitionListening();
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_button_not_show, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(EditorActivity.this).edit();
                // Turns this alert off for later speak actions.
                editor.putBoolean("preference_alert_rckeyboard", false);
                editor.apply();

                dialog.cancel();
                if (startRecognition) {
                    mFragment.onStartStopRecognitionListening();
                }
            }
        });
        builder.show();
    }
}
