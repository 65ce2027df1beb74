/*
 * Exercises LabelProvider, LabelXTProvider and DictionaryProvider through the application's
 * ContentResolver. Each test inserts rows passing id -1 and works with the ids that come back.
 * Links point at transcription ids 1 and 2, and no transcription row exists for them, so the links
 * are tested alone. The names and patterns helpers keep list order, so the assertions check
 * ordering as well as content.
 */
package com.dorbero.transcriber.db;

import android.content.ContentResolver;
import android.content.Context;

import com.dorbero.transcriber.models.Label;
import com.dorbero.transcriber.models.Word;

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
import static org.junit.Assert.assertTrue;

/** The label and dictionary providers as the manifest registers them, through the resolver. */
@RunWith(RobolectricTestRunner.class)
public class LabelProvidersTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = context.getContentResolver();

    @Test
    public void labelLinksCountsAndDeletes() {
        // addLabel returns the new row id, which the link calls use in place of the -1 passed in.
        int zeta = LabelProvider.addLabel(cr, new Label(-1, "zeta"));
        int alpha = LabelProvider.addLabel(cr, new Label(-1, "alpha"));
        int other = LabelProvider.addLabel(cr, new Label(-1, "50%_off"));
        LabelXTProvider.addLabelXT(cr, zeta, 1);
        LabelXTProvider.addLabelXT(cr, alpha, 1);
        LabelXTProvider.addLabelXT(cr, zeta, 2);
        LabelXTProvider.addLabelXT(cr, other, 2);

        // The unfiltered list keeps insertion order (zeta, alpha, 50%_off), not alphabetical
        // order.
        assertEquals(Arrays.asList("zeta", "alpha", "50%_off"), names(LabelProvider.getLabelList(cr)));
        assertEquals(2, LabelXTProvider.getLabelCount(context, zeta));
        // zeta is linked to transcriptions 1 and 2, so both ids come back, in link order.
        assertEquals(Arrays.asList(1, 2), LabelXTProvider.getTranscripcionesList(cr, zeta));
        assertEquals(Arrays.asList(zeta, alpha), LabelXTProvider.getLabelList(cr, 1));
        // getLabelsByT returns the labels sorted by name, while getLabelList(cr, 1) returned ids
        // in link order.
        assertEquals(Arrays.asList("alpha", "zeta"), names(LabelXTProvider.getLabelsByT(context, 1)));
        // % and _ are literal in the search, which also marks the labels for colouring.
        ArrayList<Label> found = LabelProvider.getLabelList(cr, "nombre", "%_");
        // If % and _ acted as LIKE wildcards, "%_" would match every name of at least one
        // character, zeta and alpha included; only 50%_off matching shows they are taken
        // literally.
        assertEquals(Arrays.asList("50%_off"), names(found));
        assertTrue(found.get(0).isSpan());

        // Only the (zeta, 1) link goes; zeta keeps its link to 2.
        LabelXTProvider.deleteLabelXT(cr, zeta, 1);
        assertEquals(Arrays.asList(alpha), LabelXTProvider.getLabelList(cr, 1));
        assertEquals(Arrays.asList(2), LabelXTProvider.getTranscripcionesList(cr, zeta));

        // Dropping every link of transcription 2 takes zeta's last link (count 0); alpha, linked
        // only to 1, keeps 1.
        LabelXTProvider.deleteLabelXTByTranscription(cr, 2);
        assertEquals(0, LabelXTProvider.getLabelCount(context, zeta));
        assertEquals(1, LabelXTProvider.getLabelCount(context, alpha));

        // Deleting the label also removes its links: alpha's count goes from 1 to 0.
        LabelProvider.deleteLabel(cr, alpha);
        assertNull(LabelProvider.getLabelByName(cr, "alpha"));
        assertNull(LabelProvider.getLabel(cr, alpha));
        assertEquals(0, LabelXTProvider.getLabelCount(context, alpha));
        assertEquals(Arrays.asList("zeta", "50%_off"), names(LabelProvider.getLabelList(cr)));
    }

    @Test
    public void dictionarySearchLookupAndUpdate() {
        DictionaryProvider.addWord(cr, new Word(-1, "hello world", "Hello, world", new Date()));
        DictionaryProvider.addWord(cr, new Word(-1, "full stop", ".", new Date()));
        DictionaryProvider.addWord(cr, new Word(-1, "under_score", "_", new Date()));

        // "ll" is found in "full stop" and "hello world"; the result follows the patron order, and
        // matched words are marked for colouring.
        List<Word> found = DictionaryProvider.getWordList(cr, "patron", "ll");
        assertEquals(Arrays.asList("full stop", "hello world"), patterns(found));
        assertTrue(found.get(0).isSpan());
        // If _ were a wildcard, "r_" would also match the "rl" in "hello world"; only under_score
        // matching shows it is literal.
        assertEquals(Arrays.asList("under_score"), patterns(DictionaryProvider.getWordList(cr, "patron", "r_")));
        // The order argument is an ORDER BY clause with a tie-breaker on _id, and an empty filter
        // returns every word.
        assertEquals(Arrays.asList("hello world", "full stop", "under_score"),
                patterns(DictionaryProvider.getWordList(cr, "nivel desc, _id", "")));

        // The lookup needs the whole pattern with the same case: the prefix "full" and "Full stop"
        // both give null.
        assertNull(DictionaryProvider.getWordByPatron(cr, "full"));
        assertNull(DictionaryProvider.getWordByPatron(cr, "Full stop"));
        Word word = DictionaryProvider.getWordByPatron(cr, "full stop");
        word.setReemplazo("!");
        // update writes by the word's id; rereading by that id shows the new replacement.
        DictionaryProvider.update(cr, word);
        assertEquals("!", DictionaryProvider.getWord(cr, word.getId()).getReemplazo());
        assertNull(DictionaryProvider.getWord(cr, 99));
        // The update did not add a row: there are still three words.
        assertEquals(3, DictionaryProvider.getWordList(cr, "patron", "").size());
    }

    private static List<String> names(List<Label> labels) {
        List<String> names = new ArrayList<>();
        for (Label label : labels)
            names.add(label.getName());
        return names;
    }

    private static List<String> patterns(List<Word> words) {
        List<String> patterns = new ArrayList<>();
        for (Word word : words)
            patterns.add(word.getPatron());
        return patterns;
    }
}
