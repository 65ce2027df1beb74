/*
 * Sorts file paths by extension into audio, video or document categories and lists storage folders
 * to skip. A static block first builds the extension sets. It then joins each group into a
 * pipe-separated alternation with the dots stripped and wraps it in a case-insensitive regex that
 * must match the whole path. Each blacklisted folder is prefixed with the external storage path.
 * getMedia tries the audio, video and document patterns in turn and returns the first category
 * that matches.
 */
package com.dorbero.transcriber.utils;

import android.net.Uri;
import android.os.Environment;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Media {

    /**
     * Category codes; getMedia here only ever returns MEDIA_AUDIO, MEDIA_VIDEO, MEDIA_DOC or
     * MEDIA_UNKNOWN.
     */
    public static final int MEDIA_EMPTY = -2;
    public static final int MEDIA_UNKNOWN = -1;
    public static final int MEDIA_ALL = 0;
    public static final int MEDIA_AUDIO = 1;
    public static final int MEDIA_VIDEO = 2;
    public static final int MEDIA_DOC = 3;

    public static final HashSet<String> VIDEO_EXTENSIONS;
    public static final HashSet<String> AUDIO_EXTENSIONS;
    public static final HashSet<String> DOC_EXTENSIONS;

    public static final String AUDIO_EXTENSIONS_REGEX;
    public static final String VIDEO_EXTENSIONS_REGEX;
    public static final String DIC_EXTENSIONS_REGEX;
    public static final String EXTENSIONS_REGEX;

    public static final HashSet<String> FOLDER_BLACKLIST;

    static {
        // File extensions
        String[] videoExtensions = {
                ".mp4", ".3gp", ".webm", ".mkv", ".ts", ".avi", ".webp"
        };
        String[] audioExtensions = {
                ".mp3", ".mid", ".xmf", ".mxmf", ".rtttl", ".rtx", ".ota", ".imy", ".ogg", ".wav", ".m4a", ".aac", ".flac"
        };

        String[] docExtensions = {
                ".txt"
        };

        // Folders blacklist
        String[] folderBlacklist = {
                "/alarms", "/notifications", "/ringtones", "/media/alarms", "/media/notifications",
                "/media/ringtones", "/media/audio/alarms", "/media/audio/notifications",
                "/media/audio/ringtones", "/Android/data/"
        };

        // Build hashset of file extensions
        VIDEO_EXTENSIONS = new HashSet<String>();
        for (String extension : videoExtensions) {
            VIDEO_EXTENSIONS.add(extension);
        }

        AUDIO_EXTENSIONS = new HashSet<String>();
        for (String extension : audioExtensions) {
            AUDIO_EXTENSIONS.add(extension);
        }

        DOC_EXTENSIONS = new HashSet<String>();
        for (String extension : docExtensions) {
            DOC_EXTENSIONS.add(extension);
        }

        // Build ReGex for video
        StringBuilder videoRegexBuilder = new StringBuilder(115);

        // Joins extensions without their dot, so {".mp4", ".3gp"} becomes "mp4|3gp"; the separator
        // is skipped before the first entry.
        for (int k = 0; k < videoExtensions.length; ++k) {
            if (k > 0) {
                videoRegexBuilder.append('|');
            }
            videoRegexBuilder.append(videoExtensions[k].substring(1));
        }

        // Build ReGex for audio
        StringBuilder audioRegexBuilder = new StringBuilder(115);

        for (int k = 0; k < audioExtensions.length; ++k) {
            if (k > 0) {
                audioRegexBuilder.append('|');
            }
            audioRegexBuilder.append(audioExtensions[k].substring(1));
        }

        // Build ReGex for doc
        StringBuilder docRegexBuilder = new StringBuilder(115);

        for (int k = 0; k < docExtensions.length; ++k) {
            if (k > 0) {
                docRegexBuilder.append('|');
            }
            docRegexBuilder.append(docExtensions[k].substring(1));
        }

        // Each regex needs at least one character before the last dot and the extension at the
        // very end. "/x/song.MP3" matches through (?i), while ".mp3" alone or "song.mp3.bak" does
        // not.
        AUDIO_EXTENSIONS_REGEX = ".+(\\.)((?i)(" + audioRegexBuilder.toString() + "))";
        VIDEO_EXTENSIONS_REGEX = ".+(\\.)((?i)(" + videoRegexBuilder.toString() + "))";
        DIC_EXTENSIONS_REGEX = ".+(\\.)((?i)(" + docRegexBuilder.toString() + "))";
        // The combined pattern accepts any extension from the three groups, joined in video,
        // audio, document order.
        EXTENSIONS_REGEX = ".+(\\.)((?i)(" + videoRegexBuilder.toString() + "|" + audioRegexBuilder.toString() + "|" + docRegexBuilder.toString() + "))";

        // Build hashset of folder blacklist
        FOLDER_BLACKLIST = new HashSet<String>();
        for (String folder : folderBlacklist) {
            // Blacklist entries are absolute paths, resolved once at class load from the external
            // storage directory.
            FOLDER_BLACKLIST.add(Environment.getExternalStorageDirectory().getPath() + folder);
        }
    }

    public static String getTitle(String path) {
        // Takes the last segment of the path as Uri parses it, e.g. "/music/a.mp3" gives "a.mp3".
        Uri uri = Uri.parse(path);
        return uri.getLastPathSegment();
    }

    public static int getMedia(String path) {

        Pattern audioPattern;
        Pattern videoPattern;
        Pattern docPattern;
        Matcher m;

        // A path whose ending matches none of the three patterns falls through to MEDIA_UNKNOWN.
        audioPattern = Pattern.compile(Media.AUDIO_EXTENSIONS_REGEX, Pattern.CASE_INSENSITIVE);
        m = audioPattern.matcher(path);
        if (m.matches()) {
            return MEDIA_AUDIO;
        }
        videoPattern = Pattern.compile(Media.VIDEO_EXTENSIONS_REGEX, Pattern.CASE_INSENSITIVE);
        m = videoPattern.matcher(path);
        if (m.matches()) {
            return MEDIA_VIDEO;
        }
        docPattern = Pattern.compile(Media.DIC_EXTENSIONS_REGEX, Pattern.CASE_INSENSITIVE);
        m = docPattern.matcher(path);
        if (m.matches()) {
            return MEDIA_DOC;
        }
        return MEDIA_UNKNOWN;
    }
}
