/*
 * Tints the image with a color picked from a ColorStateList by the view's current drawable state,
 * so the icon color follows states such as pressed or selected. The list is read once from XML
 * attributes at construction, and each drawable-state change re-applies the tint as a color
 * filter.
 */
package com.dorbero.transcriber.gui.customViews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dorbero.transcriber.R;

public class TintOnStateImageView extends ImageView {
    
    private ColorStateList mColorStateList;
    
    /**
     * Built without attributes, the color list stays null and no tint is ever applied.
     */
    public TintOnStateImageView(Context context) {
        super(context);
    }
    
    public TintOnStateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise(context, attrs, 0);
    }
    
    public TintOnStateImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialise(context, attrs, defStyle);
    }
    
    private void initialise(Context context, AttributeSet attrs, int defStyle) {
        // Only the tintColorStateList attribute is read. The array must be recycled after use.
        TypedArray typedArray =  context.obtainStyledAttributes(attrs, R.styleable.TintOnStateColor, defStyle, 0);
        mColorStateList = typedArray.getColorStateList(R.styleable.TintOnStateColor_tintColorStateList);
        typedArray.recycle();
    }
    
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mColorStateList != null && mColorStateList.isStateful()) {
            updateTintColor();
        }
    }
    
    private void updateTintColor() {
        // If no entry matches the current state, the fallback resource color is used; SRC_IN keeps
        // the image's alpha and replaces its color.
        int color = mColorStateList.getColorForState(getDrawableState(), getResources().getColor(R.color.nav_drawer_item_icon_normal));
        super.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
