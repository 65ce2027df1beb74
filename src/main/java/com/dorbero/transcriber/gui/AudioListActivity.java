package com.dorbero.transcriber.gui;

import android.support.v4.app.Fragment;

import com.dorbero.transcriber.gui.fragments.AudioListFragment;

/**
 * Picks an audio file. The fragment returns the chosen URI with RESULT_OK and closes this
 * activity; the search field in the toolbar filters its list.
 */
public class AudioListActivity extends SearchListActivity {

    private AudioListFragment mFragment;

    @Override
    protected Fragment createFragment() {
        mFragment = AudioListFragment.newInstance();
        return mFragment;
    }

    @Override
    protected void onSearch(String text) {
        mFragment.filtering(text);
    }
}
