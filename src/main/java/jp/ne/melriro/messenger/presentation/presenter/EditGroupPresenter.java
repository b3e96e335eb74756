/*
 * Runs the group editing screen, which moves between three modes: choosing a group, editing the
 * chosen group's name and members, and picking members to add. switchDispMode changes the mode and
 * tells the view. It keeps a SelectGroupUseCase for the group list and creates, reuses or drops an
 * EditGroupUseCase for the other two modes. Both use cases share the member list loaded in
 * loadBundleData, which member-list events refresh while the screen is resumed. Saves and deletes
 * go through the activity presenter; their callbacks hide the progress bar, return to group
 * selection on success and re-enable the tapped view.
 */
package jp.ne.melriro.messenger.presentation.presenter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.ne.quademex.SelectionListView.CellItem;
import jp.ne.quademex.SelectionListView.SelectionListView;
import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.data.repository.RepositoryManager;
import jp.ne.melriro.messenger.domain.entities.GroupListInfo;
import jp.ne.melriro.messenger.domain.entities.MemberInfo;
import jp.ne.melriro.messenger.domain.entities.MemberListInfo;
import jp.ne.melriro.messenger.domain.usecases.EditGroupUseCase;
import jp.ne.melriro.messenger.domain.usecases.LoginUseCase;
import jp.ne.melriro.messenger.domain.usecases.SelectGroupUseCase;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.domain.utils.PresenceUtils;
import jp.ne.melriro.messenger.presentation.bases.BaseFragmentPresenter;
import jp.ne.melriro.messenger.presentation.monitor.KeyEventMonitor;
import jp.ne.melriro.messenger.presentation.monitor.MemberListInfoMonitor;
import jp.ne.melriro.messenger.presentation.widget.NoEmojiFilter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * EditGroupFragmentでのpresenter.
 *
 */
public class EditGroupPresenter extends BaseFragmentPresenter<EditGroupPresenter.ViewOperator, MainActivityPresenter> implements SelectGroupUseCase.UpdateListener, EditGroupUseCase.UpdateListener {

    private static final String TAG = EditGroupPresenter.class.getSimpleName();
    private static final boolean LOG = true;

    /**
     * Display modes held in m_dispMode, saved under the "mode" key and passed to the view.
     */
    public static final int MODE_SELECT_GROUP = 0;
    public static final int MODE_EDIT_GROUP = 1;
    public static final int MODE_SELECT_MEMBER = 2;

    // UseCase
    private SelectGroupUseCase m_selectGroupUseCase;
    /**
     * Set only in the edit and member modes; switchDispMode nulls it when returning to group
     * selection, so the next edit starts from a new instance.
     */
    private EditGroupUseCase m_editGroupUseCase;

    // データ
    private MemberListInfo m_memberListInfo;

    /**
     * Current mode; switchDispMode sets it on every call, and onViewCreated and selectGroup also
     * assign it directly.
     */
    private int m_dispMode;


    /**
     * コンストラクタ
     * @param viewOperator ViewOperator
     */
    public EditGroupPresenter(ViewOperator viewOperator) {
        super(viewOperator);
    }


    @Override
    protected void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Relies on loadBundleData having set m_memberListInfo. A fresh start shows group
        // selection; otherwise the saved mode, group and name error are restored.
        if (savedInstanceState == null) {
            // グループ選択画面を表示
            m_dispMode = MODE_SELECT_GROUP;
            m_selectGroupUseCase = new SelectGroupUseCase(AppModule.getContext(), m_memberListInfo, this);
            m_viewOperator.switchDispMode(m_dispMode);

            // DEFAULTGROUP以外のグループが存在しない場合はグループ選択画面で下部のグループが存在しない表示にする
            m_viewOperator.changeDispNoGroup((m_memberListInfo.getEditableGroupList().size() == 0));

        } else {
            // 以前の表示状態に復帰

            // 表示モード
            m_dispMode = savedInstanceState.getInt("mode");

            // 表示グループ
            String groupName = savedInstanceState.getString("select_group");
            // For the edit modes, the saved group name is used to build a new EditGroupUseCase in
            // switchDispMode, because m_editGroupUseCase is still null at this point.
            GroupListInfo groupListInfo = m_memberListInfo.getGroupListInfo(groupName);
            switchDispMode(m_dispMode, groupListInfo);

            // エラー表示復帰
            String nameErr = savedInstanceState.getString("input_error");
            if (!TextUtils.isEmpty(nameErr)) {
                m_viewOperator.showGroupNameError(nameErr);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits the onEvent handlers to the resumed
        // period.
        EventBus.getDefault().register(this);
    }


    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Presence情報と操作前の情報を保存
        new RepositoryManager(AppModule.getContext(), null).saveMemberData(m_memberListInfo);

        // 選択メンバーをBundleに保存
        String groupName = null;
        // Member data is written to the repository just above so loadBundleData can reload it
        // after recreation. Member ids and the group name are read only outside group selection,
        // where m_editGroupUseCase is null; in that mode the group name is saved as null and the
        // list is empty.
        ArrayList<String> selectIdList = new ArrayList<>();
        if (m_dispMode != MODE_SELECT_GROUP) {
            for (MemberInfo member : m_editGroupUseCase.getSelectGroupInfo().getNormalMemberList()) {
                selectIdList.add(member.getUserInfo().getId());
            }
            groupName = m_editGroupUseCase.getSelectGroup();
        }

        outState.putStringArrayList("select_list", selectIdList);

        // 選択グループ名をBundleに保存
        outState.putString("select_group", groupName);

        // 選択モードをBundleに保存
        outState.putInt("mode", m_dispMode);

        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onDestroyView() {
        // Clears any progress bar left by a pending update or delete so it does not stay up after
        // the view is gone.
        if (m_activityPresenter != null) {
            m_activityPresenter.hideProgressBar(false);
        }

        super.onDestroyView();
    }


    @Override
    public void loadBundleData(Bundle bundle) {
        // Presence情報をDBからロードする
        MemberListInfo result = new RepositoryManager(AppModule.getContext(), null).loadMemberData();

        // With no stored member data the field stays unset, yet onViewCreated reads it, so that
        // path needs a non-null result.
        if (result != null) {
            m_memberListInfo = result.clone();
        }
    }


    /**
     * グループ選択リストのアダプターの設定
     * @param listView リスト部分
     */
    public void setSelectGroupAdapter(SelectionListView listView) {
        m_selectGroupUseCase.setListAdapter(listView);
    }


    /**
     * グループメンバーリストのアダプターの設定
     * @param listView リスト部分
     */
    public void setGroupMemberAdapter(ListView listView) {
        m_editGroupUseCase.setGroupMemberAdapter(listView);
    }


    /**
     * メンバー選択リストのアダプターの設定
     * @param listView リスト部分
     */
    public void setSelectMemberAdapter(SelectionListView listView) {
        m_editGroupUseCase.setSelectMemberAdapter(listView);
    }


    /**
     * グループ名入力テキストの表示
     * @param titleText グループ名設定・編集のテキスト
     */
    public void setEditGroupView(EditText titleText) {
        // A name typed before switching to member selection (stored by onClickMemberAdd) takes
        // priority over the group's current name, so it survives the round trip.
        if (m_editGroupUseCase.getNewGroupName() == null) {
            titleText.setText(m_editGroupUseCase.getSelectGroup());

        } else {
            titleText.setText(m_editGroupUseCase.getNewGroupName());
        }
        // Limits typing to 30 characters and filters out emoji; onClickEnter checks byte length
        // and emoji again before sending.
        InputFilter[] filters = new InputFilter[2];
        filters[0] = new InputFilter.LengthFilter(30);
        filters[1] = new NoEmojiFilter();

        titleText.setFilters(filters);
    }


    /**
     * [V,P] 戻るタップ時の処理
     */
    public void onBackBtnTapped(View view) {
        // Back moves up one level: member selection returns to editing, editing returns to group
        // selection, and group selection closes the screen.
        switch (m_dispMode) {
            case MODE_EDIT_GROUP:
                // グループ選択画面へ戻る
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_edit_group_back_btn_tapped), false);
                m_activityPresenter.hideKeyboard(null);
                switchDispMode(MODE_SELECT_GROUP, null);
                break;

            case MODE_SELECT_MEMBER:
                // メンバー選択画面を閉じてグループ編集画面へ戻る
                m_editGroupUseCase.setNewList();
                // setNewList is called before leaving member selection, and then the same group is
                // shown in edit mode.
                switchDispMode(MODE_EDIT_GROUP, m_editGroupUseCase.getSelectGroupInfo());
                break;

            case MODE_SELECT_GROUP:
            default:
                m_activityPresenter.closeScreen("edit_group");
                break;
        }
    }


    /**
     * [Vからの通知] ツールボタン（グループ削除）タップ時の処理
     */
    public void onToolTapped(final View view) {
        // グループ削除ボタン
        if (view.getId() == R.id.action_bar_tool_btn) {
            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_delete_group), false);
            if (m_activityPresenter != null) {
                // The button stays disabled until the dialog or the delete request finishes; the
                // cancel listener and both callbacks re-enable it.
                view.setEnabled(false);

                m_activityPresenter.hideKeyboard(null);
                m_activityPresenter.showDialog(
                        null,
                        AppModule.getStr(R.string.info_delete_group, m_editGroupUseCase.getSelectGroup(),m_memberListInfo.getDefaultGroupName()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                m_activityPresenter.showProgressBar();
                                // Deletes the group currently held by m_editGroupUseCase; on
                                // success, switchDispMode returns to group selection and drops the
                                // edit use case.
                                m_activityPresenter.deleteGroup(m_editGroupUseCase.getSelectGroup(), new LoginUseCase.SendCallback() {
                                    @Override
                                    public void onSuccess(String message) {
                                        m_activityPresenter.hideProgressBar(true);
                                        switchDispMode(MODE_SELECT_GROUP, null);

                                        view.setEnabled(true);
                                    }

                                    @Override
                                    public void onError(String message, int err) {
                                        m_activityPresenter.hideProgressBar(false);
                                        m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_edit_group, err));

                                        view.setEnabled(true);
                                    }
                                });
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                view.setEnabled(true);
                            }
                        }
                );
            }
        }
    }


    /**
     * [V,P] OKタップ時の処理
     * @param groupName 入力グループ名
     * @param view View
     */
    public void onClickEnter(final View view, String groupName) {
        // Builds the comma-separated member id list for the log; for ids a, b and c the string is
        // "a,b,c", with no comma after the last id.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m_editGroupUseCase.getSelectGroupInfo().getMember().size(); i++) {
            sb.append(m_editGroupUseCase.getSelectGroupInfo().getMember().get(i).getUserInfo().getId());
            if (i != m_editGroupUseCase.getSelectGroupInfo().getMember().size() - 1) {
                sb.append(",");
            }
        }
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_edit_group_ok_btn_tapped, groupName, sb.toString()), false);

        // Without an activity presenter, only the log line above runs.
        if (m_activityPresenter != null) {
            m_viewOperator.hideGroupNameError();
            m_activityPresenter.hideKeyboard(null);

            // 入力チェック
            if (TextUtils.isEmpty(groupName)) {
                LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_edit_group_name, -5011), false);
                m_viewOperator.showGroupNameError(AppModule.getStr(R.string.error_group_not_entered));
                return;

            }else if (PresenceUtils.isOverWordCountByte(groupName, 90)) {
                // 全角30文字を超過した
                LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_edit_group_name, -5012), false);
                m_viewOperator.showGroupNameError(AppModule.getStr(R.string.error_group_count_over));
                return;

            }else if (PresenceUtils.isEmoji(groupName)) {
                LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_edit_group_name, -5013), false);
                m_viewOperator.showGroupNameError(AppModule.getStr(R.string.error_group_unsupported));
                return;

            }else if (!m_editGroupUseCase.getSelectGroup().equals(groupName) && m_memberListInfo.getGroupListInfo(groupName) != null) {
                // A name already used by another group is refused, but keeping the group's current
                // name passes this check.
                LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_edit_group_name, -5010), false);
                m_viewOperator.showGroupNameError(AppModule.getStr(R.string.error_group_already_added));
                return;
            }
            // Reached only after all four checks pass; both callbacks undo the progress bar and
            // the disabled view.
            m_activityPresenter.showProgressBar();

            // The name is stored on the use case before getNewMemberList is read for the request.
            m_editGroupUseCase.setNewGroupName(groupName);

            view.setEnabled(false);

            // グループ作成・更新メッセージを送信する
            m_activityPresenter.updateGroup(m_editGroupUseCase.getNewMemberList(), new LoginUseCase.SendCallback() {
                @Override
                public void onSuccess(String message) {
                    Logger.d(TAG, "updateGroup onSuccess");
                    m_activityPresenter.hideProgressBar(true);
                    switchDispMode(MODE_SELECT_GROUP, null);

                    view.setEnabled(true);
                }

                @Override
                public void onError(String message, int err) {
                    Logger.d(TAG, "updateGroup onError");
                    m_activityPresenter.hideProgressBar(false);
                    // Server error codes map to the same messages as the local checks above; -4006
                    // shows nothing, and any other code shows a generic alert that includes the
                    // code.
                    switch (err) {
                        case -5011:
                            // 入力未指定
                            m_viewOperator.showGroupNameError(AppModule.getStr(R.string.error_group_not_entered));
                            break;

                        case -5012:
                            // 全角30文字を超過した
                            m_viewOperator.showGroupNameError(AppModule.getStr(R.string.error_group_count_over));
                            break;

                        case -5013:
                            m_viewOperator.showGroupNameError(AppModule.getStr(R.string.error_group_unsupported));
                            break;

                        case -5010:
                            // グループ作成済み
                            m_viewOperator.showGroupNameError(AppModule.getStr(R.string.error_group_already_added));
                            break;

                        case -4006:
                            // エラー表示なし
                            break;

                        default:
                            m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_edit_group, err));
                            break;
                    }

                    view.setEnabled(true);

                    m_editGroupUseCase.getNewMemberList();
                }
            }, true);
        }
    }


    /**
     * [V,P] +タップ時の処理
     * @param groupName 入力グループ名
     */
    public void onClickMemberAdd(View view, String groupName) {
        // Stores the typed name so setEditGroupView can show it again after returning from member
        // selection.
        m_editGroupUseCase.setNewGroupName(groupName);

        // メンバー選択画面の表示切替
        switchDispMode(MODE_SELECT_MEMBER, m_editGroupUseCase.getSelectGroupInfo());
    }


    /**
     * [P] MemberListInfoの更新が通知されたときの処理
     * @param monitor member monitor
     */
    @Subscribe
    public void onEvent(MemberListInfoMonitor monitor) {
        // MemberListの更新
        m_memberListInfo = monitor.memberListInfo.clone();

        // Each use case is updated only if it exists, and the edit use case also receives the
        // current mode.
        if (m_selectGroupUseCase != null) {
            m_selectGroupUseCase.updateList(m_memberListInfo);
        }

        if (m_editGroupUseCase != null) {
            m_editGroupUseCase.updateList(m_dispMode, m_memberListInfo);
        }
    }


    @Subscribe
    public void onEvent(KeyEventMonitor monitor) {
        Logger.d(TAG, "onkey onEvent keycode = "
                + monitor.keyEvent.getKeyCode() + " action = " + monitor.keyEvent.getAction() );
        if (monitor.keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK
                && monitor.keyEvent.getAction() == KeyEvent.ACTION_UP) {
            onBackKeyTapped();
        }
    }

    private void onBackKeyTapped() {
        // Passes null as the view; onBackBtnTapped does not read its argument.
        onBackBtnTapped(null);
    }

    @Override
    public void selectGroup(GroupListInfo groupInfo) {
        Logger.d(TAG, "SelectGroupUseCase selectGroup");
        // Selections reported outside group selection are ignored.
        if (m_dispMode == MODE_SELECT_GROUP) {
            // グループ編集画面の表示切替
            m_dispMode = MODE_EDIT_GROUP;
            switchDispMode(MODE_EDIT_GROUP, groupInfo);
        }
    }

    @Override
    public void updateGroupMemberList(List<String> nameList) {
        Logger.d(TAG, "SelectGroupUseCase selectGroup");
    }

    @Override
    public void updateSelectMemberList(List<CellItem> newGroupInfo) {
        Logger.d(TAG, "SelectGroupUseCase selectGroup");
    }

    /**
     * 表示モードに応じた初期化と表示切り替え
     * @param mode 表示モード(MODE_SELECT_GROUP/MODE_EDIT_GROUP/MODE_SELECT_MEMBER)
     */
    private void switchDispMode(int mode, GroupListInfo groupInfo) {
        // Group selection drops the edit use case and creates or refreshes the group-list use
        // case. The edit and member modes create the edit use case on first entry; after that,
        // they change its mode and group instead.
        switch (mode) {
            // グループ選択画面を表示
            case MODE_SELECT_GROUP:
                m_editGroupUseCase = null;
                if (m_selectGroupUseCase == null) {
                    m_selectGroupUseCase = new SelectGroupUseCase(AppModule.getContext(), m_memberListInfo, this);

                } else {
                    m_selectGroupUseCase.updateList(m_memberListInfo);
                }

                // DEFAULTGROUP以外のグループが存在しない場合はグループ選択画面で下部のグループが存在しない表示にする
                m_viewOperator.changeDispNoGroup((m_memberListInfo.getEditableGroupList().size() == 0));
                break;

            case MODE_EDIT_GROUP:
            case MODE_SELECT_MEMBER:
                if (m_editGroupUseCase == null) {
                    String groupName = groupInfo != null ? groupInfo.getGroupName() : null;
                    m_editGroupUseCase = new EditGroupUseCase(AppModule.getContext(), mode, m_memberListInfo, groupName, this);

                } else {
                    m_editGroupUseCase.changeMode(mode);
                    // On this path groupInfo must be non-null; callers already in an edit mode
                    // pass getSelectGroupInfo().
                    m_editGroupUseCase.setSelectGroup(groupInfo.getGroupName());
                }
                break;

            default:
                break;
        }

        // Any mode value, including one not handled above, is recorded and forwarded to the view.
        m_dispMode = mode;
        m_viewOperator.switchDispMode(m_dispMode);
    }


    /**
     * Implemented by the fragment to switch the visible panel, show or clear the name error, and
     * toggle the no-group display.
     */
    public interface ViewOperator extends BaseFragmentPresenter.ViewOperator {

        void switchDispMode(int dispMode);

        void showGroupNameError(String errMsg);

        void hideGroupNameError();

        void changeDispNoGroup(boolean isNoGroup);
    }
}
