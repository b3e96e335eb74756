/*
 * Adapts member entries to the selection list view, matching members by user id and labelling them
 * by user name.
 */
package jp.ne.melriro.messenger.presentation.adapter;

import android.content.Context;
import android.widget.TextView;

import java.util.List;

import jp.ne.quademex.SelectionListView.SelectionListAdapter;
import jp.ne.melriro.messenger.domain.entities.MemberInfo;

/**
 * 会話メンバー選択画面アダプター.
 */
public class SelectMemberAdapter extends SelectionListAdapter<MemberInfo> {
    private static final String TAG = "SelectMemberAdapter";
    private static final boolean LOG = true;

    /**
     * コンストラクタ.
     *
     * @param context       コンテキスト
     * @param allItems      セット可能なメンバーリスト
     * @param vacancyItems  選択済みメンバーリスト
     * @param rowResId      行データリソースID
     * @param rowIconResId  行アイコンリソースID
     */
    public SelectMemberAdapter(Context context, List<MemberInfo> allItems,
            List<MemberInfo> vacancyItems,
            int rowResId, int rowIconResId) {
        // allItems holds the members that can be chosen and vacancyItems those already chosen, and
        // both are passed straight to the base adapter.
        super(context, allItems, vacancyItems, rowResId, rowIconResId);
    }

    @Override
    protected boolean isSameItem(MemberInfo entity0, MemberInfo entity1) {
        // Identity is the user id, not the name, so two members who share a display name stay
        // distinct. A null id on the first entry throws NullPointerException.
        return entity0.getUserInfo().getId().equals(entity1.getUserInfo().getId());
    }

    @Override
    protected void setItemCellView(MemberInfo entity, TextView itemCell) {
        // The available list shows the member's user name.
        itemCell.setText(entity.getUserInfo().getName());
    }

    @Override
    protected void setSelectItemView(MemberInfo entity, TextView selectItem) {
        // The selected list shows the same user name, so a member reads alike in both lists.
        selectItem.setText(entity.getUserInfo().getName());
    }
}
