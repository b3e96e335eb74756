// A stand-in for com.daasuu:BubbleLayout (com.daasuu.bl.BubbleLayout), which no registry serves here.
// Only the members the app calls: a FrameLayout drawing a rounded background in the colour given.
package com.daasuu.bl;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BubbleLayout extends FrameLayout {

    private final GradientDrawable mBubble = new GradientDrawable();

    public BubbleLayout(Context context) {
        this(context, null);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBubble.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
        mBubble.setColor(0xFFFFFFFF);
        setBackground(mBubble);
    }

    public void setBubbleColor(int color) {
        mBubble.setColor(color);
        invalidate();
    }
}
