/*
 * Extends ExpandableListView so that, when given a NestableListAdapter, it hides the default group
 * indicator and opens or closes each section to match the adapter's isSectionExpand. Any other
 * adapter goes through ExpandableListView.setAdapter and gets neither step.
 */
package jp.ne.quademex.NestableListView;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ExpandableListView;

/**
 * 開閉可能なセクションとAndroidのpage menu風なセルを実装したListView.
 * Nestable
 */
public class NestableListView extends ExpandableListView {

    private final String TAG = getClass().getName();
    private Context context;
    private static final int ANIMATION_DURATION = 300;    // アニメーションの時間


    public NestableListView(Context context) {
        super(context);
        this.context = context;
    }

    public NestableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public NestableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public NestableListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }


    /**
     * setAdapter
     *
     * @param ada
     */
    public void setAdapter(NestableListAdapter ada) {
        // The indicator is cleared before the adapter is attached; sections draw their own
        // indicator image instead.
        setGroupIndicator(null);    // 既定の▶/▼を消しちゃう
        super.setAdapter(ada);

        // Runs after super.setAdapter because expandGroup and collapseGroup need the adapter in
        // place; each call also fires the adapter's expand callbacks.
        for (int i = 0; i < ada.getSectionList().size(); i++) {
            setExpand(i, ada.isSectionExpand(i));
        }
    }

    /**
     * Any exception from expanding or collapsing is only logged, so one failing section does not
     * stop the others.
     */
    private void setExpand(final int pos, final boolean isExpand) {
        try {
            if (isExpand) {
                expandGroup(pos);
            } else {
                collapseGroup(pos);
            }
        } catch (Exception e) {
            Log.d(TAG, "setExpand : " + e.getMessage());
        }
    }
}
