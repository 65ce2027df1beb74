/*
 * Static, stateless helpers for text, time formatting, images and file input. Some string routines
 * fit together: normalizePattern turns '#' into spaces, and replacePattern trims spaces off the
 * target for the search but keeps the untrimmed length, so with one padding character on each side
 * the positions it checks with isLetter are the characters just outside the match, which limits
 * replacement to whole words. The remaining helpers each stand alone: TextView ellipsizing, clock
 * formatting, file-name cleanup, LIKE escaping, rounded bitmap cropping and reading a content Uri
 * as text.
 */
package com.dorbero.transcriber.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Few utils.
 *
 */
public class UtilExtra {

    /**
     * formatPath keeps MAX_CHAR - 1 characters, i.e. 49, when it truncates.
     */
    static final int MAX_CHAR = 50;


    /**
     * Modes 1, 2 and 3 select end ellipsis, start ellipsis and marquee; any other value leaves the
     * view's ellipsize setting untouched.
     */
    public static void setAlignModeByPref(int typeAlign, TextView textView){

        if (typeAlign == 1) {

            textView.setEllipsize(TextUtils.TruncateAt.END);

        }else if (typeAlign == 2) {

            textView.setEllipsize(TextUtils.TruncateAt.START);

        }else if (typeAlign == 3) {

            textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // -1 makes the marquee repeat indefinitely; it scrolls only while the view is
            // selected, hence setSelected(true).
            textView.setMarqueeRepeatLimit (-1);
            textView.setSelected(true);

        }

    }

    /**
     * Builds H:MM:SS, or MM:SS under one hour, with hours unpadded and fractions of a second
     * truncated; e.g. 3725000 ms gives hh 1 leaving 125000, minutes 2 leaving 5000, seconds 5, so
     * "1:02:05".
     */
    public static String FormatTime(double millis){

        String sTime = "";
        int minutes = 0, seconds = 0;

        int hh = (int)((millis / 1000) / 60 / 60);

        if (hh > 0){

            sTime += hh + ":";

            millis -= hh * 1000 * 60 * 60;
        }

        // Beyond 99 hours the whole result is replaced by the fixed "99:99".
        if(hh > 99){

            sTime = "99:99";

        }else{

            minutes = (int)((millis / 1000) / 60);

            if (minutes > 0){

                sTime += (minutes > 9 ? minutes : "0" + minutes) + ":";

                millis -= minutes * 1000 * 60;

            }else{

                sTime += "00:";
            }

            seconds = (int)(millis / 1000);

            if (seconds > 0){

                sTime += (seconds > 9 ? seconds + "" : ("0"+seconds));
            }
            else{

                sTime += "00";
            }

        }

        return sTime;
    }

    /**
     * name must be non-null. E.g. "  my.song!.mp3 " trims to "my.song!.mp3", loses ".mp3" at the
     * last dot, and the filter then drops '.' and '!' to give "mysong".
     */
    public static String formatPath(String name){

        String sFormat = name.trim();

        if (sFormat.length() > 0){


            // Truncation runs before the extension is removed, so a long name can lose its
            // extension here and the dot step then cuts at an earlier dot if there is one.
            if (sFormat.length() > MAX_CHAR){

                sFormat = sFormat.substring(0, MAX_CHAR -1);
            }

            // A dot at index 0 is left alone rather than cutting the name to an empty string.
            if (sFormat.lastIndexOf(".") > 0){

                sFormat = sFormat.substring(0, sFormat.lastIndexOf("."));
            }



            // Keeps only ASCII letters, digits, whitespace, parentheses, underscore and hyphen;
            // everything else, dots included, is deleted.
            sFormat = sFormat.replaceAll("[^a-zA-Z0-9\\s()_-]*", "");
        }

        return sFormat;
    }

    /**
     * Lowercases with the default locale, then accepts ASCII a-z plus ñ, á, é, í, ó and ü; digits,
     * punctuation and spaces give false.
     */
    @SuppressLint("DefaultLocale")
    public static boolean isLetter(char line){

        String lineLowerCase = String.valueOf(line).toLowerCase();

        line = lineLowerCase.charAt(0);

        boolean bResult = line == 'a' || line == 'b' || line == 'c' || line == 'd'
            || line == 'e' || line == 'f' || line == 'g' || line == 'h' || line == 'i'
            || line == 'j' || line == 'k' || line == 'l' || line == 'm' || line == 'n'
            || line == '\u00f1' || line == 'o' || line == 'p' || line == 'q' || line == 'r'
            || line == 's' || line == 't' || line == 'u' || line == 'v' || line == 'w'
            || line == 'x' || line == 'y' || line == 'z' || line == '\u00e1' || line == '\u00e9'
            || line == '\u00ed' || line == '\u00f3' || line == '\u00fc';

        return bResult;
    }

    /**
     * A match is left as is when the character before or after it is a letter. The search runs on
     * a lowercased copy with the target trimmed but not lowercased, while output is copied from
     * the original array, so text outside replacements keeps its case.
     */
    public static String replacePattern(String inputString, CharSequence target, CharSequence replacement) {
        if (target == null) {
            throw new NullPointerException("target == null");
        }
        if (replacement == null) {
            throw new NullPointerException("replacement == null");
        }

        String lowerInput = inputString.toLowerCase();

        String strTarget = target.toString();

        strTarget = UtilExtra.trim(strTarget);

        int matchStart = lowerInput.indexOf(strTarget, 0);
        if (matchStart == -1) {
            return inputString;
        }

        String strReplacement = replacement.toString();

        int prevEnd = 0;
        int start = 0;
        int tam = inputString.length();

        char[] arrayChar = inputString.toCharArray();
        char[] arrayCharLower = lowerInput.toCharArray();

        // targetLength is the untrimmed length: for a target with one space on each side,
        // indextPre and testIndex land on the characters just before and just after the trimmed
        // match.
        int targetLength = target.length();
        if (targetLength == 0) {
            // If the target is empty we'll append the replacement before each char and at the end

            int resultLength = (tam + 1) * strReplacement.length() + tam;
            StringBuilder buffer = new StringBuilder(resultLength);

            // For input "ab" and replacement "-" this yields "-a-b-".
            buffer.append(strReplacement);
            final int itEnd = start + (tam - start);

            for (int it = start; it != itEnd; ++it) {

                buffer.append(arrayChar[it]);

                buffer.append(strReplacement);
            }
            return buffer.toString();
        }

        StringBuilder buffer = new StringBuilder(tam);

        // E.g. target " cat ", replacement " dog ", input "a cat sat": match at 2, neighbours at 1
        // and 5 are spaces, so "a" is copied, the spaces are skipped, " dog " is appended, prevEnd
        // becomes 6 and the tail "sat" gives "a dog sat". On "cats" index 3 is 's', a letter, so
        // "cats" is copied unchanged.
        while (matchStart != -1) {

            int indextPre = matchStart -1;
            int indextPost = indextPre + targetLength;

            int testIndex = indextPost -1;

            boolean letterPre = false;
            boolean letterPost = false;

            // A match touching a letter on either side is kept unchanged
            letterPre = indextPre >= 0 && isLetter(arrayCharLower[indextPre]);
            letterPost = testIndex < tam && isLetter(arrayCharLower[testIndex]);

            boolean noMatch = letterPre || letterPost;

            if (noMatch){

                int offset = prevEnd + start;
                int length = indextPre - prevEnd;

                // length is -1 when the match starts right at prevEnd, e.g. at index 0, meaning
                // there is no gap to copy.
                if (length >= 0) {
                    buffer.append(arrayChar, offset, length);
                }

                // Clamped to the text, for a match at its start or end.
                buffer.append(arrayChar, Math.max(indextPre, 0),
                        Math.min(indextPost, tam) - Math.max(indextPre, 0));

            }else {

                int offset = prevEnd + start;
                int length = indextPre - prevEnd;

                if (length >= 0) {
                    buffer.append(arrayChar, offset, length);
                }

                // Non-space neighbours such as punctuation are re-emitted around the replacement;
                // space neighbours are dropped, leaving spacing to the replacement text.
                if (indextPre >= 0 && indextPre < tam && arrayCharLower[indextPre] != ' '){

                    buffer.append(arrayChar[indextPre]);
                }

                // The original CharSequence is appended, so any spaces in the replacement are
                // kept.
                buffer.append(replacement);

                if (testIndex < tam && arrayCharLower[testIndex] != ' '){

                    buffer.append(arrayChar[testIndex]);
                }

            }

            // The next search starts after the trailing neighbour, or at the end of the text.
            prevEnd = Math.min(indextPost, tam);

            // Searching from prevEnd means the trailing neighbour of one match cannot begin the
            // next, so overlapping matches are skipped.
            matchStart = lowerInput.indexOf(strTarget, prevEnd);
        }

        // Copy the remaining tail of the original string (from prevEnd to the end of the original string)
        buffer.append(arrayChar, prevEnd + start, tam - prevEnd);

        return buffer.toString();
    }

    /**
     * Rewrites the array in place, turning every '#' into a space, and returns that same array; a
     * null element throws NullPointerException.
     */
    public static CharSequence[] normalizePattern(CharSequence[] filters){

        for (int index = 0; index < filters.length; index++){

            filters[index] = filters[index].toString().replace('#', ' ');
        }

        return filters;
    }

    /**
     * Strips only ' ', not tabs or newlines as String.trim would; returns the same instance when
     * nothing is removed and "" for an all-space string.
     */
    public static String trim(String s) {

        int start = 0;
        int end = s.length() - 1;
        char[] chars = s.toCharArray();

        while ((start <= end) && (chars[start] == ' '))
            start ++;
        while ((end >= start) && (chars[end] == ' '))
            end --;

        if (start == 0 && end == s.length() - 1)
            return s;

        return s.substring(start, end + 1);
    }

    /**
     * end never moves, so the unchanged check reduces to start == 0.
     */
    public static String trimL(String s) {

        int start = 0;
        int end = s.length() - 1;
        char[] chars = s.toCharArray();

        while ((start <= end) && (chars[start] == ' '))
            start ++;

        if (start == 0 && end == s.length() - 1)
            return s;

        return s.substring(start, end + 1);
    }

    /**
     * Prefixes each of _, %, [, ] and backslash with a backslash so a LIKE using backslash as its
     * escape takes it literally; e.g. "50%_x" becomes "50\%\_x".
     */
    public static String bindLikeQuery(String s){

        char like[] = new char[]{'_', '%', '[', ']', '\\'};

        char[] w = s.toCharArray();

        String strFinal = "";
        String strFind = "";


        for (char c : w) {

            strFind = "";

            for (char x : like) {

                if (c == x){

                    strFind = "\\" + x;

                    break;
                }
            }

            if (strFind.isEmpty()){

                strFinal += c;

            }else{

                strFinal += strFind;
            }


        }

        return strFinal;
    }

    /**
     * Replaces the first trimmed character with its default-locale uppercase form and leaves the
     * rest as is; source needs a non-blank character or the index into the empty array throws.
     */
    @SuppressLint("DefaultLocale")
    public static String toUpperStart(String source){

        char[] wordChars = source.trim().toCharArray();

        wordChars[0] = source.trim().toUpperCase().charAt(0);

        return new String(wordChars);
    }

    /**
     * Returns a new bitmap and only reads the input; the radius is half the width, so a square
     * input becomes a circle.
     */
    public static Bitmap getRoundedCornerImage(Bitmap bitmap) {
        // Create a bitmap same size as input.
        Bitmap canvasBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(canvasBitmap);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        RectF rectF = new RectF(rect);
        // Integer division happens before the float conversion, so width 101 gives radius 50.
        float roundR = bitmap.getWidth()/2;

        paint.setAntiAlias(true);

        // Clears to fully transparent so pixels outside the rounded shape stay transparent.
        canvas.drawARGB(0, 0, 0, 0);

        // The grey only marks coverage: SRC_IN keeps the bitmap's own colours wherever this shape
        // was drawn.
        int color = 0xff424242;
        paint.setColor(color);

        // Draw Round Rectangle.
        canvas.drawRoundRect(rectF, roundR, roundR, paint);

        // Draw the bitmap and crop for round rectangle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return canvasBitmap;
    }

    /**
     * Reads with the default charset, normalises line endings to '\n' and ends every line, the
     * last included, with one; any exception or a null stream yields "", so failure looks like an
     * empty file.
     */
    public static String readFileTxt(@NonNull ContentResolver cr, @NonNull Uri fileUri){

        try {


            SpannableStringBuilder builder = new SpannableStringBuilder();

            InputStream is = cr.openInputStream(fileUri);

            int nLine = 0;

            if (is != null) {

                BufferedReader r = new BufferedReader(new InputStreamReader(is));

                for (String line; (line = r.readLine()) != null; ) {

                    // Drops a leading byte-order mark U+FEFF on the first line only; nLine serves
                    // just this check.
                    if (nLine == 0 && line.length() > 0 && line.charAt(0) == '\uFEFF') {

                        line = line.substring(1);
                    }

                    nLine ++;
                    builder.append(line).append('\n');
                }

                r.close();
            }

            return builder.toString();

        }catch (Exception e){

            Log.e("readFileTxt", e.toString());

            return "";
        }

    }
}
