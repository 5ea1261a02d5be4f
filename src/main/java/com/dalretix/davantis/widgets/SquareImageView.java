/*
 * An ImageView that keeps the width its parent measures and sets its height to two thirds of that
 * width, which fixes its shape at about 3:2 whatever height the layout asks for.
 */
package com.dalretix.davantis.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring through the superclass first fills in getMeasuredWidth, which the next line
        // reads.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // The division runs before the multiplication, so a width of 100 gives 100 / 3 = 33 and
        // then 66, not 67, while a width of 300 gives exactly 200.
        setMeasuredDimension(width, width / 3 * 2);
    }
}
