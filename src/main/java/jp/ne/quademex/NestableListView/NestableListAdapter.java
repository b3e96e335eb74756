/*
 * Feeds an ExpandableListView from a list of sections and, for each section, a list of cells;
 * subclasses supply titles, expand flags, tool button labels and colours, cell content and nested
 * data through package-private abstract hooks. Section rows show a title and an expand indicator.
 * Each cell is either a two-page ViewPager (main content plus optional tool buttons, built by
 * MyPagerAdapter) or, when getChildType reports TYPE_CHILD_LIST, a ChildListView driven by the
 * inner ChildListAdapter. The inner adapters share the outer listeners, so expand changes and
 * clicks at any depth reach the same callbacks. Because the hooks are package-private, subclasses
 * must live in this package.
 */
package jp.ne.quademex.NestableListView;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import jp.ne.quademex.R;

/**
 * NestableListViewのAdapterクラス。
 *
 * @param <S>
 * @param <C>
 */
public abstract class NestableListAdapter<S, C> extends BaseExpandableListAdapter {
    private final String TAG = getClass().getName();
    protected LayoutInflater inflater;
    protected Context context;

    /**
     * Groups are sections; childList must hold one cell list per section at the same index, or
     * getChildrenCount and getCellView fail for the missing ones.
     */
    private List<S> groupList;
    private List<List<C>> childList;

    /**
     * Both listeners are optional; every callback site checks for null, so events are dropped
     * while none is set.
     */
    private OnChangeExpandListener<S> changeExpandListener;
    private OnCellClickListener<C> cellClickListener;
    /**
     * Recomputed for each normal cell before it is used, so its value only matters within
     * createNormalCell.
     */
    private int margin = 0;;

    /**
     * Passed as the type argument of onOptionButtonClick to tell which tool button was pressed.
     */
    public static final int TOOL_LEFT = 0;
    public static final int TOOL_RIGHT = 1;

    /**
     * Constructor
     *
     * @param context
     * @param groupList
     * @param childList
     */
    public NestableListAdapter(Context context, List<S> groupList, List<List<C>> childList) {
        // The lists are kept by reference here, unlike refreshMemberList, which copies them.
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.groupList = groupList;
        this.childList = childList;
    }

    /**
     * メンバ変数のList要素をクリアして新しく設定し直して、notify
     *
     * @param groupList
     * @param childList
     */
    public void refreshMemberList(List<S> groupList, List<List<C>> childList) {

        // A null argument leaves that list unchanged. Otherwise the held list is cleared in place,
        // which also empties a list handed to the constructor unless that same list is passed
        // again, and the argument is copied, so later changes to it are not seen.
        if (groupList != null) {
            if (this.groupList != groupList) this.groupList.clear();
            this.groupList = new ArrayList<>(groupList);
        }
        if (childList != null) {
            if (this.childList != childList) this.childList.clear();
            this.childList = new ArrayList<>(childList);
        }
        notifyDataSetChanged();
    }


    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public int getChildrenCount(int i) {
        // Throws IndexOutOfBoundsException if childList has fewer entries than there are sections.
        return childList.get(i).size();
    }

    @Override
    public Object getGroup(int i) {
        return groupList.get(i);
    }

    @Override
    public Object getChild(int i, int i1) {
        return childList.get(i).get(i1);
    }

    @Override
    public long getGroupId(int i) {
        // Ids are plain positions, so child ids repeat across sections; hasStableIds reports false
        // to match.
        return i;
    }

    @Override
    public long getChildId(int i, int i1) {
        return i1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
        return getSectionView(view, i, b);
    }

    @Override
    public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
        return getCellView(view, viewGroup, i, i1);
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        // Children are not selectable list items; cell and button taps arrive through listeners
        // set on the cell views instead.
        return false;
    }

    @Override
    public void onGroupExpanded(int groupPos) {
        // The list calls this when a section opens, including through the expandGroup calls made
        // by NestableListView.setAdapter, so a listener set before setAdapter hears the initial
        // expansions.
        super.onGroupExpanded(groupPos);
        Log.d(TAG, "onGroupExpanded() : groupPos = " + String.valueOf(groupPos));
        if (changeExpandListener != null) {
            changeExpandListener.onChangeExpand(true, groupList.get(groupPos));
        }
    }

    @Override
    public void onGroupCollapsed(int groupPos) {
        super.onGroupCollapsed(groupPos);
        Log.d(TAG, "onGroupCollapsed() : groupPos = " + String.valueOf(groupPos));
        if (changeExpandListener != null) {
            changeExpandListener.onChangeExpand(false, groupList.get(groupPos));
        }
    }

    List<S> getSectionList() {
        // Returned by reference; NestableListView.setAdapter uses its size to apply each section's
        // initial expand state.
        return groupList;
    }

    /**
     * セクションの表示を変更する.
     *
     * @param view
     * @param groupPos
     * @param isExpanded
     * @return SectionのView
     */
    private View getSectionView(View view, int groupPos, boolean isExpanded) {
        // A recycled section row is reused; only a null view causes inflation.
        if (view == null) {
            view = inflater.inflate(R.layout.nlv_row_section, null);
        }

        if (groupPos > groupList.size()) {
            return view;
        }

        S item = groupList.get(groupPos);
        TextView textView = (TextView) view.findViewById(R.id.row_section_text);
        textView.setText(getSectionTitle(item));
        ImageView imageView = (ImageView) view.findViewById(R.id.row_section_image);
        // An expandable row stays non-clickable so the ExpandableListView receives the tap and
        // toggles it; a non-expandable row is made clickable so it consumes the tap and never
        // toggles.
        if (isSectionExpandable(groupPos)) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setSelected(isExpanded);
            view.setClickable(false);
        } else {
            imageView.setVisibility(View.GONE);
            view.setClickable(true);
        }

        return view;
    }

    /**
     * セルの表示を変更する。
     *
     * @param view
     * @param parent
     * @param groupPos
     * @param childPos
     * @return セルのView
     */
    private View getCellView(View view, ViewGroup parent, int groupPos, int childPos) {

        // invalidation check
        if (groupPos >= childList.size()) {
            // With no cell list for this section, the recycled view is handed back unchanged.
            return view;
        }

        C item = childList.get(groupPos).get(childPos);
        // Subclasses decide the cell kind through getChildType; the base class returns 0, which is
        // TYPE_NORMAL_CELL.
        int viewType = getChildType(groupPos, childPos);

        // The recycled view is not reused here: each branch builds a fresh view.
        switch (viewType) {
            case CellItem.TYPE_NORMAL_CELL:
                view = createNormalCell(item, parent);
                break;
            case CellItem.TYPE_CHILD_LIST:
                // 子階層に配置したものを渡す
                view = createChildList(groupPos, childPos);
                break;
            default:
                break;
        }

        // Any other type, or a builder returning null, falls back to an empty base cell layout.
        if (view == null) {
            view = inflater.inflate(R.layout.nlv_row_cell_base, null);
        }
        return view;
    }

    /**
     * 通常のCellViewを作成.
     *
     * @param item
     * @param parent
     * @return
     */
    private View createNormalCell(C item, ViewGroup parent) {
        View view = inflater.inflate(R.layout.nlv_row_cell_base, null);

        int pageCnt = 2;    // 1 or 2
        // The 2 is added before truncation. Example: parent width 1080 px and a tool dimension of
        // 200 px give toolW 202; with both tool texts the margin is 1080 - 404 = 676, with one
        // text it is 878.
        int toolW = (int) (2 + context.getResources().getDimension(R.dimen.nlv_cell_tool_w));

        if (!TextUtils.isEmpty(getLeftToolText(item)) && !TextUtils.isEmpty(getRightToolText(item))) {
            margin = parent.getWidth() - toolW * 2;
        } else {
            margin = parent.getWidth() - toolW;
        }

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.row_cell_viewpager);
        // A negative page margin shrinks the step between pages to width minus margin, so with the
        // example above a swipe moves the row by 404 px (both buttons) or 202 px (one button),
        // showing just the tool area.
        viewPager.setPageMargin(-margin);

        // pageCnt is 1 only when both texts are empty, and MyPagerAdapter then builds just the
        // main page.
        if (TextUtils.isEmpty(getLeftToolText(item)) && TextUtils.isEmpty(getRightToolText(item))) {
            pageCnt = 1;
        }

        MyPagerAdapter pagerAdapter = new MyPagerAdapter(inflater, item, pageCnt);
        viewPager.setAdapter(pagerAdapter);
        return view;
    }

    /**
     * 子階層のリストを作成.
     *
     * @param groupPos
     * @param childPos
     * @return
     */
    private View createChildList(int groupPos, int childPos) {
        // The nested data comes from the subclass, given both the outer section and the cell, and
        // becomes the groups and children of the new ChildListAdapter.
        ChildListView listView = new ChildListView(context);
        ChildListAdapter adapter = new ChildListAdapter(context,
                getChildSections(groupList.get(groupPos), childList.get(groupPos).get(childPos)),
                getChildCells(groupList.get(groupPos), childList.get(groupPos).get(childPos)));
        // ChildListAdapter is not a NestableListAdapter, so this resolves to
        // ExpandableListView.setAdapter; NestableListView's indicator removal and initial
        // expansion do not run for nested lists.
        listView.setAdapter(adapter);
        return listView;
    }

    /**
     * 通常のCellを設定.
     *
     * @param item
     * @param title
     * @param subTitle
     * @param imageView
     * @param badge
     */
    abstract void setNormalCell(C item, TextView title, TextView subTitle, ImageView imageView, TextView badge);

    /**
     * cell listenerのsetter
     *
     * @param listener
     */
    public void setOnCellClickListener(OnCellClickListener listener) {
        // The same listener also serves cells of nested lists and the pages built by
        // MyPagerAdapter.
        this.cellClickListener = listener;
    }

    /**
     * Sectionタイトル取得.
     *
     * @param item
     * @return
     */
    abstract String getSectionTitle(S item);

    /**
     * Sectionのexpand状態取得.
     *
     * @param groupPos
     * @return
     */
    abstract boolean isSectionExpand(int groupPos);

    /**
     * Sectionのexpand可否取得.
     *
     * @param groupPos
     * @return
     */
    abstract boolean isSectionExpandable(int groupPos);

    /**
     * Sectionが持つ子セクション取得.
     *
     * @param item
     * @param item1
     * @return
     */
    abstract List<S> getChildSections(S item, C item1);

    /**
     * Sectionが持つ子セルのリスト取得.
     *
     * @param item
     * @param item1
     * @return
     */
    abstract List<List<C>> getChildCells(S item, C item1);

    /**
     * セルのオプションボタン左部のボタンラベル取得.
     *
     * @param item
     * @return
     */
    abstract String getLeftToolText(C item);

    /**
     * セルのオプションボタン左部のボタン背景色取得.
     *
     * @param item
     * @return
     */
    abstract int getLeftToolColor(C item);

    /**
     * セルのオプションボタン右部のボタンラベル取得.
     *
     * @param item
     * @return
     */
    abstract String getRightToolText(C item);

    /**
     * セルのオプションボタン右部のボタン背景色取得.
     *
     * @param item
     * @return
     */
    abstract int getRightToolColor(C item);

    /**
     * expandable状態変化Listenerのsetter.
     *
     * @param listener
     */
    public void setOnChangeExpandListener(OnChangeExpandListener listener) {
        // Applies to expand and collapse events of both top-level and nested sections.
        this.changeExpandListener = listener;
    }


    /**
     * Receives taps on the main cell area and on the two tool buttons.
     */
    public interface OnCellClickListener<C> {
        /**
         * セルオプションボタンのクリック処理.
         *
         * @param view
         * @param type {@link NestableListAdapter#TOOL_LEFT}, {@link NestableListAdapter#TOOL_RIGHT}
         * @param item
         */
        void onOptionButtonClick(View view, int type, C item);

        /**
         * セルクリックの処理.
         *
         * @param view
         * @param item
         */
        void onCellClick(View view, C item);
    }

    /**
     * セクション開閉状態変化のListener
     */
    public interface OnChangeExpandListener<S> {
        /**
         * 開閉時に呼び出されるコールバック.
         *
         * @param isExpand trueがexpand, falseがcollapse option
         * @param item     対象セクションのDTO
         */
        void onChangeExpand(boolean isExpand, S item);
    }

    /**
     * Inner, non-static adapter for a nested list: it draws rows with the outer adapter's hooks
     * and reports events to the outer listeners. Every cell it draws is a normal cell, so nesting
     * stops at this level. Its lists are kept by reference.
     */
    public class ChildListAdapter extends BaseExpandableListAdapter {
        private final String TAG = ChildListAdapter.class.getSimpleName();
        private static final boolean LOG = false;

        protected LayoutInflater inflater;
        protected Context context;

        protected List<S> groupList;
        protected List<List<C>> childList;

        /**
         * Its own copy of the swipe margin, computed the same way as in createNormalCell.
         */
        private int margin = 0;

        public ChildListAdapter(Context context, List<S> groupList, List<List<C>> childList) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.groupList = groupList;
            this.childList = childList;
        }

        @Override
        public int getGroupCount() {
            return groupList.size();
        }

        @Override
        public int getChildrenCount(int i) {
            return childList.get(i).size();
        }

        @Override
        public Object getGroup(int i) {
            return groupList.get(i);
        }

        @Override
        public Object getChild(int i, int i1) {
            return childList.get(i).get(i1);
        }

        @Override
        public long getGroupId(int i) {
            return i;
        }

        @Override
        public long getChildId(int i, int i1) {
            return i1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
            // Delegates to the private overload below with the recycled view first; the outer
            // signature and the overload differ only in parameter order.
            return getGroupView(view, i, b);
        }

        @Override
        public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
            return getCellView(view, viewGroup, i, i1);
        }

        @Override
        public boolean isChildSelectable(int i, int i1) {
            return false;
        }

        @Override
        public void onGroupExpanded(int groupPos) {
            super.onGroupExpanded(groupPos);
            // Nested sections report to the outer changeExpandListener with their own section
            // item.
            if (changeExpandListener != null) {
                changeExpandListener.onChangeExpand(true, groupList.get(groupPos));
            }
        }

        @Override
        public void onGroupCollapsed(int groupPos) {
            super.onGroupCollapsed(groupPos);
            if (changeExpandListener != null) {
                changeExpandListener.onChangeExpand(false, groupList.get(groupPos));
            }
        }

        /**
         * セクションの表示を変更する.
         *
         * @param view
         * @param groupPos
         * @param isExpanded
         * @return SectionのView
         */
        private View getGroupView(View view, int groupPos, boolean isExpanded) {
            if (view == null) {
                view = inflater.inflate(R.layout.nlv_row_section, null);
            }

            // Section rows follow the same clickable and indicator rules as the outer
            // getSectionView.
            if (groupPos > groupList.size()) {
                return view;
            }

            S item = groupList.get(groupPos);
            TextView textView = (TextView) view.findViewById(R.id.row_section_text);
            textView.setText(getSectionTitle(item));
            ImageView imageView = (ImageView) view.findViewById(R.id.row_section_image);
            if (isSectionExpandable(groupPos)) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setSelected(isExpanded);
                view.setClickable(false);
            } else {
                imageView.setVisibility(View.GONE);
                view.setClickable(true);
            }

            return view;
        }

        /**
         * セルの表示を設定する。
         *
         * @param view
         * @param parent
         * @param groupPos
         * @param childPos
         * @return セルのView
         */
        private View getCellView(View view, ViewGroup parent, int groupPos, int childPos) {
            // Unlike the outer adapter, this reuses the recycled row but always gives its
            // ViewPager a new adapter and resets the margin, so no state from the previous cell
            // remains.
            if (view == null) {
                view = inflater.inflate(R.layout.nlv_row_cell_base, null);
            }

            // Final so the click listener below can capture it.
            final C item = childList.get(groupPos).get(childPos);
            int toolW = (int) (2 + context.getResources().getDimension(R.dimen.nlv_cell_tool_w));
            if (!TextUtils.isEmpty(getLeftToolText(item)) && !TextUtils.isEmpty(getRightToolText(item))) {
                margin = parent.getWidth() - toolW * 2;
            } else {
                margin = parent.getWidth() - toolW;
            }

            int pageCnt = 2;    // 1 or 2
            // One page when both tool texts are empty; the single main page then cannot be swiped.
            if (TextUtils.isEmpty(getLeftToolText(item)) && TextUtils.isEmpty(getRightToolText(item))) {
                pageCnt = 1;
            }

            ViewPager viewPager = (ViewPager) view.findViewById(R.id.row_cell_viewpager);
            viewPager.setPageMargin(-margin);
            MyPagerAdapter pagerAdapter = new MyPagerAdapter(inflater, item, pageCnt);
            viewPager.setAdapter(pagerAdapter);

            // Sets a tap on the row itself to report the cell; taps on the main page are reported
            // by MyPagerAdapter's own listener.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cellClickListener != null) {
                        cellClickListener.onCellClick(v, item);
                    }
                }
            });


            return view;
        }
    }

    /**
     * Builds the pages of one cell's ViewPager: page 0 shows the content filled in by
     * setNormalCell, and page 1 holds the left and right tool buttons. Each page view is its own
     * key object, added in instantiateItem and removed in destroyItem.
     */
    class MyPagerAdapter extends PagerAdapter {
        private final String TAG = ChildListAdapter.class.getSimpleName();
        private static final boolean LOG = false;
        private static final int DEFAULT_PAGE_NUM = 2;

        private LayoutInflater inflater;
        private C item;

        /**
         * Set from the caller's pageCount, which is 1 or 2 at both call sites, so only page 0
         * exists when there are no tools.
         */
        private int pageCnt = 0;

        public MyPagerAdapter(LayoutInflater inflater, final C item, int pageCount) {
            this.inflater = inflater;
            this.item = item;
            this.pageCnt = pageCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View pageView;
            // Every position other than 0 is built as the tool page.
            if (position == 0) {
                pageView = inflater.inflate(R.layout.nlv_row_cell_main, null);
                pageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (cellClickListener != null) {
                            cellClickListener.onCellClick(view, item);
                        }
                    }
                });
                TextView title = (TextView) pageView.findViewById(R.id.row_cell_text);
                ImageView imageView = (ImageView) pageView.findViewById(R.id.row_cell_image);
                TextView subTitle = (TextView) pageView.findViewById(R.id.row_cell_text_sub);
                TextView badge = (TextView) pageView.findViewById(R.id.row_cell_badge);
                setNormalCell(item, title, subTitle, imageView, badge);
            } else {
                pageView = inflater.inflate(R.layout.nlv_row_cell_under, null);
                Button leftToolBtn = (Button) pageView.findViewById(R.id.row_cell_button_left);
                // An empty label hides that button and no listener is attached; a single button
                // then fills the one tool slot the margin leaves room for.
                if (TextUtils.isEmpty(getLeftToolText(item))) {
                    leftToolBtn.setVisibility(View.GONE);
                } else {
                    leftToolBtn.setText(getLeftToolText(item));
                    leftToolBtn.setBackgroundColor(getLeftToolColor(item));
                    leftToolBtn.setVisibility(View.VISIBLE);
                    leftToolBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (cellClickListener != null) {
                                cellClickListener.onOptionButtonClick(view, TOOL_LEFT, item);
                            }
                        }
                    });
                }

                Button rightToolBtn = (Button) pageView.findViewById(R.id.row_cell_button_right);
                if (TextUtils.isEmpty(getRightToolText(item))) {
                    rightToolBtn.setVisibility(View.GONE);
                } else {
                    rightToolBtn.setText(getRightToolText(item));
                    rightToolBtn.setBackgroundColor(getRightToolColor(item));
                    rightToolBtn.setVisibility(View.VISIBLE);
                    rightToolBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (cellClickListener != null) {
                                cellClickListener.onOptionButtonClick(view, TOOL_RIGHT, item);
                            }
                        }
                    });
                }
            }
            // The page must be attached here because the ViewPager only positions views that its
            // adapter added.
            container.addView(pageView);
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem returned for this position.
            ViewPager vP = (ViewPager) container;
            View view = (View) object;
            vP.removeView(view);
        }


        @Override
        public int getCount() {
            return pageCnt;
        }

        @Override
        public boolean isViewFromObject(final View v, final Object obj) {
            // The page view itself is the key, so plain equality matches it.
            return v.equals(obj);
        }
    }
}
