/*
 * Adapts a list of CellItem objects to list rows, each holding a ListCellView pager whose first
 * page shows the file name, size and an optional checkbox, and whose second page, present when a
 * button label is set, shows the right option button. The adapter keeps one mode that every inner
 * pager adapter reads: normal mode allows swiping to the button page, select mode shows checkboxes
 * instead. Clicks, long clicks and checkbox changes write the selection into the CellItem objects
 * and report to an optional OnCellClickListener, while selectAll, releaseAll, changeMode and
 * update refresh the rows through notifyDataSetChanged.
 */
package jp.ne.quademex.LogListView;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import jp.ne.quademex.MessageListView.ListCellView;
import jp.ne.quademex.R;

public class LogListAdapter extends BaseAdapter {
    private static final String TAG = "jp.ne.quademex.LogListView.LogListAdapter";
    private static final boolean LOG = true;

    public static final int MODE_NORMAL = 0;
    public static final int MODE_SELECT = 1;

    /**
     * Callbacks for row events; isAllSelect is computed by isSelectAll after the item's selection
     * has already been changed.
     */
    public interface OnCellClickListener {
        void onCellClick(View view, CellItem item, int mode, boolean isAllSelect);
        void onCellLongClick(View view, CellItem item, boolean isSelect, boolean isAllSelect);
        void onOptionButtonClick(View view, int buttonType, CellItem item);
    }

    /** スライドするリストセル */
    private class MyPagerAdapter extends PagerAdapter {

        private static final int DEFAULT_PAGE_NUM = 2; // 1ページ:アイテム，2ページ:ボタン
        private LayoutInflater inflater;
        private CellItem cellItem;
        private int pageCnt;

        public MyPagerAdapter(LayoutInflater inflater, CellItem cellItem) {
            this.inflater = inflater;
            this.cellItem = cellItem;
            // One page when both labels are empty, otherwise two; since CellItem always sets the
            // left label empty, this in effect depends on the right label alone.
            if (TextUtils.isEmpty(cellItem.getLeftButton()) &&
                    TextUtils.isEmpty(cellItem.getRightButton())) {
                pageCnt = 1;
            } else {
                pageCnt = DEFAULT_PAGE_NUM;
            }
        }

        @Override
        public int getCount() {
            return pageCnt;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so a page matches
            // only its own view.
            return view.equals(object);
        }

        /**
         * Builds position 0 as the item view and any other position as the button view, adds it to
         * the container and returns that view as the page key.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v;
            // ページの数だけ処理を呼ばれる，ここでページ毎の処理を記述
            if (position == 0) {
                // アイテムページの処理
                v = inflater.inflate(R.layout.llv_row_cell_item, null);
                TextView tv = (TextView) v.findViewById(R.id.row_cell_text);
                tv.setText(cellItem.getFileName());
                tv = (TextView) v.findViewById(R.id.row_cell_text_sub);
                tv.setText(cellItem.getFileSize());
                CheckBox cb = (CheckBox) v.findViewById(R.id.row_right_btn);

                // 選択モードなら CheckBox を表示する，そうじゃない場合は非表示
                if (m_mode == MODE_SELECT) {
                    // m_mode is read when the page is built, so a mode change shows only after
                    // notifyDataSetChanged makes getView set up the rows again.
                    cb.setVisibility(View.VISIBLE);
                    cb.setChecked(cellItem.isSelect());
                    View itemView = v;
                    // Checking the box updates the item and the row's selected look directly,
                    // without notifyDataSetChanged, then reports the new state.
                    cb.setOnCheckedChangeListener( (buttonView, isChecked) -> {
                            cellItem.setSelect(isChecked);
                            itemView.setSelected(cellItem.isSelect());
                            if (m_cellClickListener != null)
                                m_cellClickListener.onCellClick(buttonView, cellItem, m_mode, isSelectAll());
                    });
                    v.setSelected(cellItem.isSelect());
                } else {
                    cb.setVisibility(View.GONE);
                }

                v.setOnClickListener( clickedView -> {
                        // 選択モードなら選択状態を変更
                        if (m_mode == MODE_SELECT) {
                            // Toggles the item; notifyDataSetChanged makes getView set a new pager
                            // adapter, so the checkbox and selected look follow the new state.
                            cellItem.setSelect(!cellItem.isSelect());
                            notifyDataSetChanged();
                        }
                        // The listener is told in both modes; in normal mode the item's selection
                        // is left unchanged.
                        if (m_cellClickListener != null)
                            m_cellClickListener.onCellClick(clickedView, cellItem, m_mode, isSelectAll());
                } );
                v.setOnLongClickListener( clickedView -> {
                        // isSelect is true only when this press switched from normal to select
                        // mode; a toggle inside select mode reports false even when the item
                        // became selected.
                        boolean isSelect = false;
                        // 通常モードなら 選択モードにして選択
                        if (m_mode == MODE_NORMAL) {
                            m_mode = MODE_SELECT;
                            isSelect = true;
                            cellItem.setSelect(isSelect);
                        } else {
                            cellItem.setSelect(!cellItem.isSelect());
                        }
                        // Once the mode has switched, setting up the rows again shows a checkbox
                        // in every row and turns off paging through getView.
                        notifyDataSetChanged();
                        if (m_cellClickListener != null)
                            m_cellClickListener.onCellLongClick(clickedView, cellItem, isSelect, isSelectAll());
                        // Returns false, so the long press is reported as not consumed.
                        return false;
                } );
            } else {
                // ボタンスペースの処理
                v = inflater.inflate(R.layout.nlv_row_cell_under, null);
                View btnLeft = v.findViewById(R.id.row_cell_button_left);
                btnLeft.setVisibility(View.GONE); // 採用しないボタン
                Button btnRight = (Button) v.findViewById(R.id.row_cell_button_right);
                if (TextUtils.isEmpty(cellItem.getRightButton())) {
                    btnRight.setVisibility(View.GONE);
                } else {
                    btnRight.setText(cellItem.getRightButton());
                    btnRight.setVisibility(View.VISIBLE);
                    // The right button reports BUTTON_RIGHT with this row's item.
                    btnRight.setOnClickListener( clickedView -> {
                            if (m_cellClickListener != null)
                                m_cellClickListener.onOptionButtonClick(clickedView, CellItem.BUTTON_RIGHT, cellItem);
                    });
                }
            }
            // 生成したViewを追加していく
            container.addView(v);
            return v;
        }

        /** 生成したViewを削除 */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added and returned as its key.
            container.removeView((View) object);
        }
    }

    // 現在のモード
    private int m_mode;
    // リスナ
    private OnCellClickListener m_cellClickListener;
    // アイテムリスト
    private List<CellItem> m_itemList;
    private Context m_context;
    private LayoutInflater m_inflater;

    /**
     * 通常モード時のコンストラクタ
     *
     * @param context
     */
    public LogListAdapter(Context context, List<CellItem> itemList) {
        this.m_context = context;
        m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The caller's list is kept as is, so the adapter reads and changes the selection on the
        // caller's own CellItem objects.
        m_itemList = itemList;
        m_mode = MODE_NORMAL;
    }

    /**
     * 選択モード時のコンストラクタ
     *
     * @param context
     */
    public LogListAdapter(Context context, List<CellItem> itemList, List<CellItem> selectItemList) {
        this.m_context = context;
        m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_mode = MODE_SELECT;
        // Marks each item whose file name equals that of any item in selectItemList; unmatched
        // items keep whatever selection they had, and the check runs itemList size times
        // selectItemList size. Example: items a, b, c with no prior selection and selectItemList
        // [c] leave only c selected.
        for (CellItem cellItem : itemList) {
            for (CellItem selectItem : selectItemList) {
                if (cellItem.getFileName().equals(selectItem.getFileName())) {
                    cellItem.setSelect(true);
                }
            }
        }
        m_itemList = itemList;
    }

    @Override
    public int getCount() {
        return m_itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return m_itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        int ButtonCnt = 0;

        if (convertView == null) {
            view = m_inflater.inflate(R.layout.nlv_row_cell_base, null);
        } else {
            view = convertView;
        }

        CellItem item = m_itemList.get(position);

        Resources res = m_context.getResources();
        // Width of one button tab: the dimension in pixels plus 2.
        int tabWidth = (int) (res.getDimension(R.dimen.nlv_cell_tool_w) + 2);
        // Two tabs are reserved only when both labels are set; one label, or none, reserves one
        // tab.
        if (!TextUtils.isEmpty(item.getLeftButton()) && !TextUtils.isEmpty(item.getRightButton())) {
            // ボタンが2つの場合
            ButtonCnt = 2;
        } else {
            // それ以外はボタン1つ分の幅
            ButtonCnt = 1;
        }
        // The item page takes what the tabs leave, and a negative page margin of that size makes
        // pages overlap, so with a pager as wide as the parent one page step moves the row by only
        // the tab width. Example: parent 1080, dimension 198, one tab gives tabWidth 200,
        // itemWidth 880, margin -880 and a step of 200.
        int itemWidth = parent.getWidth() - (tabWidth * ButtonCnt);
        int marginWidth = 0 - itemWidth;

        ListCellView viewPager = (ListCellView) view.findViewById(R.id.row_cell_viewpager);
        viewPager.setPageMargin(marginWidth); // ここでマージンを変更
        // Swiping to the button page is possible only in normal mode.
        viewPager.setPagingEnable((m_mode == MODE_NORMAL) ? true : false);
        // A fresh pager adapter is set on each call because convertView may carry a pager bound to
        // another item.
        viewPager.setAdapter(new MyPagerAdapter(m_inflater, item));

        return view;
    }

    public void setOnCellClickListener(OnCellClickListener cellClickListener) {
        this.m_cellClickListener = cellClickListener;
    }

    /**
     * 通常モード と 選択モード の切替え
     *
     * @param mode
     */
    public void changeMode(int mode) {
        // Switching to normal mode clears every selection first; releaseAll already calls
        // notifyDataSetChanged, so that path notifies twice.
        this.m_mode = mode;
        if (m_mode == MODE_NORMAL) {
            releaseAll();
        }
        notifyDataSetChanged();
    }

    /**
     * 現在のモードを返す
     *
     * @return
     */
    public int getMode() {
        return m_mode;
    }

    /**
     * 選択モードか
     *
     * @return
     */
    public boolean isSelectMode() {
        return (m_mode == MODE_SELECT) ? true : false;
    }

    /**
     * 全てのアイテムが選択状態か
     *
     * @return
     */
    public boolean isSelectAll() {
        // An empty list yields true, as no item is found unselected.
        for (CellItem item : m_itemList) {
            if (!item.isSelect()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 全てを選択
     */
    public void selectAll() {
        for (CellItem item : m_itemList) {
            item.setSelect(true);
        }
        notifyDataSetChanged();
    }

    /**
     * 全てを選択解除
     */
    public void releaseAll() {
        for (CellItem item : m_itemList) {
            item.setSelect(false);
        }
        notifyDataSetChanged();
    }

    /**
     * 選択されたアイテムのリストを返す
     *
     * @return
     */
    public List<CellItem> getSelectItemList() {
        // A new list of the same item objects, in adapter order; it is empty when nothing is
        // selected.
        List<CellItem> list = new ArrayList<CellItem>();
        for (CellItem item : m_itemList) {
            if (item.isSelect()) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Activity で update 用
     *
     * @param list
     */
    public void update(List<CellItem> list) {
        // The new list replaces the old one as given; the mode stays, and the selection is
        // whatever its items already carry.
        this.m_itemList = list;
        notifyDataSetChanged();
    }
}
