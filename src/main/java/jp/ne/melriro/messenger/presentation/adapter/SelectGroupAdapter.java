/*
 * Adapts group entries to the selection list view by telling the base adapter how to compare two
 * groups and what text to show for each.
 */
package jp.ne.melriro.messenger.presentation.adapter;

import android.content.Context;
import android.widget.TextView;

import java.util.List;

import jp.ne.quademex.SelectionListView.SelectionListAdapter;
import jp.ne.melriro.messenger.domain.entities.GroupListInfo;

/**
 * グループ選択画面アダプター.
 */
public class SelectGroupAdapter extends SelectionListAdapter<GroupListInfo> {
    private static final String TAG = "SelectGroupAdapter";
    private static final boolean LOG = true;

    public SelectGroupAdapter(Context context, List<GroupListInfo> allItems,
            List<GroupListInfo> vacancyItems,
            int rowResId, int rowIconResId) {
        super(context, allItems, vacancyItems, rowResId, rowIconResId);
    }

    @Override
    protected boolean isSameItem(GroupListInfo entity0, GroupListInfo entity1) {
        // Two entries count as the same group when their group names are equal, so two instances
        // both named "Sales" match. A null name on the first entry throws NullPointerException.
        return entity0.getGroupName().equals(entity1.getGroupName());
    }

    @Override
    protected void setItemCellView(GroupListInfo entity, TextView itemCell) {
        // The cell for an available item shows the group name.
        itemCell.setText(entity.getGroupName());
    }

    @Override
    protected void setSelectItemView(GroupListInfo entity, TextView selectItem) {
        // The selected-item cell shows the same name, so both lists label a group alike.
        selectItem.setText(entity.getGroupName());
    }
}
