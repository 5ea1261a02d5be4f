/*
 * A TextView whose constructors that take attributes turn on subpixel text positioning while
 * keeping the font and color set by those attributes.
 */
package com.dalretix.davantis.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class TypeFacedTextView extends TextView {
    private static final String TAG = "TextView";

    public TypeFacedTextView(Context context) {
        super(context);

    }

    public TypeFacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TypeFacedTextView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        init();

    }

    /**
     * Only the two- and three-argument constructors call this, so a view made from a Context alone
     * keeps its default paint flags.
     */
    private void init() {
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
