/*
 * Builds an in-memory tree of the device's media folders and shows one level of it at a time in a
 * list, so the user can walk folders and pick media files. populateNode reads directories into
 * Node children: it keeps accepted media files and folders, sorts folders first, and puts a ".."
 * entry at index 0. browse moves mCurrentNode and the mCurrentDir path together and reads a
 * folder's contents on entry when needed. getView, getMediaLocation and isChildFile read the
 * current node's children by list position. mCurrentDir is null at the top level, where the
 * children are the media directories themselves.
 */
package com.dorbero.transcriber.gui.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbero.transcriber.R;
import com.dorbero.transcriber.utils.AndroidDevices;
import com.dorbero.transcriber.utils.Media;
import com.dorbero.transcriber.utils.Strings;
import com.dorbero.transcriber.utils.UtilExtra;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ListIterator;
import java.util.regex.Pattern;

public class FolderAdapter extends BaseAdapter {
    /**
     * Path of the folder being shown, without a trailing slash, or null at the top level.
     */
    private String mCurrentDir;
    /**
     * The media directory entered from the top level. browse returns to the top level when the
     * resolved path reaches this directory's parent.
     */
    private String mCurrentRoot;
    /**
     * Root with a null name whose children are the media directories. It never gets a ".." child.
     */
    private Node mRootNode;
    /**
     * The node whose children are the list rows. It must stay in step with mCurrentDir.
     */
    private Node mCurrentNode;

    private LayoutInflater mInflater;
    private ContextPopupMenuListener mContextPopupMenuListener;
    private int mAlignMode;

    /**
     * MEDIA_ALL accepts any file matching Media.EXTENSIONS_REGEX; any other value keeps only files
     * for which Media.getMedia returns that value.
     */
    private int mMedia;

    public interface ContextPopupMenuListener {
        void onPopupMenu(View anchor, int position);
    }

    public class Node implements Comparable<Node> {
        String name;
        String visibleName;
        public ArrayList<Node> children;
        public Node parent;
        public Boolean isFile;
        public Boolean isFileOpen;

        public Node(final String name) {
            this(name, null);
        }

        public Node(final String name, final String visibleName) {
            this.name = name;
            this.visibleName = visibleName;

            children = new ArrayList<Node>();

            isFile = false;
            isFileOpen = false;
            parent = null;
        }

        /**
         * Sets the back-link that browse("..") follows to return to this node.
         */
        public void addChildNode(Node n) {
            n.parent = this;
            children.add(n);
        }

        /**
         * Finds a child by exact name, or creates and attaches an empty folder node when none
         * exists, so browse can enter a folder that has not been read yet.
         */
        public Node getChildNode(final String name) {
            for (Node n : children) {
                if (n.name.equals(name)) {
                    return n;
                }
            }

            Node n = new Node(name);
            addChildNode(n);
            return n;
        }

        public Boolean isFile() {
            return isFile;
        }

        public void setIsFile() {
            isFile = true;
        }

        public Boolean isFileOpen() {
            return isFileOpen;
        }

        public void setIsFileOpen() {
            isFileOpen = true;
        }

        public Boolean existsChild(String childName) {
            for(Node child : children) {
                if (Strings.nullEquals(child.name, childName)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Node does not override equals, so the child is matched by identity. Returns -1 when it
         * is absent or null.
         */
        public int getChildPosition (final Node child) {
            if (child == null) {
                return -1;
            }
            ListIterator<Node> it = children.listIterator();
            while (it.hasNext()) {
                if (child.equals(it.next())) {
                    return it.previousIndex();
                }
            }
            return -1;
        }

        /**
         * Like getChildNode, but it compares names with null-safe equality and does not set the
         * new node's parent.
         */
        public Node ensureExists(String childName) {
            for(Node child : children) {
                if (Strings.nullEquals(child.name, childName)) {
                    return child;
                }
            }

            Node n = new Node(childName);
            children.add(n);
            return n;
        }

        /**
         * Counts folder children, leaving out the ".." entry that populated folders hold.
         */
        public int subfolderCount() {
            int sum = 0;
            for (Node child: children) {
                if (!child.isFile() && !child.name.equals("..")) {
                    sum++;
                }
            }
            return sum;
        }

        public int subfilesCount() {
            int sum = 0;
            for (Node child: children) {
                if (child.isFile()) {
                    sum++;
                }
            }
            return sum;
        }


        public String getVisibleName() {
            return visibleName == null ? name : visibleName;
        }

        /**
         * Folders sort before files, and within each group names compare ignoring case, so "b"
         * comes before "C".
         */
        public int compareTo(Node other) {
            if (isFile && !other.isFile) {
                return 1;
            } else if (!isFile && other.isFile) {
                return -1;
            }
            return String.CASE_INSENSITIVE_ORDER.compare(name, other.name);
        }
    }

    /**
     * With MEDIA_ALL the whole path must match the extension pattern, ignoring case. Otherwise
     * Media.getMedia must classify the path as the requested kind.
     */
    public static boolean acceptedPath(String path, int media) {
        if (media == Media.MEDIA_ALL) {
            Pattern p = Pattern.compile(Media.EXTENSIONS_REGEX, Pattern.CASE_INSENSITIVE);
            return p.matcher(path).matches();
        } else {
            if (Media.getMedia(path) == media) {
                return true;
            } else {
                return false;
            }
        }
    }


    private void populateNode(final Node parent, final String path) {
        populateNode(parent, path, 0);
    }

    /**
     * depth counts how many levels have been read ahead of the folder the first call started on.
     * Past 10, entries are no longer treated as folders.
     */
    private void populateNode(final Node parent, final String path, int depth) {
        if (path == null) {
            // Top level: one node per media directory
            for (String startpint:AndroidDevices.getMediaDirectories()) {
                File f = new File(startpint);
                Node n = new Node(f.getName(), getVisibleName(f));
                n.isFile = false;

                // Each media directory is read at once, so the top-level entries already hold
                // their contents.
                populateNode(n, startpint);

                parent.addChildNode(n);
            }
            // The root returns here, before a ".." entry could be added.
            return;
        }

        File file = new File(path);
        // A missing path or a plain file leaves the node unchanged, without even a ".." entry.
        if (!file.exists() || !file.isDirectory()) {
            return;
        }

        ArrayList<String> dirs = AndroidDevices.readDirectory(path);
        StringBuilder sb = new StringBuilder(100);

        if ((dirs == null) || dirs.size() < 1) {
            // this is a leaf node
        } else {
            for (int i = 0; i < dirs.size(); i++) {
                String name = dirs.get(i);

                // Dot entries and hidden names are never listed.
                if (name.equals(".") || name.equals("..")) {
                    continue;
                } else if (name.startsWith(".") ) {
                    continue;
                }

                Node n = new Node(name);
                n.isFile = false;

                sb.append(path);
                sb.append("/").append(name);
                String childpath = sb.toString();
                // The builder is cleared so the next child path starts empty.
                sb.setLength(0);

                // Non-directories, and any entry found at depth 10 or more, are kept as files only
                // if acceptedPath accepts them. Rejected entries are dropped.
                if (!AndroidDevices.isPathDirectory(childpath) || depth >= 10) {
                    if(acceptedPath(childpath, mMedia) == false) {
                        continue;
                    }
                    n.setIsFile();

                } else {
                    // Pre-populate small subfolders only
                    ArrayList<String> childNames = AndroidDevices.readDirectory(childpath);
                    // Subfolders with fewer than 8 entries are read one level deeper now. Larger
                    // ones stay empty until browse enters them.
                    if (childNames.size() < 8) {
                        // mCurrentDir is saved and restored so the read-ahead leaves the caller's
                        // current path unchanged.
                        String oldcurrentdir = mCurrentDir;
                        mCurrentDir = path;
                        populateNode(n, childpath, depth + 1);
                        mCurrentDir = oldcurrentdir;
                    }
                }

                parent.addChildNode(n);
            }
            // Sorting happens before ".." is inserted, so ".." stays first.
            Collections.sort(parent.children);
        }
        Node n = new Node("..");
        // Added even to folders with no entries, so the user can always go back up.
        parent.children.add(0, n);
    }

    /**
     * A path that is not an existing directory becomes null. The tree itself is built from the
     * media directories either way.
     */
    public FolderAdapter(int media, String path, Context mContext) {
        mMedia = media;

        if (path != null) {
            File f = new File(path);
            if (!f.exists() || !f.isDirectory()) {
                path = null;
            }
        }
        DirectoryAdapter_Core(mContext, path);
    }


    private void DirectoryAdapter_Core(Context mContext, final String path) {

        mInflater = LayoutInflater.from(mContext);

        // The root has a null name and mCurrentDir starts null, so the adapter opens at the top
        // level.
        mRootNode = new Node(null);
        mCurrentDir = null;
        populateNode(mRootNode, null);
        mCurrentNode = mRootNode;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The preference is stored as a string, so it is parsed here, and the result is applied to
        // row titles in getView.
        mAlignMode = Integer.valueOf(prefs.getString("audio_title_alignment", "0"));
    }

    public int getCount() {
        return mCurrentNode.children.size();
    }

    /**
     * Returns no item. Callers use getMediaLocation and isChildFile by position instead.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        Node n = mCurrentNode.children.get(position);

        View container = convertView;
        DirectoryViewHolder holder;
        if (container == null) {
            container = mInflater.inflate(R.layout.rowlist_folder_dialog, parent, false);

            holder = new DirectoryViewHolder();
            holder.layout = container.findViewById(R.id.layout_item);

            holder.title = container.findViewById(R.id.title);
            holder.title.setSelected(true);
            UtilExtra.setAlignModeByPref(mAlignMode, holder.title);
            holder.text = container.findViewById(R.id.text);
            
            holder.icon = container.findViewById(R.id.dvi_icon);
            holder.more = container.findViewById(R.id.item_more);

            container.setTag(holder);
        } else {
            holder = (DirectoryViewHolder) container.getTag();
        }

        // File rows show the title Media.getTitle derives from the full path, and folder rows show
        // their visible name.
        if (n.isFile()) {
            holder.title.setText(Media.getTitle(getMediaLocation(position)));
        } else {
            holder.title.setText(n.getVisibleName());
        }

        if ("".equals("")) {
            holder.text.setVisibility(View.INVISIBLE);
        }
        else {
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setText("");
        }
        

        if (n.isFile()) {
            holder.icon.setImageResource(R.mipmap.ic_launcher);
        } else {
            holder.icon.setImageResource(R.drawable.ic_folder_grey600_24dp);
        }

        // The more button appears only on file rows. Its listener is set on every bind because a
        // recycled row would otherwise keep an older position.
        if (isChildFile(position)) {
            holder.more.setVisibility(View.VISIBLE);
            holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mContextPopupMenuListener != null) {
                        mContextPopupMenuListener.onPopupMenu(v, position);

                    }
                }
            });
        } else {
            holder.more.setVisibility(View.GONE);
        }
        
        return container;
    }

    /**
     * Files cannot be entered and return -1. Folders are entered by name.
     */
    public int browse(int position) {
        Node n = mCurrentNode.children.get(position);
        if (n.isFile()) {
            return -1;
        }

        return browse(n.name);
    }

    /**
     * Returns the row to scroll to: for "..", the index of the folder just left within its parent,
     * otherwise 0. It returns -1 when the path cannot be built.
     */
    public int browse(String folder) {
        // At the top level, the first media directory whose slash-stripped path ends with
        // "/" + folder becomes both the root and the current dir. If none matches, mCurrentDir
        // stays null.
        if (mCurrentDir == null) {

            String[] mSCard = AndroidDevices.getMediaDirectories();
            for (String startpint : mSCard) {

                String csp = Strings.stripTrailingSlash(startpint);
                if  ( csp.endsWith("/" + folder) ) {
                    mCurrentRoot = csp;
                    mCurrentDir = Strings.stripTrailingSlash(csp);
                    break;
                }
            }

        } else {
            try {
                // Uri.parse does not resolve "..", so the resolved path is compared: leaving root
                // "/sdcard/Music", from any depth, gives "/sdcard" and resets to the top level.
                mCurrentDir = Uri.parse(mCurrentDir + "/" + folder).getPath();
                mCurrentDir = Strings.stripTrailingSlash(mCurrentDir);
                if(getmCurrentDirPath().equals(new File(mCurrentRoot).getParent()))
                {
                    mCurrentDir = null;
                    mCurrentRoot = null;
                }
            } catch (NullPointerException e) {
                // Returns before mCurrentNode moves.
                return -1;
            }
        }
        int position = 0;
        if (folder.equals("..")) {
            // Remembers where the folder being left sits, so the caller can scroll back to it.
            position = mCurrentNode.parent.getChildPosition(mCurrentNode);
            mCurrentNode = mCurrentNode.parent;
        } else {
            mCurrentNode = mCurrentNode.getChildNode(folder);
            // Folders with no subfolders are read again from disk on every entry, whether they
            // were never read or hold only files.
            if (mCurrentNode.subfolderCount() < 1) {
                mCurrentNode.children.clear(); // Clean up
                populateNode(mCurrentNode, mCurrentDir);
            }
        }
        this.notifyDataSetChanged();
        // A -1 from getChildPosition becomes 0, so the caller gets a valid row.
        if (position == -1) { position = 0; }
        return position;
    }

    public boolean isChildFile(int position) {
        return mCurrentNode.children.get(position).isFile();
    }

    public String getMediaLocation(int position) {
        if (position >= mCurrentNode.children.size()) {
            return null;
        }
        // Joins the current path and the child's name: "/sdcard/Music" and "a.mp3" give
        // "/sdcard/Music/a.mp3". Positions past the end give null.
        return mCurrentDir + "/" + mCurrentNode.children.get(position).name;
    }

    public boolean isRoot() {
        return mCurrentDir == null;
    }

    public String getmCurrentDir(){
        return mCurrentDir;
    }

    /**
     * Resolves ".." segments. For example, "/sdcard/Music/a/.." splits into "", "sdcard", "Music",
     * "a", "..", keeps "sdcard" and "Music", and gives "/sdcard/Music". A null path or one with a
     * single segment, such as "/sdcard", gives "/".
     */
    public String getmCurrentDirPath() {
        if ((mCurrentDir != null) && (mCurrentDir.lastIndexOf("/") > 0)){
            String[] allParts = mCurrentDir.split("/");
            if (allParts.length > 1) {
                ArrayList<String> lstParts = new ArrayList<String>();
                for (int i = 1; i < allParts.length; i++) {
                    if (allParts[i].equals("..") && lstParts.size()>0) {
                        lstParts.remove(lstParts.size()-1);
                    }
                    else {
                        lstParts.add(allParts[i]);
                    }
                }
                if (lstParts.size() > 0) {
                    String retPath = "";
                    for (int i = 0; i < lstParts.size(); i++) {
                        retPath = retPath + "/" + lstParts.get(i);
                    }
                    return retPath;
                }
            }
        }
        return "/";
    }

    /**
     * Returns the last segment of the resolved path, such as "Music" for "/sdcard/Music". It
     * returns "/" when the resolved path has fewer than two segments.
     */
    public String getmCurrentDirName(){
        if ((mCurrentDir != null) && (mCurrentDir.lastIndexOf("/") > 0)){
            String path = getmCurrentDirPath();
            if (path != null && path.lastIndexOf("/") > 0) {
                return path.substring(path.lastIndexOf("/") + 1);
            }
        }
        return "/";
    }

    public ArrayList<String> getAllMediaLocations() {
        ArrayList<String> lst = new ArrayList<String>();
        // Starts at 1 because index 0 holds ".." in any populated folder.
        for (int i = 1; i < mCurrentNode.children.size(); i++) {
            Node n = mCurrentNode.children.get(i);
            if (n.isFile) {
                lst.add(getMediaLocation(i));
            }
        }
        return lst;
    }

    /**
     * Drops the cached contents of the current folder and of its children, then rereads the folder
     * from disk.
     */
    public void refresh() {
        for (Node n : mCurrentNode.children) {
            n.children.clear();
        }
        mCurrentNode.children.clear();
        populateNode(mCurrentNode, mCurrentDir);

        this.notifyDataSetChanged();
    }

    /**
     * Returns the name shown for a folder.
     * @param folder A folder.
     * @return The folder's name.
     */
    private String getVisibleName(File folder) {
        return folder.getName();
    }

    static class DirectoryViewHolder {
        View layout;
        TextView title;
        TextView text;
        ImageView icon;
        ImageView more;
    }

    /**
     * Package-private, so only classes in this package can register the popup listener.
     */
    void setContextPopupMenuListener(ContextPopupMenuListener listener) {
        mContextPopupMenuListener = listener;
    }
}
