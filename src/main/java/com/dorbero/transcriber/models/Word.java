/*
 * Holds one replacement rule: a pattern string, its replacement text, an id and a date. getNivel
 * counts the pattern's tokens. setSpan and clearSpan switch a highlight on and off, and
 * getPatronSpan colours that highlight text where it first appears in the pattern.
 */
package com.dorbero.transcriber.models;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.Date;

public class Word {

    private static final String COLOR_SPAN = "#81d4fa";

    private int mId;
    private String mPatron;
    private String mReemplazo;
    private Date mFecha;
    private boolean mIsSpan = false;
    private String mTextSpan = "";

    public Word(int id,
                String patron,
                String reemplazo,
                Date fecha) {
        mId = id;
        mPatron = patron;
        mReemplazo = reemplazo;
        mFecha = fecha;
    }

    public int getId() {
        return mId;
    }

    public String getPatron() {
        return mPatron;
    }

    public String getReemplazo() {
        return mReemplazo;
    }

    public int getNivel() {
        // Splits on single whitespace characters, so "hola mundo" gives 2, but runs of spaces add
        // empty tokens that also count: "a  b" gives 3, and an empty pattern gives 1.
        return mPatron.split("\\s").length;
    }

    public Date getFecha() {
        return mFecha;
    }

    public void setReemplazo(String rempl) {
        mReemplazo = rempl;
    }

    public void setSpan(String txt) {
        mIsSpan = true;
        mTextSpan = txt;
    }

    public boolean isSpan() {
        return mIsSpan;
    }

    public Spannable getPatronSpan() {
        Spannable spanTxt = new SpannableString(mPatron);
        // A colour is only applied after setSpan with non-empty text; otherwise the plain pattern
        // comes back. Only the first match is coloured, e.g. pattern "ab ab" with span "ab"
        // colours indices 0 to 2.
        if (mIsSpan && (mTextSpan.length() > 0) && (mPatron.length() > 0)) {
            int idx = mPatron.indexOf(mTextSpan);
            if (idx >= 0 && (idx + mTextSpan.length()) <= mPatron.length()) {
                spanTxt.setSpan(
                        new ForegroundColorSpan(Color.parseColor(COLOR_SPAN)),
                        idx,
                        idx + mTextSpan.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
        }
        return spanTxt;
    }

    public void clearSpan() {
        mIsSpan = false;
        mTextSpan = "";
    }
}
