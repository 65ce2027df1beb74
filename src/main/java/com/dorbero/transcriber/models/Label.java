/*
 * Label model with an id, a name and the same search-highlight state as AudioMedia. The static
 * getSpannableLabel joins a list of labels into one Spannable, padding each name and wrapping it
 * in a FrameSpan, and can skip the label whose id matches a given value. getNameSpan colours the
 * first case-sensitive occurrence of the search text in the name.
 */
package com.dorbero.transcriber.models;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;

/**
 * Etiquetas para asociar con los audios grabados.
 */
public class Label {

    // Variables para pintar las etiquetas:
    private static final String COLOR_BACK = "#bdbdbd";
    private static final String COLOR_SPAN = "#81d4fa";

    private int mId;
    private String mName;

    // Busqueda:
    private boolean mIsSpan = false;
    private String mTextSpan = "";

    public Label(int id, String name) {
        mId = id;
        mName = name;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * Two spaces on each side give the FrameSpan box a margin around the name.
     */
    public String getPaddigName(){
        return "  " + mName + "  ";
    }

    public void setName(String name) {
        mName = name;
    }

    // region Busqueda:

    public void setSpan(String text) {
        mIsSpan = true;
        mTextSpan = text;
    }

    public boolean isSpan() { return mIsSpan; }

    /**
     * -1 skips nothing unless some label actually has id -1.
     */
    public static Spannable getSpannableLabel(ArrayList<Label> labels){
        return getSpannableLabel(labels, -1);
    }

    public static Spannable getSpannableLabel(ArrayList<Label> labels, int id){

        // Texto (adiciona espacio entre una etetiqueta y otra)
        if(labels!=null && labels.size()>0) {
            String text = "";
            int count = 0;
            for (int i = 0; i < labels.size(); i++) {
                // Excluir etiquetas:
                if (labels.get(i).getId() == id){
                    continue;
                }

                // Adiciona espacios
                if(!text.isEmpty()){
                    text += "  ";
                }

                text += labels.get(i).getPaddigName();
                count++;
            }

            // Fix 1 etiqueta:
            if(count == 1){
                text += " ";
            }
            text += " "; // Padding al final del texto.

            // Span:
            Spannable sb = new SpannableString(text);

            // This pass must skip the same labels as the text pass so offsets line up; ini moves
            // by the padded length plus the 2-space separator. E.g. "a" and "bc" give text "  a  "
            // + "  " + "  bc  " + " ", spans [0,5) and [7,13).
            int ini = 0;
            for (Label l : labels) {
                // Excluir etiquetas:
                if (l.getId() == id){
                    continue;
                }

                String name = l.getPaddigName();
                sb.setSpan(new FrameSpan(), ini, ini + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ini += name.length() + 2;
            }
            return sb;
        }

        return null;
    }

    public Spannable getNameSpan() {
        Spannable str = new SpannableString(this.mName);
        if(mIsSpan && mTextSpan.length() > 0 && mName.length() > 0) {

            // Unlike AudioMedia, the match here is case-sensitive.
            int startIndex = mName.indexOf(mTextSpan);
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
