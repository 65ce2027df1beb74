/*
 * Lists the device's external video files from MediaStore and hands the chosen one back to the
 * host activity. onActivityCreated sets up the list, shows a cancelable spinner and posts a
 * Runnable 100 ms later on the fragment's Handler. The Runnable reads each video's path, duration
 * and resolution, then either installs a VideoRecyclerViewAdapter or shows the empty label, and
 * always dismisses the spinner. Tapping a row sets RESULT_OK with that video's URI as the intent
 * data and finishes the activity. filtering forwards search text to the adapter's filter once the
 * adapter exists.
 */
package com.dorbero.transcriber.gui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorbero.transcriber.R;
import com.dorbero.transcriber.gui.adapters.VideoRecyclerViewAdapter;
import com.dorbero.transcriber.models.VideoMedia;

import java.util.ArrayList;

public class VideoListFragment extends Fragment {

    /**
     * Null until the Runnable finds at least one video, and filtering checks for that.
     */
    VideoRecyclerViewAdapter mAdapter;
    private ProgressDialog mProgressDialog;
    private RecyclerView mRecyclerView;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment.
     */
    private Handler mHandler = new Handler();
    private TextView mEmptyVideos;

    public static VideoListFragment newInstance() {
        return new VideoListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRecyclerView = getView().findViewById(R.id.recycler_video);
        mEmptyVideos = getView().findViewById(R.id.lEmptyVideos);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(llm);
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
        // Posting the query instead of running it here lets this method return and the spinner
        // show before the cursor is read.
        mHandler.postDelayed(HandlerRefreshMainList, 100);
    }

    /**
     * Runs once per onActivityCreated, and the spinner is dismissed at the end on every path
     * through it.
     */
    private Runnable HandlerRefreshMainList = new Runnable() {
        public void run() {
            ArrayList<VideoMedia> videos = new ArrayList<>();
            String[] proj = {MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.RESOLUTION};
            // The view can be gone by the time the delayed Runnable runs; the query is then
            // skipped and only the spinner is dismissed.
            if ((getView() != null) && (getView().getContext() != null) && (getView().getContext().getContentResolver() != null)) {
                Cursor cursor = getView().getContext().getContentResolver()
                        .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
                // A null cursor changes neither the list nor the empty label.
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            String filePathColoumn = cursor.getString(0);
                            String durationColoumn = cursor.getString(1);
                            String resoluctionColoumn = cursor.getString(2);
                            // A null or empty duration becomes "0" so parseDouble never receives
                            // null or empty text; a row with no duration gets 0.0.
                            durationColoumn = (durationColoumn == null || durationColoumn.isEmpty()) ? "0" : durationColoumn;
                            VideoMedia video = new VideoMedia(Uri.parse(filePathColoumn), Double.parseDouble(durationColoumn), resoluctionColoumn);
                            videos.add(video);
                        } while (cursor.moveToNext());

                        // The adapter and its click handler are created only after every row has
                        // been read into the list.
                        mAdapter = new VideoRecyclerViewAdapter(videos);
                        mAdapter.setOnItemClickListener(new VideoRecyclerViewAdapter.AdapterClickListener() {
                            @Override
                            public void onItemClick(int position, View v) {
                                VideoMedia selectedVideo = mAdapter.getItem(position);
                                // The adapter may return null for a position; the tap is then
                                // ignored and the activity stays open.
                                if (selectedVideo == null) {
                                    return;
                                }
                                Intent data = new Intent();
                                data.setData(selectedVideo.getUri());
                                getActivity().setResult(Activity.RESULT_OK, data);
                                getActivity().finish();
                            }
                        });
                        mRecyclerView.setAdapter(mAdapter);
                    } else {
                        mRecyclerView.setVisibility(View.GONE);
                        mEmptyVideos.setVisibility(View.VISIBLE);
                    }
                    cursor.close();
                }
            }
            mProgressDialog.dismiss();
        }
    };

    /**
     * Filtering before the videos load does nothing, and the text is not kept for later.
     */
    public void filtering(String text) {
        if (mAdapter != null) {
            mAdapter.getFilter().filter(text);
        }
    }
}
