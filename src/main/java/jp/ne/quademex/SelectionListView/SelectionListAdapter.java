/*
 * Binds a list of items to a ListView in which tapping a row toggles the item in or out of a
 * selection list, with an optional cap on how many can be chosen. Subclasses decide how an item is
 * drawn and when two items count as the same, and isSameItem drives the row membership tests. In
 * MODE_SELECTED_LIST a RecyclerView adapter shares the same selection list object and shows the
 * chosen items with delete buttons. Every change made here is therefore followed by notifying that
 * adapter. Listeners are told of each select or cancel made by a tap.
 */
package jp.ne.quademex.SelectionListView;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.ne.quademex.R;

public abstract class SelectionListAdapter<I> extends BaseAdapter {
    private static final String TAG = "SelectionListAdapter";

    public static final int MODE_NORMAL = 0;
    public static final int MODE_SELECTED_LIST = 1;

    private Context context;
    /**
     * The caller's list, filled and cleared in place by updateItemList rather than replaced.
     */
    private List<I> itemList;
    /**
     * A negative value means no limit. Otherwise a tap that would select another item is ignored
     * once this many are selected.
     */
    private int selectMax;
    private int mode;
    /**
     * In MODE_SELECTED_LIST this is also the backing list of selectedAdapter, which reads it
     * directly by position.
     */
    private List<I> selectList;
    private SelectedAdapter selectedAdapter = null;
    private ItemClickListener<I> itemClickListener =null;

    public SelectionListAdapter(Context context, List<I> list, List<I> selectList, int max, int mode) {
        this.context = context;
        this.itemList = list;
        this.selectMax = max;
        this.mode = mode;
        this.selectList = selectList;

        // Only this mode gets a strip adapter. In MODE_NORMAL getSelectedAdapter returns null.
        if(mode == MODE_SELECTED_LIST) {
            selectedAdapter = new SelectedAdapter(selectList);
        }
    }

    public int getMode() {
        return mode;
    }
    /**
     * Replaces the items, then drops any selection that matches none of the new items.
     */
    public void updateList(List<I> list) {
        Log.d(TAG, "updateList");
        updateItemList(list);
        updateSelectList(itemList);
    }

    /**
     * Copies the elements into the existing list, which also changes the list the caller passed to
     * the constructor. A null argument leaves it empty.
     */
    public void updateItemList(List<I> list) {
        if(itemList != null) {
            itemList.clear();
        }
        if(list != null) {
            itemList.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void updateSelectList(List<I> list) {
        // Matches are gathered first and removed after the loop, because removing inside the
        // for-each over selectList would disturb its iteration. For example, selections [A, B]
        // checked against list [B, C] remove only A.
        List<I> removeList = new ArrayList<>();

        for(I selectItem  : selectList) {
            boolean isRemove = true;

            for(I item : list) {
                if(isSameItem(item, selectItem)) {
                    isRemove = false;
                    break;
                }
            }

            if(isRemove) {
                removeList.add(selectItem);
            }
        }

        // removeAll compares by equals. It finds these entries because they are the same objects
        // taken from selectList.
        selectList.removeAll(removeList);
        if(selectedAdapter != null) {
            selectedAdapter.notifyDataSetChanged();
        }
    }

    public List<I> getSelectList() {
        return selectList;
    }

    /**
     * A non-null list is appended to the current selection, not swapped in, and duplicates are not
     * filtered out. Null empties the selection.
     */
    public void setSelectList(List<I> list) {
        if(list == null) {
            selectList.clear();
        } else {
            selectList.addAll(list);
        }
        if(selectedAdapter != null) {
            selectedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Neither this adapter nor the strip is notified here, so visible rows keep their check marks
     * until they are next redrawn.
     */
    public void clearSelectList() {
        selectList.clear();
    }

    SelectedAdapter getSelectedAdapter() {
        return selectedAdapter;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createRowView(position, convertView, parent);
    }

    private View createRowView(final int position, View view, ViewGroup parent) {
        // Rows are recycled. Every bind below resets the text, check mark, selected state and
        // click listener for the current position.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.slv_row_cell_item, null);
        }

        setItemCellView(itemList.get(position), (TextView)view.findViewById(R.id.row_select_text));

        view.setSelected(isSelect(itemList.get(position)));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                I item  = itemList.get(position);
                if(isSelect(item)) {
                    view.findViewById(R.id.row_select_check).setVisibility(View.INVISIBLE);
                    // Walks backwards so that removing an entry does not shift entries not yet
                    // visited. Every matching entry is removed, not just the first.
                    for(int i = selectList.size() - 1; i >= 0; i--) {
                        if(isSameItem(item, selectList.get(i))) {
                            selectList.remove(i);
                        }
                    }
                    if(itemClickListener != null) {
                        itemClickListener.onItemCanceled(item);
                    }
                } else {
                    // With selectMax 3 and three items already chosen, the tap does nothing: no
                    // check mark, no callback and no notify.
                    if(selectMax < 0 || selectList.size() < selectMax) {
                        view.findViewById(R.id.row_select_check).setVisibility(View.VISIBLE);
                        selectList.add(item);
                        // Only the select path notifies this adapter. The cancel path hides the
                        // check mark on the tapped row directly.
                        notifyDataSetChanged();
                        if(itemClickListener != null) {
                            itemClickListener.onItemSelected(item);
                        }
                    }
                }
                if(selectedAdapter != null) {
                    selectedAdapter.notifyDataSetChanged();
                }
            }
        });

        if(isSelect(itemList.get(position))) {
            view.setSelected(true);
            view.findViewById(R.id.row_select_check).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.row_select_check).setVisibility(View.INVISIBLE);
        }

        return view;
    }

    private boolean isSelect(I item) {
        for(I selectItem  : selectList){
            if(isSameItem(item, selectItem)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the strip's delete button. remove(Object) uses equals and takes out one
     * occurrence, whereas a row tap matches with isSameItem.
     */
    private void changeSelect(I item, boolean isAdd) {
        if(isAdd) {
            selectList.add(item);
            notifyDataSetChanged();
            if(itemClickListener != null) {
                itemClickListener.onItemSelected(item);
            }
        } else {
            selectList.remove(item);
            notifyDataSetChanged();
            if(itemClickListener != null) {
                itemClickListener.onItemCanceled(item);
            }
        }
        if(selectedAdapter != null) {
            selectedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Horizontal strip showing the current selection, reading the shared selection list by
     * position.
     */
    class SelectedAdapter extends RecyclerView.Adapter<SelectedAdapter.ViewHolder> {
        private List<I> selectItemList;

        SelectedAdapter(List<I> list) {
            this.selectItemList = list;
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.slv_selected_item, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            setSelectItemView(selectItemList.get(position), holder.tvItemName);
            // Every name except the last gets a trailing ideographic comma, so the strip reads as
            // one comma-separated run.
            if(position < selectItemList.size() - 1) {
                holder.tvItemName.append("、");
            }

            // The delete listener keeps the position from this bind and looks the item up when it
            // is tapped.
            holder.btDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeSelect(selectItemList.get(position), false);
                }
            });
        }

        @Override
        public int getItemCount() {
            return selectItemList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView btDelete;
            TextView tvItemName;

             ViewHolder(View itemView) {
                super(itemView);
                btDelete = (ImageView) itemView.findViewById(R.id.selected_item_delete);
                tvItemName = (TextView) itemView.findViewById(R.id.selected_item_text);
            }
        }
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public interface  ItemClickListener<I> {
        void onItemSelected(I item);
        void onItemCanceled(I item);
    }

    /**
     * Subclass hooks: draw an item in a list row, draw it in the selection strip, and decide
     * whether two items count as the same, which every row selection check relies on.
     */
    protected abstract void setItemCellView(final I item, final TextView textView);
    protected abstract void setSelectItemView(final I item, final TextView textView);
    protected abstract boolean isSameItem(final I item1, final I item2);
}
