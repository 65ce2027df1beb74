/*
 * Lists video files with their name, duration, resolution and thumbnail, and narrows the list by a
 * case-insensitive name search. Two lists are kept: the full list given to the constructor and the
 * list currently shown. Both start as the same list. The filter replaces the shown list with new
 * copies of the matching items, each marked with the query for highlighting. Binding, getItem and
 * click positions all read the shown list, not the full one. Row clicks go through a static
 * listener that all instances share, so it must be set before any row is clicked.
 */
package com.dorbero.transcriber.gui.adapters;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbero.transcriber.R;
import com.dorbero.transcriber.models.VideoMedia;

import java.util.ArrayList;

public class VideoRecyclerViewAdapter extends RecyclerView.Adapter<VideoRecyclerViewAdapter.DataObjectHolder> implements Filterable {
    private ArrayList<VideoMedia> mOriginalDataset;                         // Original List Items.
    private ArrayList<VideoMedia> mFilterDataset;                           // Filtered List Items.
    /**
     * Static, so setting it through any instance replaces it for every adapter of this class.
     */
    private static AdapterClickListener mAdapterClickListener;

    public void setOnItemClickListener(AdapterClickListener listener) {
        this.mAdapterClickListener = listener;
    }

    public static class DataObjectHolder extends RecyclerView.ViewHolder  implements View.OnClickListener {
        TextView mName;
        TextView mDuration;
        TextView mResolution;
        ImageView mImage;

        public DataObjectHolder(View itemView) {
            super(itemView);
            mImage = itemView.findViewById(R.id.imVideo);
            mName = itemView.findViewById(R.id.tbNombre);
            mDuration = itemView.findViewById(R.id.tbDuration);
            mResolution = itemView.findViewById(R.id.tbResolution);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition indexes the filtered list shown at click time, and gives
            // NO_POSITION (-1) if the row is not bound to a position.
            mAdapterClickListener.onItemClick(getAdapterPosition(), view);
        }
    }

    public VideoRecyclerViewAdapter(ArrayList<VideoMedia> dataset) {
        mOriginalDataset = dataset;
        // Both fields point at the caller's list until the first filter result is published, so
        // changes to that list show up directly.
        mFilterDataset = mOriginalDataset;
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rowlist_video, parent, false);
        DataObjectHolder dataObjectHolder = new DataObjectHolder(view);
        return dataObjectHolder;
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        VideoMedia videoMedia = mFilterDataset.get(position);
        if (videoMedia.isSpan()) {
            holder.mName.setText(videoMedia.getSpan(), TextView.BufferType.SPANNABLE);
        } else {
            holder.mName.setText(videoMedia.getName());
        }
        holder.mDuration.setText(videoMedia.getDurationFormat());
        holder.mResolution.setText(videoMedia.getResolution());
        Bitmap bitmap = videoMedia.getThumbnail();
        // A thumbnail is decoded from the file path only when none is cached on the item. A null
        // result hides the image and is not stored, so the next bind tries again.
        if (bitmap == null) {
            bitmap  = ThumbnailUtils.createVideoThumbnail(videoMedia.getUri().getPath(), MediaStore.Images.Thumbnails.MICRO_KIND);
        }
        if (bitmap != null) {
            holder.mImage.setImageBitmap(bitmap);
            holder.mImage.setVisibility(View.VISIBLE);
            videoMedia.setThumbnail(bitmap);
        } else {
            holder.mImage.setVisibility(View.GONE);
        }
    }

    public VideoMedia getItem(int position) {
        // An empty list or an out-of-range position gives null instead of throwing; with 3 items,
        // position 3 returns null.
        if (getItemCount() > 0 && position >= 0 && position < getItemCount()) {
            return mFilterDataset.get(position);
        } else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return mFilterDataset != null ? mFilterDataset.size() : 0;
    }

    // Filter implementation ***********************************************************************

    private ItemFilter mFilter = new ItemFilter();  // Filter instance.

    /**
     * @return Filter instance.
     */
    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Creates a filter with results.
     */
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Lowercasing both sides makes the match case-insensitive, so "Cat" matches
            // "my_cat.mp4"; an empty query matches every name.
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();

            final ArrayList<VideoMedia> list = mOriginalDataset;
            int count = list.size();

            final ArrayList<VideoMedia> nlist = new ArrayList<VideoMedia>(count);

            for (int i = 0; i < count; i++) {
                String filterableString = list.get(i).getName().toLowerCase();
                if (filterableString.contains(filterString)) {
                    // Matches are rebuilt from uri, duration and resolution rather than reused, so
                    // the span set here stays off the items in the full list.
                    VideoMedia videoMedia = new VideoMedia(list.get(i).getUri(), list.get(i).getDuration(), list.get(i).getResolution());
                    videoMedia.setSpan(filterString);
                    nlist.add(videoMedia);
                }
            }
            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter calls this on the UI thread after performFiltering finishes; the shown list
            // is swapped, then every row is redrawn.
            mFilterDataset = (ArrayList<VideoMedia>) results.values;
            notifyDataSetChanged();
        }
    }

    // End Filter implementation *******************************************************************

    // Interface for completing implementation
    public interface AdapterClickListener {
        void onItemClick(int position, View v);
    }
}
