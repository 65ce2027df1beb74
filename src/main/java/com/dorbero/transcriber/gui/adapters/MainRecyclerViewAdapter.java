package com.dorbero.transcriber.gui.adapters;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbero.transcriber.R;
import com.dorbero.transcriber.models.Label;
import com.dorbero.transcriber.models.Transcription;
import com.dorbero.transcriber.utils.UtilExtra;

import java.util.ArrayList;

/**
 * Rows show one Transcription each. The row click, long click and menu button all feed the single
 * saved position that getItemId() reads.
 */
public class MainRecyclerViewAdapter extends RecyclerView.Adapter<MainRecyclerViewAdapter.DataObjectHolder> {
    private ArrayList<Transcription> mDataset;                      // List Items.
    /**
     * This field is static, so every instance of this adapter shares one listener, and the last
     * call to setOnItemClickListener wins.
     */
    private static AdapterClickListener mAdapterClickListener;      // Interface callback for clicking on items of list.
    private int mPosition;                                          // Saves the position of an selected item of list.
    /**
     * With the first constructor this stays -1. Only the second constructor sets it.
     */
    private int mLabelId = -1;                                      // Label id passed to the labels span, -1 by default.
    ViewGroup mParent;                                              // Main view group where list items are placed.

    /**
     * Custom ViewHolder to handle the list items
     */
    public static class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener,
                                                                                                            View.OnClickListener {
        TextView mName;
        TextView mDescription;
        TextView mDate;
        TextView mLabels;
        ImageView mType;
        ImageView mVideo;
        ImageButton mMenu;
        View mView;

        public DataObjectHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mName = itemView.findViewById(R.id.tbNombre);
            mDescription = itemView.findViewById(R.id.tbDescripcion);
            mLabels = itemView.findViewById(R.id.tbLabels);
            mDate = itemView.findViewById(R.id.tbDate);
            mMenu = itemView.findViewById(R.id.ti_menu);
            mType = itemView.findViewById(R.id.imType);
            mVideo = itemView.findViewById(R.id.imVideo);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        /**
         * Constructs a context menu building the option dynamically
         * @param contextMenu  The context menu that is being built
         * @param view         The view for which the context menu is being built
         * @param contextMenuInfo  Extra information about the item for which the context menu should be shown.
         */
        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            contextMenu.add(mView.getResources().getString(R.string.action_edit));
            contextMenu.add(mView.getResources().getString(R.string.action_share));
            contextMenu.add(mView.getResources().getString(R.string.action_export_as));
            contextMenu.add(mView.getResources().getString(R.string.action_delete));
        }

        /**
         * Callback for the clicks on the onItemClickListener implementation.
         * @param view The clicked view.
         */
        @Override
        public void onClick(View view) {
            // The listener must be set before any row is clicked, because onClick calls it without
            // a null check. The position passed is the holder's current adapter position.
            mAdapterClickListener.onItemClick(getAdapterPosition(), view);
        }
    }

    /**
     * Set a listener to perform actions when user click on a list item.
     * @param listener The click listener.
     */
    public void setOnItemClickListener(AdapterClickListener listener) {
        this.mAdapterClickListener = listener;
    }

    /**
     * Builds a simple list
     * @param dataset      List items.
     */
    public MainRecyclerViewAdapter(ArrayList<Transcription> dataset) {
        mDataset = dataset;
    }

    /**
     * Builds a list whose labels are shown with the given label id
     * @param dataset      List items.
     * @param labelId      Label id passed to the labels span.
     */
    public MainRecyclerViewAdapter(ArrayList<Transcription> dataset, int labelId) {
        mLabelId = labelId;
        mDataset = dataset;
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mParent = parent;
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rowlist_main, parent, false);
        return new DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(final DataObjectHolder holder, final int position) {
        Transcription transcription = mDataset.get(position);

        // Holders are recycled, so a row that last showed a video thumbnail must be reset.
        // Otherwise a non-video item would keep the old picture over its type icon.
        holder.mVideo.setVisibility(View.INVISIBLE);
        holder.mType.setVisibility(View.VISIBLE);

        // All texts are formatted within spans and unformatted as strings.
        if (transcription.isSpan()) {
            holder.mName.setText(transcription.getTituloSpan(), TextView.BufferType.SPANNABLE);
        } else {
            holder.mName.setText(transcription.getTitulo());
        }
        holder.mDescription.setText(transcription.getTexto());
        holder.mDate.setText(transcription.getFechaTexto());

        // Loads a type of media icon, but in case of video item it tries to create the thumbnail.
        int tipo = transcription.getTipo();
        // TYPE_DIC shows the description icon and TYPE_VIDEO tries for a video thumbnail. Any other
        // value falls to the headset icon.
        switch (tipo) {
            case Transcription.TYPE_DIC:
                holder.mType.setImageResource(R.drawable.ic_description_white_24dp);
                break;
            case Transcription.TYPE_VIDEO:
                Bitmap thumbnail = transcription.getThumbnail();

                if (thumbnail == null) {
                    String uri = transcription.getUri().getPath();
                    thumbnail = ThumbnailUtils.createVideoThumbnail(uri, MediaStore.Images.Thumbnails.MICRO_KIND);

                    // Rounds the thumbnail corners
                    if (thumbnail != null) {
                        thumbnail = UtilExtra.getRoundedCornerImage(thumbnail);
                    }

                    // The result is stored even when null. A failed thumbnail is therefore tried
                    // again on every bind, while a good one is built only once per item.
                    transcription.setThumbnail(thumbnail);
                }
                if (thumbnail != null) {
                    holder.mVideo.setImageBitmap(thumbnail);
                    holder.mVideo.setVisibility(View.VISIBLE);
                    // The type icon is hidden only while the thumbnail is shown. When no thumbnail
                    // can be made, the video icon stays visible in its place.
                    holder.mType.setVisibility(View.INVISIBLE);
                } else {
                    holder.mType.setImageResource(R.drawable.ic_ondemand_video_white_24dp);
                }
                break;
            default:
                holder.mType.setImageResource(R.drawable.ic_headset_mic_white_24dp);
        }

        // If user has long clicked on row list, saves the position in order to know
        // later which item has been selected. This helps the context menu to know its item.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setPosition(position);
                // Returning false leaves the long click unconsumed, so the view still opens the
                // context menu built in onCreateContextMenu.
                return false;
            }
        });

        // Saves the position and shows the context menu from the menu button.
        holder.mMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is saved before the menu opens, so getItemId() reads this row when
                // a menu option is chosen.
                setPosition(position);
                view.showContextMenu();
            }
        });

        // Shows the labels of the transcription as a spannable text.
        Spannable spanLabels = Label.getSpannableLabel(transcription.getLabels(), mLabelId);
        if (spanLabels != null) {
            holder.mLabels.setText(spanLabels);
        } else {
            // The labels are cleared so a recycled row does not keep the previous item's labels
            // when this one has none.
            holder.mLabels.setText("");
        }
    }

    /**
     * Gets the id of the selected item.
     * @return Id of the item at the saved position.
     */
    public int getItemId() {
        // This no-argument int method reads the position last saved by setPosition. Until a row is
        // long-clicked or its menu button pressed, that position is 0, the first item.
        return getItem(mPosition).getId();
    }

    /**
     * Saves the selected position.
     * @param position Position of the selected item.
     */
    public void setPosition(int position) {
        mPosition = position;
    }

    /**
     * Gets a item of list.
     * @param position Position of the item.
     * @return The item at the position.
     */
    public Transcription getItem(int position) {
        return mDataset.get(position);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    // Interface for completing implementation
    public interface AdapterClickListener {
        void onItemClick(int position, View v);
    }
}
