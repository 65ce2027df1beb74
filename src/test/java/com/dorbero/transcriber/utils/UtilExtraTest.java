/*
 * Plain JUnit checks, with no Robolectric runner, of four static helpers in UtilExtra. They cover
 * the time label, file-name cleaning, LIKE escaping and a trim that removes only spaces.
 */
package com.dorbero.transcriber.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The time label, the file-name cleaning, the LIKE escaping and the space-only trim. */
public class UtilExtraTest {

    @Test
    public void formatTimeShowsHoursOnlyFromOneHour() {
        assertEquals("00:00", UtilExtra.FormatTime(0));
        // 9999 ms is cut down to 9 seconds, not rounded up.
        assertEquals("00:09", UtilExtra.FormatTime(9999));
        assertEquals("01:05", UtilExtra.FormatTime(65000));
        assertEquals("10:00", UtilExtra.FormatTime(600000));
        // 3725000 ms is 1 h 2 min 5 s, and the hour field is not padded.
        assertEquals("1:02:05", UtilExtra.FormatTime(3725000));
        // At 100 hours the label is capped at "99:99".
        assertEquals("99:99", UtilExtra.FormatTime(100 * 3600000.0));
    }

    @Test
    public void formatPathDropsExtensionAndUnsafeCharacters() {
        assertEquals("Acta final", UtilExtra.formatPath("  Acta final.TXT "));
        // Slashes, colons, '?' and '*' are removed, while parentheses, '_' and '-' are kept.
        assertEquals("ab c(1)_-x", UtilExtra.formatPath("a/b: c(1)_-x?*"));
        // The leading dot is dropped along with it.
        assertEquals("hidden", UtilExtra.formatPath(".hidden"));
        assertEquals("", UtilExtra.formatPath("   "));
        String longName = "abcdefghij0123456789abcdefghij0123456789abcdefghijKLM";
        // A 53-character name is cut to its first 49 characters.
        assertEquals(longName.substring(0, 49), UtilExtra.formatPath(longName));
    }

    @Test
    public void bindLikeQueryEscapesWildcardsAndTrimKeepsTabs() {
        // '%' and '_' each get a backslash in front.
        assertEquals("50\\%\\_off", UtilExtra.bindLikeQuery("50%_off"));
        // Brackets and the backslash itself are escaped as well.
        assertEquals("\\[a\\]\\\\b", UtilExtra.bindLikeQuery("[a]\\b"));
        assertEquals("plain", UtilExtra.bindLikeQuery("plain"));
        assertEquals("a b", UtilExtra.trim("  a b   "));
        // Only spaces are removed, so the tabs stay.
        assertEquals("\ta\t", UtilExtra.trim(" \ta\t "));
        assertEquals("", UtilExtra.trim("    "));
        assertEquals("", UtilExtra.trim(""));
    }
}
