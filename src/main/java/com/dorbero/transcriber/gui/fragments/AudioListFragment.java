/*
 * Lists the device's external audio media and hands the chosen item back to the hosting activity.
 * When the activity is created, the list is set up and a spinner dialog is shown. A media-store
 * query is then posted to the handler to run 100 ms later. That runnable either fills a new
 * adapter or shows the empty label, and then dismisses the dialog. Clicking a row sets that item's
 * URI as the activity result and finishes the activity. filtering forwards a text constraint to
 * the adapter once it exists.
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
import com.dorbero.transcriber.gui.adapters.AudioRecyclerViewAdapter;
import com.dorbero.transcriber.models.AudioMedia;

import java.util.ArrayList;

public class AudioListFragment extends Fragment {
    
    private Handler mHandler = new Handler();
    private RecyclerView mRecyclerView;
    /**
     * Stays null until the query runnable finds at least one row, which is why filtering checks
     * it.
     */
    AudioRecyclerViewAdapter mAdapter;
    private TextView mEmptyElements;
    private ProgressDialog mProgressDialog;
    
    public static AudioListFragment newInstance() {
        AudioListFragment fragment = new AudioListFragment();
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_audio_list, container, false);
        return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        mRecyclerView = getView().findViewById(R.id.recycler);
        mEmptyElements = getView().findViewById(R.id.lEmpty);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(llm);
        
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
        // The runnable runs on the thread that owns mHandler, 100 ms after this call, while the
        // dialog is already showing.
        mHandler.postDelayed(HandlerRefreshMainList, 100);
    }
    
    private Runnable HandlerRefreshMainList = new Runnable() {
        public void run() {
            
            ArrayList<AudioMedia> audioList = new ArrayList<AudioMedia>();
            
            // Load the cursor with all the audio files in the external storage that are audio media
            String[] cols = new String[] { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.TITLE };
            
            Cursor alCursor;
            try {
                // The catch covers getView() returning null when the delayed runnable runs after
                // the view is gone. The cursor is then treated as missing, and only the dialog is
                // dismissed.
                alCursor = getView().getContext().getContentResolver()
                .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, null, null, MediaStore.Audio.Media.TITLE);
            } catch (NullPointerException e) {
                alCursor = null;
            }
            
            if (alCursor != null) {
                // Read the whole cursor recording them in an audio list
                if (alCursor.moveToFirst()) {
                    do {
                        // Read the row
                        String audioLocation = alCursor.getString(0);
                        String durationS = alCursor.getString(1);
                        // Check that there is a duration value for the media
                        if (durationS == null || durationS.isEmpty()) {
                            // A missing duration becomes "0" so parseDouble always gets a number.
                            // For example, a null DURATION gives a duration of 0.0.
                            durationS = "0";
                        }
                        
                        // Rows without a path are skipped entirely.
                        if (audioLocation != null) {
                            audioList.add(new AudioMedia(Uri.parse(audioLocation), Double.parseDouble(durationS)));
                        }
                    } while (alCursor.moveToNext());
                    
                    mAdapter = new AudioRecyclerViewAdapter(audioList);
                    mAdapter.setOnItemClickListener(new AudioRecyclerViewAdapter.AdapterClickListener() {
                                        
                        public void onItemClick(int position, View v) {
                            AudioMedia audio = mAdapter.getItem(position);
                            
                            // A null item leaves the activity open and sets no result.
                            if (audio == null)
                                return;
                            
                            // Send the media link back to the caller
                            Intent result = new Intent();
                            result.setData(audio.getUri());
                            getActivity().setResult(Activity.RESULT_OK, result);
                            getActivity().finish();
                        }
                    });
                    
                    mRecyclerView.setAdapter(mAdapter);
                    
                } else {
                    // An empty cursor hides the list and shows the empty-state label instead.
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyElements.setVisibility(View.VISIBLE);
                }
                
                // Close the cursor
                alCursor.close();
            }
            
            // Reached on every path, including when the query failed or returned null.
            mProgressDialog.dismiss();
        }
    };
    
    /**
     * Does nothing before the adapter exists, so a constraint given before loading finishes is not
     * applied later.
     */
    public void filtering(String constraint) {
        if (mAdapter != null)
            mAdapter.getFilter().filter(constraint);
    }
}
