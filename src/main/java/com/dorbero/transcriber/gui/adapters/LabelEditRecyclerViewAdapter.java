/*
 * Lists labels with a checkbox each and checks those whose id appears in a given list of ids.
 * Clicking a row toggles its box, while clicking the box itself reports its new state. Both paths
 * send the row's position and checked state to a listener held in a static field. The adapter
 * never changes the id list itself, so the listener must keep it current, or boxes revert when
 * rows are rebound.
 */
package com.dorbero.transcriber.gui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorbero.transcriber.R;
import com.dorbero.transcriber.models.Label;

import java.util.ArrayList;

public class LabelEditRecyclerViewAdapter extends RecyclerView.Adapter<LabelEditRecyclerViewAdapter.DataObjectHolder> {
    private ArrayList<Label> mDataset;
    private ArrayList<Integer> mCheckedList;
    /**
     * Static, so the listener set last on any instance receives clicks for all instances.
     */
    private static AdapterClickListener mAdapterClickListener;

    public void setOnItemClickListener(AdapterClickListener adapterClickListener) {
        LabelEditRecyclerViewAdapter.mAdapterClickListener = adapterClickListener;
    }

    public static class DataObjectHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener  {
        CheckBox mSelect;
        TextView mLabel;

        public DataObjectHolder(View itemView) {
            super(itemView);
            mSelect = itemView.findViewById(R.id.cbSelect);
            mLabel = itemView.findViewById(R.id.lbLabel);
            itemView.setOnClickListener(this);
            // The checkbox has already toggled itself when this runs, so isChecked holds the new
            // state.
            mSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mAdapterClickListener != null)
                        mAdapterClickListener.onItemClick(getAdapterPosition(),mSelect.isChecked(), view);
                }
            });
        }

        @Override
        public void onClick(View view) {
            // A click on the row outside the box toggles it by hand, so it behaves like a click on
            // the box.
            mSelect.setChecked(!mSelect.isChecked());
            if (mAdapterClickListener != null)
                mAdapterClickListener.onItemClick(getAdapterPosition(), mSelect.isChecked(), view);
        }
    }

    public interface AdapterClickListener {
        void onItemClick(int position, boolean checked, View v);
    }


    public LabelEditRecyclerViewAdapter(ArrayList<Label> dataset, ArrayList<Integer> checkedList) {
        mDataset = dataset;
        mCheckedList = checkedList;
    }

    @Override
    public LabelEditRecyclerViewAdapter.DataObjectHolder onCreateViewHolder(ViewGroup parent,
                                                                            int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rowlist_label_edit, parent, false);
            LabelEditRecyclerViewAdapter.DataObjectHolder dataObjectHolder = new LabelEditRecyclerViewAdapter.DataObjectHolder(view);
            return dataObjectHolder;
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        Label item = mDataset.get(position);
        holder.mLabel.setText(item.getName());
        // Cleared first because holders are recycled and may still show a previous row's check.
        holder.mSelect.setChecked(false);
        for (Integer i : mCheckedList) {
            // Compares ids as ints. For example, id 5 with the list [2, 5] shows as checked.
            if (item.getId() == i.intValue()) {
                holder.mSelect.setChecked(true);
                break;
            }
        }
        // Replaces the text set above, and span labels are shown with their styling.
        if (item.isSpan()) {
            holder.mLabel.setText(item.getNameSpan(), TextView.BufferType.SPANNABLE);
        } else {
            holder.mLabel.setText(item.getName());
        }
    }

    public Label getItem(int position) {
        return  mDataset.get(position);
    }

    public int getItemCount() {
        return mDataset.size();
    }
}
