package com.dorbero.transcriber.gui;

import android.support.v4.app.Fragment;

import com.dorbero.transcriber.gui.fragments.VocabularyFragment;

/**
 * Edits the vocabulary (patterns and their replacements). The search field in the toolbar filters
 * the words. Every exit returns RESULT_OK so the editor reloads its word list.
 */
public class VocabularyActivity extends SearchListActivity {

    private VocabularyFragment mFragment;

    @Override
    protected Fragment createFragment() {
        mFragment = new VocabularyFragment();
        // After adding or deleting a word the fragment reloads its full list and asks for the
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
