/*
 * A TextView that reads the customFont XML attribute and applies the typeface DateTypefaceStorage
 * returns for that name. Only the constructors given an AttributeSet look the font up; the one
 * taking just a Context keeps the framework typeface.
 */
package com.talrovik.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.cache.DateTypefaceStorage;

public class CustomFontTextView extends TextView {

    public CustomFontTextView(Context context) {
        super(context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
        String font = a.getString(R.styleable.CustomFontTextView_customFont);
        // The TypedArray is recycled as soon as its single string is read, before the typeface
        // lookup. When no typeface comes back, the view keeps the typeface from its style.
        a.recycle();
        Typeface typeface = DateTypefaceStorage.getCustomTypeface(font);
        if (typeface != null) {
            setTypeface(typeface);
        }
    }
}
