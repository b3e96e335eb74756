/*
 * Draws a NestableListView placed inside a row of an outer list. When measuring, it replaces the
 * parent's height limit with a large AT_MOST bound, so the list asks for the height of all its
 * rows instead of the space the outer row offers.
 */
package jp.ne.quademex.NestableListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 子リスト表示用のListView
 */
public class ChildListView extends NestableListView {

    private final String TAG = getClass().getName();
    private static final boolean LOG = false;

    public ChildListView(Context context) {
        super(context);
    }

    public ChildListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChildListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST lets the list size itself to its content up to 20000 px; the width spec from the
        // parent is passed through unchanged.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(20000,
                View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
