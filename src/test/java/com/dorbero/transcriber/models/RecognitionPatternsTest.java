package com.dorbero.transcriber.models;

import com.dorbero.transcriber.utils.UtilExtra;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules dictation rests on, with the app's own command arrays. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionPatternsTest {

    private final RecognitionPatterns rp = new RecognitionPatterns(RuntimeEnvironment.getApplication());
    private final ArrayList<Word> words = new ArrayList<>();

    /** A result inserted at start as the editor does it: leading space, trailing one before text. */
    private String dictate(String text, int start, String voice) {
        String v = " " + voice + (start < text.length() ? " " : "");
        RecognitionPatterns.PatternResult pr = rp.aplicarReemplazoPatron(text, v, words, start, voice.length() + 1, false);
        return pr == null ? null : text.substring(0, pr.getStart()) + pr.getSource() + text.substring(pr.getStart());
    }

    @Test
    public void commandsAndVocabularyAreReplaced() {
        // Command at the start, in the middle and at the end of a result.
        assertEquals("Hello. Thank you", dictate("Hello", 5, "period thank you"));
        assertEquals("Hello, how are you", dictate("", 0, "hello comma how are you"));
        assertEquals("Hello how are you?", dictate("Hello", 5, "how are you question mark"));
        assertEquals("Hi! How: one; two. Three\n\nSee (page) well-known", dictate("Hi", 2,
                "exclamation mark how colon one semicolon two full stop three new paragraph see open parenthesis page close parenthesis well hyphen known"));
        // Parentheses go in first, so punctuation and a new line said next to them join them.
        assertEquals("See (draft).", dictate("", 0, "see open parenthesis draft close parenthesis period"));
        assertEquals("(maybe), later", dictate("", 0, "open parenthesis maybe close parenthesis comma later"));
        assertEquals("Hi.\n(Soon", dictate("Hi.", 3, "new line open parenthesis soon"));
        // Inside the text: the comma joins the word before it.
        assertEquals("Hello, world", dictate("Hello world", 5, "comma"));
        assertEquals("Thank you.\nBye", dictate("Thank you.", 10, "new line bye"));
        // A result ending in a hyphen joins the next word.
        assertEquals("Hello well-known", dictate("Hello known", 6, "well hyphen"));
        // A word that only contains a pattern between letters stays.
        assertNull(dictate("", 0, "commander and periodic commas"));

        words.add(new Word(1, "acme app", "Acme Notes", new Date()));
        words.add(new Word(2, "app", "application", new Date()));
        assertEquals("I use Acme Notes, an application", dictate("", 0, "i use acme app comma an app"));
        // A word pattern inside a longer word is no match either.
        assertNull(dictate("Hi", 2, "apple pie"));

        // Voice keyboard form: the text is already in place and its range is rewritten.
        RecognitionPatterns.PatternResult pr = rp.aplicarReemplazoPatron("Hello comma", " comma", words, 5, 6, true);
        assertEquals("5 11 ,", pr.getStart() + " " + pr.getEnd() + " " + pr.getSource());
    }

    @Test
    public void capitalsAfterSentenceEndsAndLineStarts() {
        assertEquals(" Thank you", rp.aplicarMayusculas("Hello.", " thank you", 6));
        assertEquals(" X", rp.aplicarMayusculas("Hello? ", " x", 7));
        assertEquals("Bye", rp.aplicarMayusculas("Hi\n", "bye", 3));
        assertEquals("Hello", rp.aplicarMayusculas("", " hello", 0));
        assertEquals(" world", rp.aplicarMayusculas("Hello", " world", 5));
        assertEquals(" one. Two! Three? Four", rp.aplicarMayusculas("x", " one. two! three? four", 1));
        assertEquals("  ", rp.aplicarMayusculas("a.", "  ", 2));
    }

    @Test
    public void replacePatternTakesWholeWordsOnly() {
        assertEquals(" a, b ", UtilExtra.replacePattern(" a comma b ", " comma ", ", "));
        assertEquals(" commas, ", UtilExtra.replacePattern(" commas comma ", " comma ", ", "));
        assertEquals(", b ", UtilExtra.replacePattern(" Comma b ", " comma ", ", "));
        assertEquals(" (,) ", UtilExtra.replacePattern(" (comma) ", " comma ", ","));
        assertEquals("\nbye ", UtilExtra.replacePattern(" new line bye ", " new line ", "\n"));
        assertEquals(" hello ", UtilExtra.replacePattern(" hello ", " comma ", ", "));
        // Matches at the very start and end of the text.
        assertEquals("dog", UtilExtra.replacePattern("cat", " cat ", "dog"));
        assertEquals("cats scat", UtilExtra.replacePattern("cats scat", " cat ", "dog"));
    }
}
