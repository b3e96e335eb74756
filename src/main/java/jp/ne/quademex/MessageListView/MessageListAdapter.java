/*
 * Feeds a ListView in which every row is a ListCellView pager: page 0 shows the cell's images,
 * title, sub text and unread badge, and page 1, added when the CellItem has at least one button
 * label, holds the left and right option buttons. getView reuses or inflates the row, sets a
 * negative page margin so a swipe moves only by the buttons' width, and gives the pager a new
 * MyPagerAdapter for the item. Taps on either page go to the single OnCellClickListener, read when
 * the tap happens.
 */
package jp.ne.quademex.MessageListView;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import jp.ne.quademex.R;

public class MessageListAdapter extends BaseAdapter {
    private final String TAG = MessageListAdapter.class.getName();
    private final static boolean LOG = false;

    private Context context;
    /**
     * Recomputed in getCellView on each bind, so it holds only the last row's value.
     */
    private int margin;
    private List<CellItem> messages;
    private LayoutInflater inflater;
    private OnCellClickListener cellClickListener;


    /**
     * onOptionButtonClick receives CellItem.BUTTON_LEFT or BUTTON_RIGHT as buttonLayoutId, not a
     * layout resource id.
     */
    public interface OnCellClickListener {
        void onCellClick(View v, CellItem item);
        void onOptionButtonClick(View v, int buttonLayoutId, CellItem item);
    }

    public MessageListAdapter(Context c, List<CellItem> list) {
        super();
        context = c;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list is held by reference until refreshMessage swaps in a copy.
        messages = list;
    }

    /**
     * リストデータを更新します。<br>
     * 更新後、ListViewの再描画を行います。
     * @param list 更新後のリスト
     */
    public void refreshMessage(List<CellItem> list) {
        // clear() empties the list held before, unless it is the incoming list. On the first call
        // that is the list passed to the constructor.
        if (messages != list) {
            messages.clear();
        }
        // After this the adapter owns a copy, so later edits to the caller's list show only after
        // another refreshMessage.
        messages = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int pos) {
        return messages.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The row position doubles as the item ID, so IDs are not stable across refreshes.
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        return getCellView(parent, convertView, pos);
    }

    private View getCellView(ViewGroup parent, View convertView, final int position) {
        View view;
        if(convertView == null) {
            view = inflater.inflate(R.layout.nlv_row_cell_base, null);
        }
        else {
            view = convertView;
        }

        // セルの横幅分を取得する
        int toolWidth = (int) (context.getResources().getDimension(R.dimen.nlv_cell_tool_w) + 2);

        final CellItem item = messages.get(position);
        // toolWidth is the tool dimension plus 2 pixels, the width revealed for one option button.
        int cellWidth = toolWidth;

        // ツールボタン分の横幅を算出
        if (!(TextUtils.isEmpty(item.getLeftButton()) || TextUtils.isEmpty(item.getRightButton()))) {
            cellWidth = toolWidth * 2;
        }

        // セル横幅を設定
        margin = parent.getWidth() - cellWidth;

        // セル表示を作成
        ListCellView pager = (ListCellView)view.findViewById(R.id.row_cell_viewpager);
        pager.setPageMargin(-margin);

        // A fresh pager adapter per bind makes a reused row show the new item's pages rather than
        // the previous item's.
        MyPagerAdapter adapter = new MyPagerAdapter(inflater, item);
        pager.setAdapter(adapter);

        pager.setVisibility(item.getVisibility());
        pager.setPagingEnable(item.isEnable());

        return view;
    }

    /**
     * セルのクリックアクション
     * @param listener リスナー
     */
    public void setOnCellClickListener(OnCellClickListener listener) {
        cellClickListener = listener;
    }

    /**
     * ViewPagerアダプタ<br>
     * ListViewの1列表示分の制御
     */
    class MyPagerAdapter extends PagerAdapter {
        private final static int DEFAULT_PAGE_NUM = 2;

        private int pageCnt;
        private LayoutInflater inflater;
        private CellItem cellItem;

        /**
         * コンストラクタ
         * @param inflater インフレーター
         * @param item セルのアイテム
         */
        public MyPagerAdapter(LayoutInflater inflater, CellItem item) {
            this.inflater = inflater;
            cellItem = item;
            // Only when both labels are empty is there a single page, so the row cannot be swiped.
            if (TextUtils.isEmpty(item.getLeftButton()) && TextUtils.isEmpty(item.getRightButton())) {
                pageCnt = 1;
            }
            else {
                pageCnt = DEFAULT_PAGE_NUM;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            if (position == 0) {
                view = inflater.inflate(R.layout.nlv_row_cell_main, null);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is read at tap time, so one set after the row was built is
                        // still used.
                        if (cellClickListener != null) {
                            cellClickListener.onCellClick(v, cellItem);
                        }
                    }
                });

                // イメージタイプを設定
                ImageView image = (ImageView)view.findViewById(R.id.row_cell_image);
                // INVISIBLE, not GONE, keeps the image's space in the layout.
                if (cellItem.getResourceId() == CellItem.NO_IMAGE) {
                    image.setVisibility(View.INVISIBLE);
                }
                else {
                    image.setImageResource(cellItem.getResourceId());
                    image.setVisibility(View.VISIBLE);
                }

                ImageView subImage = (ImageView)view.findViewById(R.id.row_cell_sub_image);
                if (cellItem.getSubResourceId() == CellItem.NO_IMAGE) {
                    subImage.setVisibility(View.INVISIBLE);
                }
                else {
                    subImage.setImageResource(cellItem.getSubResourceId());
                    subImage.setVisibility(View.VISIBLE);
                }

                // メインテキストを設定
                ((TextView)view.findViewById(R.id.row_cell_text)).setText(cellItem.getTitle());

                // サブテキストの内容を設定
                TextView sub = (TextView)view.findViewById(R.id.row_cell_text_sub);
                if (TextUtils.isEmpty(cellItem.getMessage())) {
                    sub.setVisibility(View.INVISIBLE);
                }
                else {
                    sub.setText(cellItem.getMessage());
                    sub.setVisibility(View.VISIBLE);
                }

                // 未読バッジの設定
                TextView badge = (TextView)view.findViewById(R.id.row_cell_badge);
                // For example 5 shows "5", 120 shows "99+", and 0 or a negative count hides the
                // badge.
                if (cellItem.getNotificationCount() > 0) {
                    badge.setVisibility(View.VISIBLE);
                    badge.setText((cellItem.getNotificationCount() < 100)?String.valueOf(cellItem.getNotificationCount()):"99+");
                }
                else {
                    badge.setVisibility(View.INVISIBLE);
                }
            }
            else {
                view = inflater.inflate(R.layout.nlv_row_cell_under, null);

                // 左ボタンのテキスト設定
                Button leftBtn = (Button)view.findViewById(R.id.row_cell_button_left);
                if (TextUtils.isEmpty(cellItem.getLeftButton())) {
                    // GONE, unlike the INVISIBLE used on the first page, lets the hidden button
                    // take no space.
                    leftBtn.setVisibility(View.GONE);
                }
                else {
                    leftBtn.setText(cellItem.getLeftButton());
                    leftBtn.setVisibility(View.VISIBLE);
                    leftBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (cellClickListener != null) {
                                // BUTTON_LEFT tells the listener which button fired, since both
                                // buttons share one callback.
                                cellClickListener.onOptionButtonClick(v, CellItem.BUTTON_LEFT, cellItem);
                            }
                        }
                    });
                }

                // 右ボタンのテキスト設定
                Button rightBtn = (Button)view.findViewById(R.id.row_cell_button_right);
                if (TextUtils.isEmpty(cellItem.getRightButton())) {
                    rightBtn.setVisibility(View.GONE);
                }
                else {
                    rightBtn.setText(cellItem.getRightButton());
                    rightBtn.setVisibility(View.VISIBLE);
                    rightBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (cellClickListener != null) {
                                cellClickListener.onOptionButtonClick(v, CellItem.BUTTON_RIGHT, cellItem);
                            }
                        }
                    });
                }
            }

            // The page must be added to the container here; destroyItem removes it, and the
            // returned view is the key isViewFromObject compares against.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager)container).removeView((View)object);
        }

        @Override
        public int getCount() {
            return pageCnt;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }
}
