/*
 * Shows a list of vocabulary words, each row with its pattern, its substitution and a delete
 * button; the pattern is highlighted when the word is marked as a span. Row clicks and delete
 * clicks go to two separate static listeners that all instances share. The adapter only reports
 * the position and the view; changing the list is left to the listener.
 */
package com.dorbero.transcriber.gui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbero.transcriber.R;
import com.dorbero.transcriber.models.Word;

import java.util.ArrayList;

public class VocabularyRecyclerViewAdapter extends RecyclerView.Adapter<VocabularyRecyclerViewAdapter.DataObjectHolder> {
    private ArrayList<Word> mDataset;                                   // List Items.
    private static AdapterClickListener mAdapterClickListener;          // Interface callback for clicking on items of list.
    /**
     * Static like the click listener: the last listener set through any instance serves every
     * adapter of this class, and it must be set before a delete button is pressed.
     */
    private static DeleteItemListener mDeleteItemListener;              // Interface callback for clicking on delete button.

    /**
     * Custom ViewHolder to handle list items.
     */
    public static class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView mSubstitution;
        TextView mPattern;
        ImageView mActionDelete;

        public DataObjectHolder(View itemView) {
            super(itemView);
            mPattern = itemView.findViewById(R.id.lblWord);
            mSubstitution = itemView.findViewById(R.id.lblSpeech);
            mActionDelete = itemView.findViewById(R.id.ibDelete);
            itemView.setOnClickListener(this);
        }

        /**
         * Callback for the clicks on the onItemClickListener implementation.
         * @param view The clicked view.
         */
        @Override
        public void onClick(View view) {
            // Reads the row's position at click time, which is NO_POSITION (-1) if the row is not
            // bound to a position.
            mAdapterClickListener.onItemClick(getAdapterPosition(), view);
        }
    }

    public void setOnItemClickListener(AdapterClickListener listener) {
        this.mAdapterClickListener = listener;
    }

    public void setOnDeleteItemListener(DeleteItemListener listener) {
        this.mDeleteItemListener = listener;
    }

    public VocabularyRecyclerViewAdapter(ArrayList<Word> dataset) {
        mDataset = dataset;
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rowlist_vocabulary, parent, false);
        DataObjectHolder dataObjectHolder = new DataObjectHolder(view);
        return dataObjectHolder;
    }

    @Override
    public void onBindViewHolder(final DataObjectHolder holder, final int position) {
        Word word = mDataset.get(position);
        holder.mSubstitution.setText(word.getReemplazo());
        // Unformatted text is set as a string
        if (word.isSpan()) {
            holder.mPattern.setText(word.getPatronSpan(), TextView.BufferType.SPANNABLE);
        } else {
            holder.mPattern.setText(word.getPatron());
        }
        // This position is fixed when the row is bound, unlike the row click, which reads
        // getAdapterPosition at click time. After removing an item, rows must be rebound for
        // delete to report the right index.
        holder.mActionDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDeleteItemListener.onDeleteItem(position, view);
            }
        });
    }

    /**
     * There is no range check, so an out-of-range position throws IndexOutOfBoundsException from
     * ArrayList.
     */
    public Word getItem(int position) {
        return mDataset.get(position);
    }

    @Override
    public int getItemCount() {
        // The list passed to the constructor is used as is, so it must not be null; an empty list
        // shows no rows.
        return mDataset.size();
    }

    // Interface for completing implementation (click)
    public interface AdapterClickListener {
        void onItemClick(int position, View v);
    }

    public interface DeleteItemListener {
        void onDeleteItem(int position, View v);
    }
}
