package com.dorbero.transcriber.gui;

import android.support.v4.app.Fragment;

import com.dorbero.transcriber.gui.fragments.VideoListFragment;

/**
 * Picks a video file. The fragment returns the chosen URI with RESULT_OK and closes this
 * activity; the search field in the toolbar filters its list.
 */
public class VideoListActivity extends SearchListActivity {

    private VideoListFragment mFragment;

    @Override
    protected Fragment createFragment() {
        mFragment = VideoListFragment.newInstance();
        return mFragment;
    }

    @Override
    protected void onSearch(String text) {
        mFragment.filtering(text);
    }
}
