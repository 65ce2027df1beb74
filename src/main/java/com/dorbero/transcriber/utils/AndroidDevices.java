package com.dorbero.transcriber.utils;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class AndroidDevices {

    /**
     * The storage roots, the external storage first.
     */
    public static String[] getMediaDirectories() {
        return new String[]{Environment.getExternalStorageDirectory().getPath()};
    }

    /**
     * The entry names of a folder, as File.list gives them. Empty, never null, when the folder
     * cannot be read.
     */
    public static ArrayList<String> readDirectory(String path) {
        ArrayList<String> list = new ArrayList<String>();
        String[] names = new File(path).list();
        if (names != null)
            Collections.addAll(list, names);
        return list;
    }

    public static boolean isPathDirectory(String path) {
        return new File(path).isDirectory();
    }
}
