/*
 * An EditText that, when inflated with attributes, uses the same asset font as the button, gets
 * equal padding on every side from a dimension resource and turns on subpixel text.
 */
package com.dalretix.davantis.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.dalretix.davantis.R;

public class TypeFacedEditText extends EditText {
    private static final String TAG = "TextView";

    public TypeFacedEditText(Context context) {
        super(context);

    }

    public TypeFacedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TypeFacedEditText(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        init();

    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypeFaced);
        a.getString(0);
        init();
        a.recycle();
    }

    /**
     * This runs after the superclass constructor has applied the XML attributes, so the padding
     * set here replaces any padding given in the layout.
     */
    private void init() {
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Helvetica Neue CE 55 Roman.ttf"));
        // Set text padding
        int normalPadding = (int) getResources().getDimension(R.dimen.activity_standard_padding);
        setPadding(normalPadding, normalPadding, normalPadding, normalPadding);
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

}
