/*
 * Checks, under Robolectric, how media paths are classified and filtered and how FolderAdapter
 * browses a real folder tree. The first test calls only static methods. The second builds files
 * under the external storage directory and starts the adapter at a folder that does not exist. It
 * then moves through the tree by list index or by name and checks the listing and the current path
 * after each move.
 */
package com.dorbero.transcriber.gui.adapters;

import android.os.Environment;

import com.dorbero.transcriber.utils.Media;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

/** The rules the folder dialog (J14) rests on: which files it lists and how it browses. */
@RunWith(RobolectricTestRunner.class)
public class FolderAdapterTest {

    @Test
    public void mediaKindsAndAcceptedPaths() {
        assertEquals(Media.MEDIA_AUDIO, Media.getMedia("/sdcard/a.MP3"));
        assertEquals(Media.MEDIA_VIDEO, Media.getMedia("file:///sdcard/clip.mp4"));
        assertEquals(Media.MEDIA_DOC, Media.getMedia("/sdcard/memo.TXT"));
        // Only the final extension counts, so "mp3.tmp" is unknown. A name that is nothing but
        // ".mp3" is unknown too.
        for (String path : new String[]{"/sdcard/song.mp3.tmp", ".mp3", "/sdcard/readme.pdf"})
            assertEquals(path, Media.MEDIA_UNKNOWN, Media.getMedia(path));

        // MEDIA_ALL accepts audio, video and text documents alike.
        for (String path : new String[]{"/s/a.ogg", "/s/b.3gp", "/s/memo.txt"})
            assertTrue(path, FolderAdapter.acceptedPath(path, Media.MEDIA_ALL));
        assertFalse(FolderAdapter.acceptedPath("/s/readme.pdf", Media.MEDIA_ALL));
        assertTrue(FolderAdapter.acceptedPath("/s/a.flac", Media.MEDIA_AUDIO));
        // A narrower kind rejects files of the other kinds.
        assertFalse(FolderAdapter.acceptedPath("/s/memo.txt", Media.MEDIA_AUDIO));
        assertTrue(FolderAdapter.acceptedPath("/s/memo.txt", Media.MEDIA_DOC));
    }

    /**
     * Collects the last path component of each listed entry in order. For the parent entry this
     * gives "..".
     */
    private static List<String> names(FolderAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(new File(adapter.getMediaLocation(i)).getName());
        return names;
    }

    @Test
    public void browsesIntoFoldersAndBackUp() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        List<String> files = new ArrayList<>(asList("Music/a.mp3", "Music/cover.jpg", "Music/Live/b.mp3", "memo.txt",
                "clip.mp4", "notes.pdf"));
        // Nine files, so the Big listing has ten entries once ".." is counted.
        for (int i = 0; i < 9; i++)
            files.add("Big/" + i + ".txt");
        for (String f : files) {
            new File(root, f).getParentFile().mkdirs();
            // The assertion stops the test if a file could not be created or was already there.
            assertTrue(new File(root, f).createNewFile());
        }

        // The start folder does not exist, so the adapter opens at its root.
        FolderAdapter adapter = new FolderAdapter(Media.MEDIA_ALL, "/no/such/folder", RuntimeEnvironment.getApplication());
        assertTrue(adapter.isRoot());
        // The root lists one entry, the storage directory itself.
        assertEquals(asList(root.getName()), names(adapter));
        adapter.browse(0);
        // ".." comes first, then folders, then files, each group sorted by name. cover.jpg and
        // notes.pdf are not accepted and are left out.
        assertEquals(asList("..", "Big", "Music", "clip.mp4", "memo.txt"), names(adapter));
        assertEquals(root.getPath() + " " + root.getName(), adapter.getmCurrentDirPath() + " " + adapter.getmCurrentDirName());
        // Index 4 is memo.txt, a file, so browse answers -1 and the listing stays as it is.
        assertEquals(-1, adapter.browse(4));
        adapter.browse(0);
        assertTrue(adapter.isRoot());
        assertEquals("/", adapter.getmCurrentDirName());

        adapter.browse(0);
        adapter.browse("Music");
        adapter.browse("Live");
        assertEquals(asList("..", "b.mp3"), names(adapter));
        // Index 0 is "..", so this goes up from Live to Music; browse answers 1 here.
        assertEquals(1, adapter.browse(0));
        assertEquals(asList("..", "Live", "a.mp3"), names(adapter));
        // The path is the full path, while the name is only its last component.
        assertEquals(root.getPath() + "/Music Music", adapter.getmCurrentDirPath() + " " + adapter.getmCurrentDirName());
        adapter.browse("..");
        adapter.browse("Big");
        assertEquals(10, adapter.getCount());
        adapter.browse("..");
        adapter.browse("..");
        // Two steps up from Big pass through the storage directory and reach the root.
        assertTrue(adapter.isRoot());
    }
}
