/*
 * Collects a folder and file name for an export and returns them to the caller with RESULT_OK as
 * "fileName", "path" and "id" extras. A FolderFragment does the browsing; its folder-change
 * callback records the current path and whether it is the root, then re-evaluates the Save button,
 * as does every edit of the name field. Save is possible only outside the root folder and with a
 * non-empty name, and saving remembers the folder under "preference_last_folder_export" for the
 * next visit.
 */
package com.dorbero.transcriber.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorbero.transcriber.R;
import com.dorbero.transcriber.gui.fragments.FolderFragment;
import com.dorbero.transcriber.utils.Media;

public class ExportAsActivity extends FragmentActivity {

    private TextView mFolder;
    private EditText mFileName;
    /**
     * Null until the fragment first reports a folder; it is the path sent back on Save.
     */
    String mPath;
    Button mBtSave;
    /**
     * Starts true so Save stays disabled until the fragment reports a folder other than the root.
     */
    boolean mIsRoot = true;
    private FolderFragment mFragment;
    private int mId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_dialog);

        String fileName = getIntent().getExtras().getString("fileName");

        // -1 when the caller sets no "id"; EditorActivity.actionSaveAs sends only "fileName", so
        // it gets -1 back.
        mId = getIntent().getExtras().getInt("id", -1);

        ((TextView)findViewById(R.id.txtTitle)).setText(R.string.action_export_as);

        mFolder = findViewById(R.id.txtFolder);
        mFileName = findViewById(R.id.txtFileName);
        ImageButton btBack = findViewById(R.id.ibBack);
        View panelSave = findViewById(R.id.panelSave);
        View panelChoose = findViewById(R.id.panelChoose);
        Button btCancel = findViewById(R.id.btCancelSave);
        mBtSave = findViewById(R.id.btSave);


        // The layout is shared with the media picker; this screen shows the save panel and hides
        // the choose panel.
        panelSave.setVisibility(View.VISIBLE);
        panelChoose.setVisibility(View.GONE);
        mFileName.setText(fileName);
        // Places the cursor after the prefilled name.
        mFileName.setSelection(mFileName.getText().length());

        // Runs before any folder is known, so with mIsRoot still true Save starts disabled.
        setEnabledSave();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Null when no export has been saved yet; it is passed to the fragment as is.
        String lastDefaultFolder = preferences.getString("preference_last_folder_export", null);

        mFragment = FolderFragment.newInstance(Media.MEDIA_EMPTY, lastDefaultFolder);
        mFragment.setOnChangeFolderListener(new FolderFragment.ChangeFolderListener() {
            @Override
            public void onChangeFolderListener(String path) {
                // Path and root flag are read from the fragment; the callback argument is only
                // displayed.
                mPath = mFragment.getCurrentDir();
                mIsRoot = mFragment.isRootDirectory();
                mFolder.setText(path);

                setEnabledSave();
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frDirectoryFragment, mFragment).commit();

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragment.backFolder();
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mBtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();

                Bundle bundle = new Bundle();
                bundle.putString("fileName", mFileName.getText().toString());
                // The path from the last folder-change callback, while the preference below reads
                // the fragment's current directory again.
                bundle.putString("path", mPath);
                bundle.putInt("id", mId);
                intent.putExtras(bundle);

                setResult(RESULT_OK, intent);

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("preference_last_folder_export", mFragment.getCurrentDir());
                editor.apply();

                finish();
            }
        });

        mFileName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setEnabledSave();
            }
        });
    }

    /**
     * Back moves up one folder instead of closing; Cancel is the way out.
     */
    @Override
    public void onBackPressed() {
        mFragment.backFolder();
    }

    private void setEnabledSave() {
        // Example: name "notes" in the root gives false, as does an empty name in a subfolder;
        // only a named file outside the root enables Save.
        Boolean enabled = !mIsRoot && mFileName.getText().length() != 0;

        if (!enabled) {
            mBtSave.setTextColor(getResources().getColor(R.color.grey_500));
        } else {
            mBtSave.setTextColor(getResources().getColor(R.color.blue_500));
        }

        // Clickability and enabled state are both set, next to the grey or blue text colour.
        mBtSave.setClickable(enabled);
        mBtSave.setEnabled(enabled);
    }
}
