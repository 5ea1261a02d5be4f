/*
 * A Button that, when inflated with attributes, loads a TrueType font from the app's assets,
 * paints its text white and turns on subpixel text positioning.
 */
package com.dalretix.davantis.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.dalretix.davantis.R;

public class TypeFacedButton extends Button {
    private static final String TAG = "TextView";

    public TypeFacedButton(Context context) {
        super(context);

    }

    public TypeFacedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TypeFacedButton(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        init();

    }

    private void setCustomFont(Context context, AttributeSet attrs) {
    }

    /**
     * Only the constructors that take attributes call this, so a button built in code from just a
     * Context keeps the platform font and text color.
     */
    private void init() {
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "Helvetica Neue CE 55 Roman.ttf");
        setTypeface(tf);
        setTextColor(getResources().getColor(R.color.white));
        // OR-ing keeps every paint flag already set and adds subpixel positioning.
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
