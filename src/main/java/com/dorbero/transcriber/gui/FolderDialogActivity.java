/*
 * Reuses the folder dialog layout in choose mode: the save panel is hidden and the fragment's
 * folder-change callback only updates the path label. Picking a file ends the screen through the
 * open-media callback, which sets the result, stores the folder and finishes; Cancel finishes
 * without setting a result, so the caller sees RESULT_CANCELED. Back steps up one folder rather
 * than leaving.
 */
package com.dorbero.transcriber.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorbero.transcriber.R;
import com.dorbero.transcriber.gui.fragments.FolderFragment;

import java.io.File;

/**
 * Lets the user pick a media file and returns its file URI as the intent data. The "media" extra is
 * passed to FolderFragment as the type, and the last folder is remembered under its own preference
 * key.
 */
public class FolderDialogActivity extends FragmentActivity {

    private TextView mFolder;
    private FolderFragment mFolderFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_dialog);

        // getExtras() is dereferenced directly, so callers must send extras; a missing "media"
        // reads as 0.
        int typeMedia = getIntent().getExtras().getInt("media");

        mFolder = findViewById(R.id.txtFolder);
        View panelSave = findViewById(R.id.panelSave);
        View panelChoose = findViewById(R.id.panelChoose);
        ImageButton btBack = findViewById(R.id.ibBack);
        Button btCancel = findViewById(R.id.btCancel);

        panelSave.setVisibility(View.GONE);
        panelChoose.setVisibility(View.VISIBLE);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Null until a file has been picked once; passed to the fragment unchanged.
        String lastDefaultFolder = preferences.getString("preference_last_folder", null);

        mFolderFragment = FolderFragment.newInstance(typeMedia, lastDefaultFolder);
        mFolderFragment.setOnChangeFolderListener(new FolderFragment.ChangeFolderListener() {
            @Override
            public void onChangeFolderListener(String path) {
                mFolder.setText(path);
            }
        });

        mFolderFragment.setOnOpenMediaListener(new FolderFragment.OpenMediaListener() {
            @Override
            public void onOpenMediaListener(String path) {
                Intent intent = new Intent();
                intent.setData(Uri.fromFile(new File(path)));

                // The result is set before finish so the caller receives it.
                setResult(RESULT_OK, intent);

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                SharedPreferences.Editor editor = preferences.edit();
                // The folder comes from getCurrentDirPath so the next visit can open it again.
                editor.putString("preference_last_folder", mFolderFragment.getCurrentDirPath());
                editor.apply();

                finish();
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frDirectoryFragment, mFolderFragment).commit();

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFolderFragment.backFolder();
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Replaces the default close with a step up the folder tree.
        mFolderFragment.backFolder();
    }

}
