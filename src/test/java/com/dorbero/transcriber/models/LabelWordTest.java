/*
 * Checks the spans Label and Word put on text: FrameSpan ranges around label names, and the
 * ForegroundColorSpan that marks a Word's pattern. Each helper turns a span set into "|start-end"
 * pieces, so a single string comparison checks both the text and every range.
 */
package com.dorbero.transcriber.models;

import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LabelWordTest {

    @Test
    public void spannableLabelFramesEachNameAndSkipsTheExcludedOne() {
        // Both a null list and an empty list give null rather than empty text.
        assertNull(Label.getSpannableLabel(null));
        assertNull(Label.getSpannableLabel(new ArrayList<Label>()));
        ArrayList<Label> labels = new ArrayList<>(Arrays.asList(new Label(1, "a"), new Label(2, "bc")));
        // Each name gets two spaces on each side inside its frame, so "a" is framed over 0-5. Two
        // gap spaces follow, and "bc" is framed over 7-13, with one space after it.
        assertEquals("  a      bc   |0-5|7-13", frames(Label.getSpannableLabel(labels)));
        // Leaving one out leaves a single label, which gets the extra trailing space.
        assertEquals("  bc    |0-6", frames(Label.getSpannableLabel(labels, 1)));
    }

    @Test
    public void patronSpanColoursFirstMatchOnly() {
        Word word = new Word(1, "lalala", "x", new Date());
        // Until setSpan is called, nothing is coloured.
        assertEquals("", colours(word.getPatronSpan()));
        word.setSpan("la");
        // "la" occurs three times, but only the first match, at 0-2, is coloured.
        assertEquals("|0-2", colours(word.getPatronSpan()));
        word.setSpan("al");
        assertEquals("|1-3", colours(word.getPatronSpan()));
        word.setSpan("LA");
        // The match is case-sensitive, so "LA" finds nothing.
        assertEquals("", colours(word.getPatronSpan()));
        word.setSpan("lalalala");
        // A pattern longer than the word cannot match.
        assertEquals("", colours(word.getPatronSpan()));
        word.clearSpan();
        assertEquals("", colours(word.getPatronSpan()));
    }

    /**
     * Starts with the plain text, so the spaces are checked along with the frame ranges.
     */
    private static String frames(Spannable text) {
        StringBuilder sb = new StringBuilder(text.toString());
        for (FrameSpan span : text.getSpans(0, text.length(), FrameSpan.class))
            sb.append('|').append(text.getSpanStart(span)).append('-').append(text.getSpanEnd(span));
        return sb.toString();
    }

    /**
     * Gives only the ranges, or "" when no colour span exists.
     */
    private static String colours(Spanned text) {
        StringBuilder sb = new StringBuilder();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class))
            sb.append('|').append(text.getSpanStart(span)).append('-').append(text.getSpanEnd(span));
        return sb.toString();
    }
}
