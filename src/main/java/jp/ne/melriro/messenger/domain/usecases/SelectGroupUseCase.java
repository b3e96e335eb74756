/*
 * Wraps a SelectGroupAdapter that lists the editable groups of a MemberListInfo so a single group
 * can be chosen for editing. Picking a row clears the adapter's selection, logs the pick and
 * forwards the group to UpdateListener; cancelling only logs. updateList copies a new member list
 * into the held MemberListInfo and refills the adapter from the passed object's editable groups.
 */
package jp.ne.melriro.messenger.domain.usecases;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.ne.quademex.SelectionListView.SelectionListAdapter;
import jp.ne.quademex.SelectionListView.SelectionListView;
import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.domain.entities.GroupListInfo;
import jp.ne.melriro.messenger.domain.entities.MemberListInfo;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.adapter.SelectGroupAdapter;

/**
 * グループ編集の時に保存されるグループを選択するための
 * UseCaseクラス
 */
public class SelectGroupUseCase {
    private static final String TAG = SelectGroupUseCase.class.getSimpleName();
    private static final boolean LOG = true;
    // アダプタ
    private SelectGroupAdapter selectGroupAdapter;
    // UseCase の変更イベントを通知するリスナー
    private UpdateListener updateListener;

    // メンバリスト情報
    private MemberListInfo memberListInfo;
    public SelectGroupUseCase(Context context, MemberListInfo memberListInfo, UpdateListener updateListener) {
        this.memberListInfo = memberListInfo;
        this.updateListener = updateListener;
        // The adapter is built here, so setListAdapter and updateList can be called any time after
        // construction.
        initAdapter(context, memberListInfo.getEditableGroupList());
    }
    public void setListAdapter(SelectionListView selectionListView) {
        selectionListView.setAdapter(selectGroupAdapter);
    }

    /**
     * メンバリストが更新された場合に Selectionリストも
     * アップデートするためのメソッド。
     */
    public void updateList(MemberListInfo memberListInfo) {
        // The held object is kept and only its member list replaced, so callers sharing the object
        // passed at construction see the new groups.
        this.memberListInfo.setMemberList(memberListInfo.getMemberList());
        selectGroupAdapter.updateList(memberListInfo.getEditableGroupList());
    }

    /**
     *　アダプタ初期化。
     */
    private void initAdapter(Context context, List<GroupListInfo> allGroup) {
        // Starts with an empty selected list.
        selectGroupAdapter = new SelectGroupAdapter(
            context,
            allGroup,
            new ArrayList<>(),
            1,
            0
        );
        selectGroupAdapter.setItemClickListener(new SelectionListAdapter.ItemClickListener<GroupListInfo>() {
            @Override
            public void onItemSelected(GroupListInfo item) {
                Logger.d(TAG, "onItemSelected " + item.getGroupName());
                // Clearing right away means no row stays marked, and without a listener the pick
                // is neither logged nor forwarded.
                selectGroupAdapter.clearSelectList();
                if (null != updateListener) {
                    LogUtil.writeLog(Constants.LOG_LEVEL.INF,
                            AppModule.getStr(R.string.log_select_edit_group, item.getGroupName()), false);
                    updateListener.selectGroup(item);
                }
            }

            @Override
            public void onItemCanceled(GroupListInfo item) {
                // Cancelling changes no state here; it is only logged.
                LogUtil.writeLog(Constants.LOG_LEVEL.INF,
                        AppModule.getStr(R.string.log_remove_member, item.getGroupName()), false);
                Logger.d(TAG,"onItemCanceled " + item.getGroupName());
            }
        })
        ;
    }

    public interface UpdateListener {
        void selectGroup(GroupListInfo groupListInfo);
    }
}
