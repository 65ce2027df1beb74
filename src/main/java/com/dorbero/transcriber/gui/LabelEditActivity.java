package com.dorbero.transcriber.gui;

import android.support.v4.app.Fragment;

import com.dorbero.transcriber.gui.fragments.LabelEditFragment;

/**
 * Edits the labels of the transcription whose id comes in the "id" extra. The search field in the
 * toolbar filters the labels. Every exit returns RESULT_OK so the editor reloads its labels.
 */
public class LabelEditActivity extends SearchListActivity {

    private LabelEditFragment mFragment;

    @Override
    protected Fragment createFragment() {
        mFragment = LabelEditFragment.newInstance(getIntent().getExtras().getInt("id"));
        // After adding or (un)linking a label the fragment reloads its full list and asks for the
        // search field to be emptied.
        mFragment.setOnClearSearchListener(mClearSearchListener);
        return mFragment;
    }

    @Override
    protected void onSearch(String text) {
        mFragment.refreshMainList(text);
    }

    @Override
    public void finish() {
        setResult(RESULT_OK);
        super.finish();
    }
}
