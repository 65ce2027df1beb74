/*
 * Edits which labels are linked to one transcription, identified by the id given to newInstance.
 * On every refresh, the labels matching a search string and the transcription's label links are
 * loaded from content providers and handed to a new adapter. Toggling a row links or unlinks that
 * label, and the add row creates a label named after the search text and links it. Each change
 * reloads the full list with an empty search and asks the shared clear-search listener to reset
 * its field.
 */
package com.dorbero.transcriber.gui.fragments;

import android.content.ContentResolver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorbero.transcriber.R;
import com.dorbero.transcriber.db.LabelProvider;
import com.dorbero.transcriber.db.LabelXTProvider;
import com.dorbero.transcriber.gui.adapters.ClearSearchListener;
import com.dorbero.transcriber.gui.adapters.LabelEditRecyclerViewAdapter;
import com.dorbero.transcriber.models.Label;

import java.util.ArrayList;

public class LabelEditFragment extends Fragment {
    
    private RecyclerView mRecyclerView;
    LabelEditRecyclerViewAdapter mAdapter;
    TextView mAddWordSearch;
    View mAddWordView;
    ContentResolver mCr;
    /**
     * Transcription id; stays 0 when no arguments were given.
     */
    int mId = 0;
    /**
     * Last search string. The add row uses it as the new label's name.
     */
    String mSearch = "";
    /**
     * Static, so one listener is shared by every instance.
     */
    private static ClearSearchListener mClearSearchListener;
    
    /**
     * Factory method of LabelEditFragment.
     */
    public static LabelEditFragment newInstance(int id) {
        LabelEditFragment fragment = new LabelEditFragment();
        Bundle b = new Bundle();
        b.putInt("id", id);
        fragment.setArguments(b);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_label_edit, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        mCr = getView().getContext().getContentResolver();
        
        mId = getArguments() != null ? getArguments().getInt("id") : 0;
        mRecyclerView = getView().findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(llm);
        mAddWordView = getView().findViewById(R.id.rlAddWord);
        mAddWordSearch = getView().findViewById(R.id.lblSearchWord);
        mAddWordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addLabel(mSearch);
            }
        });
        
        refreshMainList();
    }
    
    public void setOnClearSearchListener(ClearSearchListener l) {
        mClearSearchListener = l;
    }
    
    private void refreshMainList() {
        // Called after every edit. The listener is told to clear its search first, and then the
        // unfiltered list is reloaded.
        if (mClearSearchListener != null)
            mClearSearchListener.onClearSearch();
        refreshMainList("");
    }
    
    /**
     * Loads a list of labels and which ones have the current
     * @param search Query to filter the label list
     */
    public void refreshMainList(String search) {
        // Get the search words list
        mSearch = search;
        // Labels come sorted by the "nombre" column and filtered by mSearch. labelXTList holds the
        // label links for transcription mId.
        ArrayList<Label> labelList = LabelProvider.getLabelList(mCr, "nombre", mSearch);
        ArrayList<Integer> labelXTList = LabelXTProvider.getLabelList(mCr, mId);
        // If there is no element with that name
        boolean showAdd = !mSearch.isEmpty();
        if(!mSearch.isEmpty()) {
            for (Label label : labelList)
                if (label.getName().compareTo(mSearch) == 0) {
                    showAdd = false;
                    break;
                }
        }
        mAddWordView.setVisibility(showAdd ? View.VISIBLE : View.GONE);
        mAddWordSearch.setText(mSearch);
        
        // A new adapter replaces the old one on each refresh instead of updating it.
        mAdapter = new LabelEditRecyclerViewAdapter(labelList, labelXTList);
        mAdapter.setOnItemClickListener(new LabelEditRecyclerViewAdapter.AdapterClickListener() {
                        
            @Override
            public void onItemClick(int position, boolean selected, View v) {
                Label labelSelected = mAdapter.getItem(position);
                setLabel(labelSelected.getId(), selected);
            }
        });
        
        mRecyclerView.setAdapter(mAdapter);
    }
    
    /**
     * Creates a new label.
     * @param name Label name
     */
    private void addLabel(String name) {
        int idLabel = LabelProvider.addLabel(mCr, new Label(-1, name));
        // The link uses the id returned by addLabel, not the -1 passed in.
        LabelXTProvider.addLabelXT(mCr, idLabel, mId);
        refreshMainList();
    }
    
    /**
     * Sets an existing label.
     * @param idLabel Existing label identifier
     * @param link Indicates whether to relate or not the label to the transcription
     */
    private void setLabel(int idLabel, boolean link) {
        // A selected row adds the label link; a deselected row deletes it.
        if (link)
            LabelXTProvider.addLabelXT(mCr, idLabel, mId);
        else
            LabelXTProvider.deleteLabelXT(mCr, idLabel, mId);
        
        refreshMainList();
    }
}
