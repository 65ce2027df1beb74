package com.dorbero.transcriber.models;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import static com.dorbero.transcriber.models.Transcription.TYPE_AUDIO;
import static com.dorbero.transcriber.models.Transcription.TYPE_DIC;
import static com.dorbero.transcriber.models.Transcription.TYPE_UNDEF;
import static com.dorbero.transcriber.models.Transcription.TYPE_VIDEO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules Transcription keeps: the type from the URI, the file name, and the Save as naming. */
@RunWith(RobolectricTestRunner.class)
public class TranscriptionTest {

    /**
     * Apart from the URI and the stored file name, every argument is fixed, and the type is left
     * TYPE_UNDEF so it must be worked out.
     */
    private static Transcription media(String uri, String fileName) {
        return new Transcription(-1, Uri.parse(uri), "a", 0, 0, 1000, new Date(), false, TYPE_UNDEF, fileName, "", "");
    }

    /** What MediaStore answers for a content URI: one row with its display name. */
    public static class MediaRows extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * The projection, selection and sort arguments are ignored. Every query answers with the
         * same single column.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Video.Media.DISPLAY_NAME});
            // A last segment of "8" gives an empty cursor, which stands for media that has since
            // been deleted.
            if (!uri.getLastPathSegment().equals("8"))
                c.addRow(new Object[]{"Lecture 3.mp3"});
            return c;
        }
        /**
         * The other provider callbacks answer only with null or zero.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void typeIsWorkedOutFromTheUriWhenUndefined() {
        // A Transcription built with no arguments counts as dictation.
        assertEquals(TYPE_DIC, new Transcription().getTipo());
        // A blank URI also falls back to dictation.
        assertEquals(TYPE_DIC, media(" ", "").getTipo());
        assertEquals(TYPE_VIDEO, media("file:///sdcard/Movies/clip.MP4", "").getTipo());
        assertTrue(media("content://media/external/talk.webm", "").isVideo());
        Transcription song = media("file:///sdcard/Music/song.mp3", "");
        assertFalse(song.isVideo());
        assertEquals(TYPE_AUDIO, song.getTipo());
        // Only the text after the last dot counts, even when that dot is in a folder name.
        assertFalse(media("file:///sdcard/old.mp4/recording", "").isVideo());
        // With no URI, nothing can make it video.
        assertFalse(new Transcription().isVideo());
        // A type already set is kept.
        Transcription typed = media("file:///sdcard/clip.mp4", "");
        typed.setTipo(TYPE_AUDIO);
        assertEquals(TYPE_AUDIO, typed.getTipo());
    }

    @Test
    public void fileNameComesFromTheProviderThenFromThePath() {
        Robolectric.setupContentProvider(MediaRows.class, "media");
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Lecture 3.mp3", media("content://media/external/audio/media/7", "")
                .getFileName(context.getContentResolver()));
        // A non-empty stored name is used instead of the provider's row.
        assertEquals("kept.mp3", media("content://media/external/audio/media/7", "kept.mp3")
                .getFileName(context.getContentResolver()));
        // Media deleted since: no row, so the path gives the name.
        assertEquals("8", media("content://media/external/audio/media/8", "").getFileName(context.getContentResolver()));
        // With a null stored name and no resolver, the last path segment of a file URI is used.
        assertEquals("song.mp3", media("file:///sdcard/Music/song.mp3", null).getFileName(null));
        // A bare path with no scheme gives an empty name.
        assertEquals("", media("/song.mp3", "").getFileName(null));
    }

    @Test
    public void saveAsWritesNameTxtAndNumbersAClash() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The folder does not exist yet, so the listing below also shows that saveAs creates it.
        File folder = new File(context.getCacheDir(), "new/Docs");
        Transcription t = new Transcription();
        t.setTitulo("Minutes");
        t.setTexto("Agreed: yes");
        for (int i = 0; i < 3; i++)
            Transcription.saveAs(" Acta: 2.TXT ", folder.getPath(), t, context);
        String[] names = folder.list();
        Arrays.sort(names);
        // '(' sorts before '.', so the numbered names come first.
        assertEquals("[Acta 2(0).txt, Acta 2(1).txt, Acta 2.txt]", Arrays.toString(names));
        // The file holds "Title: " and the title, a newline, then "Text: " and the text.
        assertEquals("Title: Minutes\nText: Agreed: yes", new String(Files.readAllBytes(new File(folder, "Acta 2.txt").toPath())));
        // The latest toast names the full path of the last save.
        assertEquals("Saved to " + folder + "/Acta 2(1).txt", ShadowToast.getTextOfLatestToast());
    }
}
