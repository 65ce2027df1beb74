/*
 * Draws its text inside a rounded grey box with a thin white outline, for label chips. getSize
 * measures the covered text and stores the width, and draw uses that stored width for the box, so
 * draw relies on getSize having run for the same range first.
 */
package com.dorbero.transcriber.models;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public class FrameSpan extends ReplacementSpan {
    private final Paint mPaintF;
    private final Paint mPaintS;
    private int mWidth;

    public FrameSpan() {
        mPaintF = new Paint();
        mPaintF.setColor(Color.parseColor("#bdbdbd"));
        mPaintF.setAntiAlias(true);

        mPaintS = new Paint();
        mPaintS.setStyle(Paint.Style.STROKE);
        mPaintS.setStrokeWidth(2f);
        mPaintS.setColor(Color.WHITE);
        mPaintS.setAntiAlias(true);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The font metrics are left unchanged, so the chip does not alter line height.
        mWidth = (int) paint.measureText(text, start, end);
        return mWidth;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {

        RectF rect = new RectF(x, top, x+mWidth, bottom);
        // Fill first, then the stroke, so the white outline stays visible on top; both use a
        // corner radius of 3.
        canvas.drawRoundRect(rect, 3, 3, mPaintF);
        canvas.drawRoundRect(rect, 3, 3, mPaintS);

        // Text is drawn with the caller's paint at baseline y, over the box.
        canvas.drawText(text, start, end, x, y, paint);
    }
}
