/*
 * Checks the TranscriptionProvider queries behind the main list: the bucket counts, one query per
 * view (all active, audio, video, dictation, archived), single-row lookup, and filtering by the
 * transcription ids linked to a label. The add helper fills every field except title, uri, type
 * and archive flag with the same values, so only those four tell the rows apart. The titles pair
 * tipo 1 with dictation, 2 with audio and 3 with video.
 */
package com.dorbero.transcriber.db;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.dorbero.transcriber.models.Label;
import com.dorbero.transcriber.models.Transcription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The count buckets, the per-view queries and the label filter the main list rests on. */
@RunWith(RobolectricTestRunner.class)
public class TranscriptionProviderTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();

    /**
     * Returns the new row id; a null uri stays null rather than being parsed. The title fills two
     * constructor fields, and sorting on nombreArchivo follows these titles.
     */
    private int add(String title, String uri, int tipo, boolean archived) {
        return TranscriptionProvider.addTranscripcion(mResolver, new Transcription(-1,
                uri == null ? null : Uri.parse(uri), "me", 0, 60000, 1000, new Date(), archived, tipo, title, title, "text"));
    }

    private static List<String> titles(ArrayList<Transcription> list) {
        List<String> titles = new ArrayList<>();
        for (Transcription t : list)
            titles.add(t.getTitulo());
        return titles;
    }

    @Test
    public void countsAndViewQueriesSplitByTypeAndArchive() {
        add("Dic", null, 1, false);
        add("Aud", "/m/a.mp3", 2, false);
        add("Vid", "/m/v.mp4", 3, false);
        add("OldAud", "/m/b.mp3", 2, true);
        // This archived dictation has an empty uri, where the active one above has null.
        add("OldDic", "", 1, true);

        // The first entry counts all five rows, archived ones included; the other four split the
        // same rows by type and archive state.
        assertEquals(Arrays.asList(5, 1, 1, 1, 2), TranscriptionProvider.getCountAll(mContext));
        String order = "nombreArchivo ASC";
        // The "all" view leaves out the two archived rows and sorts the three active ones by
        // title.
        assertEquals(Arrays.asList("Aud", "Dic", "Vid"), titles(TranscriptionProvider.getAllTranscripciones(mContext, order, "")));
        assertEquals(Arrays.asList("Aud"), titles(TranscriptionProvider.getTranscripciones(mContext, order, "")));
        assertEquals(Arrays.asList("Vid"), titles(TranscriptionProvider.getVideos(mContext, order, "")));
        assertEquals(Arrays.asList("Dic"), titles(TranscriptionProvider.getDictados(mContext, order, "")));
        // The archived view holds archived rows of any type, here an audio and a dictation.
        assertEquals(Arrays.asList("OldAud", "OldDic"), titles(TranscriptionProvider.getTranscripcionesArchivadas(mContext, order, "")));
        // A row that is gone reads as null.
        assertNull(TranscriptionProvider.getTranscripcion(mResolver, 99));
        // The provider lookup and the model's static lookup both return null for a missing id.
        assertNull(Transcription.getTranscription(99, mResolver));
    }

    @Test
    public void labelFilterKeepsOnlyLinkedRowsArchivedOrNot() {
        int aud = add("Aud", "/m/a.mp3", 2, false);
        add("Dic", null, 1, false);
        int old = add("OldDic", null, 1, true);
        int work = LabelProvider.addLabel(mResolver, new Label(-1, "work"));
        LabelXTProvider.addLabelXT(mResolver, work, aud);
        LabelXTProvider.addLabelXT(mResolver, work, old);

        // linked holds the ids of "Aud" and the archived "OldDic", not "Dic".
        ArrayList<Integer> linked = LabelXTProvider.getTranscripcionesList(mResolver, work);
        // The label filter keeps archived rows, and DESC puts OldDic before Aud.
        assertEquals(Arrays.asList("OldDic", "Aud"),
                titles(TranscriptionProvider.getTranscripcionesByLabel(mContext, "nombreArchivo DESC", "", linked)));
        assertEquals(Arrays.asList("OldDic"),
                titles(TranscriptionProvider.getTranscripcionesByLabel(mContext, "nombreArchivo DESC", "old", linked)));
    }
}
