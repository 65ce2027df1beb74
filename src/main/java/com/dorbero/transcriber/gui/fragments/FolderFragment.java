/*
 * Lets the user browse folders through a FolderAdapter and reports navigation and file choices to
 * listeners. The arguments set in newInstance pick the media type and the starting folder. The
 * adapter is built in onCreate and attached to a ListView in onCreateView. A tap asks the adapter
 * to browse that row. A non-negative result is a scroll position in the new folder and fires the
 * folder-change listener. A negative result means the row was not a folder, so it is opened as a
 * media file. backFolder either moves up through the adapter's first row or cancels and closes the
 * activity.
 */
package com.dorbero.transcriber.gui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorbero.transcriber.R;
import com.dorbero.transcriber.gui.adapters.FolderAdapter;
import com.dorbero.transcriber.utils.Media;

import java.io.File;

public class FolderFragment extends Fragment {
    
    private ListView mListView;
    private FolderAdapter mFolderAdapter;
    /**
     * Both listeners are static, so every instance shares them and they outlive this fragment.
     * Setting one on any instance replaces it for all.
     */
    private static OpenMediaListener mOpenMediaListener;
    private static ChangeFolderListener mChangeFolderListener;
    
    /**
     * Must be set before onCreateView to receive the initial folder name reported there.
     */
    public void setOnChangeFolderListener(ChangeFolderListener l) {
        mChangeFolderListener = l;
    }
    
    public void setOnOpenMediaListener(OpenMediaListener l) {
        mOpenMediaListener = l;
    }
    
    /**
     * Factory method of FolderFragment.
     */
    public static FolderFragment newInstance(int media, String pathMedia) {
        FolderFragment fragment = new FolderFragment();
        Bundle b = new Bundle();
        b.putInt("media", media);
        b.putString("lastFolder", pathMedia);
        fragment.setArguments(b);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without arguments, media defaults to MEDIA_ALL and the starting path to "".
        int media = getArguments() != null ? getArguments().getInt("media") : Media.MEDIA_ALL;
        String pathMedia = getArguments() != null ? getArguments().getString("lastFolder") : "";
        mFolderAdapter = new FolderAdapter(media, pathMedia, getActivity());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_folder_dialog, container, false);
        mListView = rootView.findViewById(R.id.lCarpetas);
        mListView.setAdapter(mFolderAdapter);
        mListView.requestFocus();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // If the selected item is a folder, browse to the folder, else open the media file
                int scrollPosition = mFolderAdapter.browse(position);
                if (scrollPosition < 0) {
                    openMediaFile(position);
                } else {
                    // Scrolls the list so the row returned by browse is visible in the new folder.
                    mListView.setSelection(scrollPosition);
                    if (mChangeFolderListener != null) {
                        mChangeFolderListener.onChangeFolderListener(mFolderAdapter.getmCurrentDirName());
                    }
                }
            }
        });
        
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long click. So only rows the adapter reports as
                // child files fall through to the context menu registered below.
                return !mFolderAdapter.isChildFile(position);
            }
            
            
        });
        
        registerForContextMenu(mListView);
        
        // Reports the starting folder name as soon as the view is built.
        if (mChangeFolderListener != null) {
            mChangeFolderListener.onChangeFolderListener(mFolderAdapter.getmCurrentDirName());
        }
        
        return rootView;
    }
    
    /**
     * Browse the previous directory
     */
    public void backFolder() {
        // The first row counts as the parent-folder entry only when its location ends in "/..".
        // For example, "/storage/music/.." browses up. Any other first row, or a null one, means
        // there is no parent, so the activity finishes with RESULT_CANCELED.
        String latestDir = mFolderAdapter.getMediaLocation(0);
        if (latestDir != null && latestDir.endsWith("/..")) {
            int scrollPosition = mFolderAdapter.browse(0);
            if (scrollPosition >= 0) {
                mListView.setSelection(scrollPosition);
            }
            // The folder-change listener fires even when browse returns a negative position.
            if (mChangeFolderListener != null) {
                mChangeFolderListener.onChangeFolderListener(mFolderAdapter.getmCurrentDirName());
            }
        } else {
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!getUserVisibleHint()) {
            return super.onContextItemSelected(item);
        }
        return super.onContextItemSelected(item);
    }
    
    /**
     * Tells if the directory is root.
     * @return true if current dir is root
     */
    public boolean isRootDirectory() {
        return mFolderAdapter.isRoot();
    }
    
    /**
     * Returns the name of the current directory.
     * @return Directory name
     */
    public String getCurrentDir() {
        return mFolderAdapter.getmCurrentDir();
    }
    
    /**
     * Returns the current general path directory.
     * @return The path
     */
    public String getCurrentDirPath() {
        return mFolderAdapter.getmCurrentDirPath();
    }
    
    /**
     * Trigger the adapter to show the top directory.
     */
    public void showParentDirectory() {
        // Browses by the name ".." rather than by row position. The result is ignored and the list
        // selection is left as is.
        mFolderAdapter.browse("..");
    }
    
    /**
     * Open the media file.
     * @param position Position of the itemList
     */
    private void openMediaFile(int position) {
        String fileUrl = mFolderAdapter.getMediaLocation(position);
        File mediaFile = new File(fileUrl);
        // isFile is false for missing paths and for directories, so nothing is reported in those
        // cases.
        if (mediaFile.isFile()) {
            if (mOpenMediaListener != null) {
                mOpenMediaListener.onOpenMediaListener(fileUrl);
            }
        }
    }
    
    public interface ChangeFolderListener {
        public void onChangeFolderListener(String newFolderName);
    }
    
    public interface OpenMediaListener {
        public void onOpenMediaListener(String mediaPathName);
    }
}
