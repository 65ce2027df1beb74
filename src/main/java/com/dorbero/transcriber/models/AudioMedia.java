/*
 * Holds one recording's Uri, its display name (the Uri's last path segment) and duration, plus
 * search-highlight state. setSpan records the search text, getSpan returns the name with the first
 * case-insensitive match coloured light blue, and clearSpan turns highlighting off again.
 */
package com.dorbero.transcriber.models;

import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.dorbero.transcriber.utils.UtilExtra;

/**
 * Modelos para las grabaciones.
 */
public class AudioMedia {

    // Variables de clase:
    private static final String COLOR_SPAN = "#81d4fa";

    // Variables de instancia:
    private String mName;
    private double mDuration;
    private Uri mUri;

    // Busqueda:
    private boolean mIsSpan = false;
    private String mTextSpan = "";


    public AudioMedia(Uri path, double duration) {
        mUri = path;
        mName = path.getLastPathSegment();
        mDuration = duration;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getName() {
        return mName;
    }

    public double getDuration() {
        return mDuration;
    }

    /**
     * Formatting is delegated to UtilExtra.FormatTime; the unit of mDuration is whatever the
     * caller supplied.
     */
    public String getDurationFormat() {
        return UtilExtra.FormatTime(this.mDuration);
    }

    // region Busqueda:

    public boolean isSpan() { return mIsSpan; }

    public void setSpan(String text) {
        mIsSpan = true;
        mTextSpan = text;
    }

    /**
     * Only the first match is coloured; e.g. name "Nota_01.3gp" with search "nota" colours
     * characters 0 to 4. The bounds check keeps the span inside the name, and with no match or no
     * active search the plain name is returned.
     */
    public Spannable getSpan() {
        Spannable str = new SpannableString(this.mName);

        if(mIsSpan && mTextSpan.length() > 0 && mName.length() > 0) {

            int startIndex = mName.toLowerCase().indexOf(mTextSpan.toLowerCase());
            if(startIndex >= 0 && startIndex + mTextSpan.length() <= mName.length() ) {
                str.setSpan(new ForegroundColorSpan(Color.parseColor(COLOR_SPAN)),
                        startIndex, startIndex + mTextSpan.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return str;
    }

    public void clearSpan() {
        mIsSpan = false;
        mTextSpan = "";
    }

    // endregion
}
