/*
 * Shows audio items in a RecyclerView with their name and formatted duration, and narrows them
 * with a case-insensitive name search. The adapter keeps a full list and a displayed list. On each
 * search, ItemFilter builds a new displayed list from the full one, and publishResults swaps it in
 * and redraws. Row clicks go from each holder to a listener held in a static field.
 */
package com.dorbero.transcriber.gui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dorbero.transcriber.R;
import com.dorbero.transcriber.models.AudioMedia;

import java.util.ArrayList;

public class AudioRecyclerViewAdapter extends RecyclerView.Adapter<AudioRecyclerViewAdapter.DataObjectHolder> implements Filterable {
    /**
     * The list currently shown, replaced by each filter result. It may be null, which getItemCount
     * treats as an empty list.
     */
    private ArrayList<AudioMedia> mDataset;
    /**
     * Every search starts from this full list, so widening a search brings earlier items back.
     */
    private ArrayList<AudioMedia> mOriginalDataset;
    /**
     * Static, so the listener set last on any instance receives clicks from the rows of every
     * instance.
     */
    private static AdapterClickListener mAdapterClickListener;
    private ItemFilter mFilter = new ItemFilter();


    public void setOnItemClickListener(AdapterClickListener adapterClickListener) {
        AudioRecyclerViewAdapter.mAdapterClickListener = adapterClickListener;
    }

    public static class DataObjectHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        TextView mName;
        TextView mDuration;

        public DataObjectHolder(View itemView) {
            super(itemView);
            mName = itemView.findViewById(R.id.tbNombre);
            mDuration = itemView.findViewById(R.id.tbDuration);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reports the holder's adapter position, which indexes the displayed (possibly
            // filtered) list, not the full one.
            if (mAdapterClickListener != null) {
                mAdapterClickListener.onItemClick(this.getAdapterPosition(), view);
            }
        }
    }

    public interface AdapterClickListener {
        void onItemClick(int position, View v);
    }


    public AudioRecyclerViewAdapter(ArrayList<AudioMedia> dataset) {
        mDataset = dataset;
        // Both fields start as the same list object.
        mOriginalDataset = dataset;
    }

    @Override
    public AudioRecyclerViewAdapter.DataObjectHolder onCreateViewHolder(ViewGroup parent,
                                                                        int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rowlist_audio, parent, false);
        AudioRecyclerViewAdapter.DataObjectHolder dataObjectHolder = new AudioRecyclerViewAdapter.DataObjectHolder(view);

        return dataObjectHolder;
    }

    @Override
    public void onBindViewHolder(AudioRecyclerViewAdapter.DataObjectHolder holder, int position) {
        AudioMedia item = mDataset.get(position);
        // Filter results carry the search text as a span so the match can be styled, while
        // unfiltered items show the plain name.
        if (item.isSpan()) {
            holder.mName.setText(item.getSpan(), TextView.BufferType.SPANNABLE);
        } else {
            holder.mName.setText(item.getName());
        }
        holder.mDuration.setText(item.getDurationFormat());
    }

    public AudioMedia getItem(int position) {
        // Out-of-range positions, including any position on an empty list, return null instead of
        // throwing.
        if (getItemCount() > 0 && position >= 0 && position < getItemCount()) {
            return mDataset.get(position);
        } else {
            return null;
        }
    }

    public int getItemCount() {
        return mDataset != null ? mDataset.size() : 0;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }


    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Lowercasing both sides makes matching case-insensitive, and an empty search string
            // matches every name.
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            final ArrayList<AudioMedia> list = mOriginalDataset;
            int count = list.size();
            final ArrayList<AudioMedia> newlist = new ArrayList<AudioMedia>(count);
            AudioMedia filterableNewList;
            for (int i = 0; i < count; i++) {
                if (list.get(i).getName().toLowerCase().contains(filterString)) {
                    // Each match is a new AudioMedia built from uri and duration, so setting its
                    // span leaves the full list's items untouched. For example, searching "ab"
                    // over "Abc" and "xyz" yields one item.
                    filterableNewList = new AudioMedia(list.get(i).getUri(),list.get(i).getDuration());
                    filterableNewList.setSpan(filterString);
                    newlist.add(filterableNewList);
                }
            }
            results.values = newlist;
            results.count = newlist.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter runs this on the UI thread after performFiltering has finished on a worker
            // thread, so the displayed list is swapped only here.
            mDataset = (ArrayList<AudioMedia>) results.values;
            notifyDataSetChanged();
        }
    }


}
