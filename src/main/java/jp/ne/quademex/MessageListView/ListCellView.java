/*
 * A ViewPager used as one list row whose swiping can be switched off. While the flag is false both
 * touch handlers return false without running the ViewPager code, so the row neither pages nor
 * claims the gesture; MessageListAdapter sets the flag from each CellItem on every bind.
 */
package jp.ne.quademex.MessageListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ListViewに表示するセル用<br>
 */
public class ListCellView extends ViewPager {
    private boolean m_pagingEnable = true;

    /**
     * コンストラクタ
     */
    public ListCellView(Context context) {
        super(context);
    }

    /**
     * コンストラクタ
     */
    public ListCellView(Context context, AttributeSet as) {
        super(context, as);
    }

    /*
     * (非 Javadoc)
     * @see androidx.viewpager.widget.ViewPager#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return m_pagingEnable ? super.onTouchEvent(event) : false;
    }

    /*
     * (非 Javadoc)
     * @see androidx.viewpager.widget.ViewPager#onInterceptTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting leaves touches to the child pages, so their click listeners still work
        // while paging is off.
        return m_pagingEnable ? super.onInterceptTouchEvent(event) : false;
    }

    /**
     * ページングの操作の可否を設定します
     * @param isEnable
     */
    public void setPagingEnable(boolean isEnable) {
        m_pagingEnable = isEnable;
    }

}
