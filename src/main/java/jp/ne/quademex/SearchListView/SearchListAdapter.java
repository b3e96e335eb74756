/*
 * Binds a list of CellItem rows to a ListView in which each row is a small ViewPager. Page 0 shows
 * the image, name and comment, and an optional page 1 shows up to two option buttons that are
 * revealed by swiping. getView reuses or inflates the row layout, sets the pager's negative page
 * margin from the number of buttons and attaches a fresh MyPagerAdapter for that item. Taps on
 * either page go to the OnCellClickListener. The listener is read at tap time, so it may be set or
 * replaced after rows are shown.
 */
package jp.ne.quademex.SearchListView;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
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

public class SearchListAdapter extends BaseAdapter {
    private final String TAG = SearchListAdapter.class.getName();
    /**
     * When true, every adapter callback and every tap writes a debug log line.
     */
    private static final boolean LOG = true;

    private Context context;
    private LayoutInflater inflater;
    /**
     * Page margin last computed in getCellView, rewritten for whichever row was bound most
     * recently.
     */
    private int margin;

    private List<CellItem> searchList;
    private OnCellClickListener cellClickListener;

    /**
     * The given list is held directly, not copied, until the first refreshSearchList call replaces
     * it with a copy.
     */
    public SearchListAdapter(Context context, List<CellItem> list) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        searchList = list;
    }

    /**
     * The previously held list is emptied, and then the argument is copied. Later changes to the
     * argument are therefore not seen. Passing the list currently held leaves it intact, and it
     * is copied as is.
     */
    public void refreshSearchList(List<CellItem> list) {
        if (searchList != list) searchList.clear();
        searchList = new ArrayList<CellItem>(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (LOG) Log.d(TAG, "getCount()");
        return searchList.size();
    }

    @Override
    public Object getItem(int pos) {
        if (LOG) Log.d(TAG, "getItem()");
        return searchList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        if (LOG) Log.d(TAG, "getItemId()");
        // Row ids are positions, so an id follows the slot and not the item across refreshes.
        return pos;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        if (LOG) Log.d(TAG, "getView()");
        return getCellView(parent, view, pos);
    }

    private View getCellView(ViewGroup viewGroup, View view, int pos) {
        // A recycled row is reused as is. Its ViewPager gets a new adapter below, which rebuilds
        // both pages for the new item.
        if(view == null) {
            view = inflater.inflate(R.layout.nlv_row_cell_base, null);
        }

        CellItem item = searchList.get(pos);

        // getDimension gives pixels and the cast truncates; 2 is added to the width of one button.
        // The width is doubled when both labels are non-empty, so a 100px dimension gives 102 for
        // one button and 204 for two.
        int buttonWidth = (int) (context.getResources().getDimension(R.dimen.nlv_cell_tool_w) + 2);
        if(!TextUtils.isEmpty(item.getLeftButton()) && !TextUtils.isEmpty(item.getRightButton())) {
            buttonWidth *= 2;
        }

        // ViewPager spaces pages by its own width plus the page margin, so a margin of minus
        // (parent width minus buttons) leaves only the buttons' width to scroll. For example, a
        // 1080px parent with 204px of buttons gives margin 876, and a swipe travels 1080 - 876 =
        // 204px. The result depends on the parent already having a measured width.
        margin = viewGroup.getWidth() - buttonWidth;

        ViewPager viewpager = (ViewPager) view.findViewById(R.id.row_cell_viewpager);
        viewpager.setPageMargin(-margin);
        // A new pager adapter is created on every bind, so page views never carry over between
        // items.
        viewpager.setAdapter(new MyPagerAdapter(inflater, item));

        return view;
    }

    public void setOnCellClickListener(OnCellClickListener listener) {
        cellClickListener = listener;
    }

    /**
     * Receives taps: onCellClick for the main page, and onOptionButtonClick with BUTTON_LEFT or
     * BUTTON_RIGHT for the button page.
     */
    public interface OnCellClickListener{
        void onCellClick(View v, CellItem item);
        void onOptionButtonClick(View v, int button, CellItem item);
    }

    /**
     * Supplies the pages of a single row's ViewPager, built for one CellItem and never rebound to
     * another.
     */
    class MyPagerAdapter extends PagerAdapter {
        private static final int DEFAULT_PAGE_NUM = 2;

        private LayoutInflater inflater;
        private CellItem cellItem;
        private int pageCnt;

        public MyPagerAdapter(LayoutInflater inflater, CellItem item) {
            this.inflater = inflater;
            this.cellItem = item;
            // The row has a single page only when both labels are empty, and then it cannot be
            // swiped. One non-empty label is enough to add the button page.
            if(TextUtils.isEmpty(item.getLeftButton()) && TextUtils.isEmpty(item.getRightButton())) {
                pageCnt = 1;
            } else {
                pageCnt = DEFAULT_PAGE_NUM;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            if (LOG) Log.d(TAG, "instantiateItem position = "+position);
            View view;

            // Position 0 is the main content page. Any other position is the button page, which
            // with getCount can only be 1.
            if(position == 0) {
                view = inflater.inflate(R.layout.nlv_row_cell_main, null);

                view.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (LOG) Log.d(TAG, "onCellClick "+cellItem.getUserName());
                        if(cellClickListener != null) {
                            cellClickListener.onCellClick(view, cellItem);
                        }
                    }
                });

                ImageView cellImage = (ImageView) view.findViewById(R.id.row_cell_image);
                // INVISIBLE rather than GONE keeps the image's space in the layout, so the text
                // keeps its position either way.
                if(cellItem.getResourceId() == CellItem.NO_IMAGE) {
                    cellImage.setVisibility(View.INVISIBLE);
                } else {
                    cellImage.setImageResource(cellItem.getResourceId());
                    cellImage.setVisibility(View.VISIBLE);
                }

                TextView cellText = (TextView) view.findViewById(R.id.row_cell_text);
                cellText.setText(cellItem.getUserName());

                TextView cellTextSub = (TextView) view.findViewById(R.id.row_cell_text_sub);
                if(TextUtils.isEmpty(cellItem.getComment())) {
                    cellTextSub.setVisibility(View.INVISIBLE);
                } else {
                    cellTextSub.setText(cellItem.getComment());
                    cellTextSub.setVisibility(View.VISIBLE);
                }

                View relationView = view.findViewById(R.id.row_cell_badge);
                // The badge is hidden on every bind, and notifyCount is not shown anywhere in this
                // adapter.
                relationView.setVisibility(View.GONE);
            } else {
                view = inflater.inflate(R.layout.nlv_row_cell_under, null);

                // set left button
                Button leftButton = (Button) view.findViewById(R.id.row_cell_button_left);
                if(TextUtils.isEmpty(cellItem.getLeftButton())) {
                    // GONE takes the button out of the layout entirely, so it uses no space on the
                    // button page.
                    leftButton.setVisibility(View.GONE);
                } else {
                    leftButton.setText(cellItem.getLeftButton());
                    leftButton.setVisibility(View.VISIBLE);
                    leftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(LOG) Log.d(TAG, "onLeftClick");
                            if(cellClickListener != null) {
                                cellClickListener.onOptionButtonClick(view, CellItem.BUTTON_LEFT, cellItem);
                            }
                        }
                    });
                }

                // set right button
                Button rightButton = (Button) view.findViewById(R.id.row_cell_button_right);
                if(TextUtils.isEmpty(cellItem.getRightButton())) {
                    rightButton.setVisibility(View.GONE);
                } else {
                    rightButton.setText(cellItem.getRightButton());
                    rightButton.setVisibility(View.VISIBLE);
                    rightButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(LOG) Log.d(TAG, "onRightClick");
                            if(cellClickListener != null) {
                                cellClickListener.onOptionButtonClick(view, CellItem.BUTTON_RIGHT, cellItem);
                            }
                        }
                    });
                }
            }

            // The pager expects instantiateItem to add the page to the container itself. Returning
            // the view as the key lets isViewFromObject match by equality and lets destroyItem
            // remove that same view.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object item) {
            ((ViewPager) container).removeView((View) item);
        }

        @Override
        public int getCount() {
            return pageCnt;
        }

        @Override
        public boolean isViewFromObject(View view, Object item) {
            return view.equals(item);
        }

    }
}
