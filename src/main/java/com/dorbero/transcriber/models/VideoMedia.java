package com.dorbero.transcriber.models;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.dorbero.transcriber.utils.UtilExtra;

/**
 * A video list entry whose name can show a search term in another colour.
 */
public class VideoMedia {
	private static final String COLOR_SPAN = "#81d4fa";

	private Uri mUri;
	private String mName;
	private Bitmap mThumbnail = null;
	private double mDuration;
	private String mResolution;
	private boolean mIsSpan=false;
	private String mTextSpan="";

    /**
     * Crea un objeto VideoMedia con sus atributos principales (duración y resolución)
     * @param uri
     * @param duration
     * @param resolution
     */
	public VideoMedia(Uri uri, double duration, String resolution) {
		mUri = uri;
		// uri must not be null; the name is its last path segment.
		mName = mUri.getLastPathSegment();
		mDuration = duration;
		mResolution = resolution;
	}

    /**
     * Devuelve la dirección del video
     * @return
     */
	public Uri getUri(){
		return mUri;
	}
    /**
     * Devuelve el nombre del video
     * @return
     */
	public String getName(){
		return mName;
	}
	/**
	 * Devuelve la miniatura del video.
	 * @return Objeto Bitmap.
	 */
	public Bitmap getThumbnail(){
		return mThumbnail;
	}

    /**
     * Devuelve la resolución del video
     * @return
     */
	public String getResolution(){
		return mResolution;
	}

    /**
     * Devuelve la duración del video con formato
     * @return
     */
	public String getDurationFormat(){
		return UtilExtra.FormatTime(mDuration);
	}

    /**
     * Devuelve la duración del video
     * @return
     */
	public double getDuration(){
		return mDuration;
	}

    /**
     * Asigna una miniatura
     * @param thumbnail
     */
	public void setThumbnail(Bitmap thumbnail){
		mThumbnail = thumbnail;
	}

    /**
     * Devuelve true si se ha resaltado alguna palabra del nombre del video
     * @return
     */
	public boolean isSpan() {
		return this.mIsSpan;
	}

    /**
     * Resalta una palabra o porción de ésta del nombre del video en un color diferente
     * @param spanText
     */
	public void setSpan(String spanText) {
		// The highlight appears only through getSpan, and an empty spanText leaves the name plain.
		mIsSpan = true;
		this.mTextSpan = spanText;
	}

	/**
	 * Devuelve el nombre del video resaltado con un color distinto la porción que
	 * coincida con mTextSpan.
	 * @return Objeto Spannable.
	 */
	public Spannable getSpan(){
		Spannable spanName = new SpannableString(this.mName);
		if (this.mIsSpan && this.mTextSpan.length()>0 
				&& this.mName.length()>0) {
			// Case is ignored and only the first match is coloured; clearSpan removes the
			// highlight.
			int start = this.mName.toLowerCase().indexOf(this.mTextSpan.toLowerCase());
			if (start>=0 && start+this.mTextSpan.length()<=this.mName.length())
				spanName.setSpan(new ForegroundColorSpan(Color.parseColor(COLOR_SPAN)), 
					start, start+this.mTextSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return spanName;
	}

	/**
	 * Quita el resaltado del nombre del video
	 */
	public void clearSpan(){
		this.mIsSpan = false;
		this.mTextSpan = "";
	}

}
