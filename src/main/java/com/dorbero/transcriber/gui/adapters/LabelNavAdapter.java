/*
 * Shows label names in a RecyclerView and reports each row tap with the tapped position. The click
 * listener lives in a static field, so the one set last on any instance handles taps for all
 * instances.
 */
package com.dorbero.transcriber.gui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorbero.transcriber.R;
import com.dorbero.transcriber.models.Label;

import java.util.ArrayList;

public class LabelNavAdapter extends RecyclerView.Adapter<LabelNavAdapter.DataObjectHolder> {
    private ArrayList<Label> mDataset;
    private static AdapterClickListener mAdapterClickListener;

    public void setOnItemClickListener(AdapterClickListener adapterClickListener) {
        LabelNavAdapter.mAdapterClickListener = adapterClickListener;
    }

    public static class DataObjectHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener  {
        TextView mText;

        public DataObjectHolder(View itemView) {
            super(itemView);
            mText = itemView.findViewById(R.id.txtLabel);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passes the adapter position, which indexes mDataset the same way getItem does.
            mAdapterClickListener.onItemClick(this.getAdapterPosition(), view);
        }
    }

    public interface AdapterClickListener {
        void onItemClick(int position, View v);
    }


    public LabelNavAdapter(ArrayList<Label> dataset) {
        // The given list is kept by reference, so changes made to it appear after the adapter is
        // notified.
        mDataset = dataset;
    }

    @Override
    public LabelNavAdapter.DataObjectHolder onCreateViewHolder(ViewGroup parent,
                                                               int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rowlist_label_nav, parent, false);
        LabelNavAdapter.DataObjectHolder dataObjectHolder = new LabelNavAdapter.DataObjectHolder(view);
        return dataObjectHolder;
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        Label item = mDataset.get(position);
        // Shows the plain name only, without any span styling.
        holder.mText.setText(item.getName());
    }

    public Label getItem(int position) {
        return  mDataset.get(position);
    }

    public int getItemCount() {
        return mDataset.size();
    }
}
