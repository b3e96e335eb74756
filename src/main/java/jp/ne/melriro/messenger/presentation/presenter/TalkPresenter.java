/*
 * Drives a single chat screen, covering both direct messages and group chat rooms, and keeps its
 * view in step with the current talk room. Saved state is restored by loadBundleData, which must
 * run before setMessageViewAdapter and the view callbacks, because they all read m_talkRoomInfo,
 * m_memberListInfo and m_settingInfo. While the fragment is resumed, EventBus events replace those
 * fields and refresh the list, title bar and web meeting banner. Taps on send, retry, menu and web
 * meeting controls are passed on to the activity presenter, usually through a SendCallback whose
 * error branch shows an alert or makes the tapped view clickable again.
 */
package jp.ne.melriro.messenger.presentation.presenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.baoyz.actionsheet.ActionSheet;

import java.util.Map;

import jp.ne.quademex.MessageView.ChatViewAdapter;
import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.data.repository.RepositoryManager;
import jp.ne.melriro.messenger.domain.entities.MemberListInfo;
import jp.ne.melriro.messenger.domain.entities.MessageInfo;
import jp.ne.melriro.messenger.domain.entities.SettingInfo;
import jp.ne.melriro.messenger.domain.entities.TalkRoomInfo;
import jp.ne.melriro.messenger.domain.usecases.LoginUseCase;
import jp.ne.melriro.messenger.domain.utils.LayoutUtils;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.domain.utils.PresenceUtils;
import jp.ne.melriro.messenger.presentation.adapter.TalkAdapter;
import jp.ne.melriro.messenger.presentation.bases.BaseFragmentPresenter;
import jp.ne.melriro.messenger.presentation.monitor.MemberListInfoMonitor;
import jp.ne.melriro.messenger.presentation.monitor.MessageListInfoMonitor;
import jp.ne.melriro.messenger.presentation.monitor.SettingInfoMonitor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Message/Group chat talk presenter
 */
public class TalkPresenter extends BaseFragmentPresenter<TalkPresenter.ViewOperator, MainActivityPresenter> {

    /**
     * A compile-time constant, so every "if (LOG)" debug line in this class always runs.
     */
    private final static boolean LOG = true;
    private final static String TAG = "TalkPresenter";

    /**
     * Both are set only in setMessageViewAdapter and are used without null checks afterwards, so
     * that method must run before onViewCreated or any EventBus event.
     */
    private ListView m_lvMessageList;

    private TalkAdapter m_adapter;
    /**
     * Restored from the "message_info" bundle entry, then replaced whenever a
     * MessageListInfoMonitor event finds a matching room, either by id or, for non-direct rooms,
     * by request key.
     */
    private TalkRoomInfo m_talkRoomInfo;
    /**
     * Loaded from the repository rather than the bundle, and replaced with a clone on each
     * MemberListInfoMonitor event; its user info id identifies the local user for the adapter and
     * for the meeting-owner check.
     */
    private MemberListInfo m_memberListInfo;
    private SettingInfo m_settingInfo;

    /**
     * Callbacks the presenter uses to change the fragment's own widgets: the send button state,
     * the tool menu, and the banner for a running web meeting.
     */
    public interface ViewOperator extends BaseFragmentPresenter.ViewOperator {
        void changeSendEnable(boolean isEnable);
        void showMenu(boolean hasWebConf, boolean hasInvite, boolean hasSetting, boolean isClosed);
        void hideMenu();
        void showWebConfInfo(boolean isHeldByMe);
        void hideWebConfInfo();
    }

    public TalkPresenter(ViewOperator operator) {
        super(operator);
    }

    /**
     * Fragment lifecycle
     */

    @Override
    protected void onViewCreated(View view, Bundle savedInstanceState) {
        // Everything after super needs the adapter and list view already set, and scrolling to
        // getCount() - 1 shows the newest message.
        super.onViewCreated(view, savedInstanceState);
        // Set Title Bar
        setTitleBar();
        setWebConfInfo();
        // Set List at Item on the bottom
        m_lvMessageList.setSelection(m_adapter.getCount() - 1);
    }

    @Override
    protected void onResume() {
        // Registration comes first so room updates arrive from now on, and the read confirmation
        // is then sent for the room as currently held; greenrobot EventBus throws if an object
        // registers twice, so this must stay paired with the unregister in onPause.
        super.onResume();
        // EventBus
        EventBus.getDefault().register(this);
        // Request read
        m_activityPresenter.onConfirmedMessage(m_talkRoomInfo);
    }

    @Override
    protected void onPause() {
        // EventBus
        EventBus.getDefault().unregister(this);
        // Unregistering here means no monitor event reaches this presenter while the fragment is
        // paused.
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save Members
        RepositoryManager repo = new RepositoryManager(AppModule.getContext(), null);
        // The member list goes to the repository, not the bundle; loadBundleData reads it back
        // with loadMemberData.
        repo.saveMemberData(m_memberListInfo);
        // Save Presenter Data
        outState.putSerializable("message_info", m_talkRoomInfo);
        // The keys "message_info" and "setting_info" must match the getSerializable calls in
        // loadBundleData.
        outState.putSerializable("setting_info", m_settingInfo);
        super.onSaveInstanceState(outState);
    }

    /**
     * Hides the keyboard before the view is torn down; passing null leaves the choice of view to
     * the activity presenter.
     */
    @Override
    protected void onDestroyView() {
        // Hide Keyboard
        m_activityPresenter.hideKeyboard(null);
        super.onDestroyView();
    }

    /**
     *
     * Fragment lifecycle finished
     */

    @Override
    public void loadBundleData(Bundle outState) {
        // Get member data from db
        RepositoryManager repo = new RepositoryManager(AppModule.getContext(), null);
        // Fills all three model fields; the bundle holds only the room and settings, so the member
        // list comes from the repository that onSaveInstanceState wrote.
        m_memberListInfo = repo.loadMemberData();
        // Get Presenter Data
        m_talkRoomInfo = (TalkRoomInfo) outState.getSerializable("message_info");
        m_settingInfo = (SettingInfo) outState.getSerializable("setting_info");
    }

    /**
     * Set view info
     */

    public void setMessageViewAdapter(LayoutInflater inflater, ListView lvMessageList) {
        m_lvMessageList = lvMessageList;
        // The adapter gets the room's message list, the local user id (used to tell own messages
        // from others) and the current font size, so a missing bundle entry or member data fails
        // here.
        m_adapter = new TalkAdapter(inflater, m_talkRoomInfo.getMessages(), m_memberListInfo.getUserInfo().getId(), m_settingInfo.getFontSize());
        // Adapter button
        m_adapter.setOnToolClickListener(new ChatViewAdapter.OnToolClickListener() {
            @Override
            public void onClickLeftTool(int position, Object model, View view) {
                // Only messages of type TYPE_WEB_CONF_START react to the tool buttons; taps on any
                // other message type are ignored.
                if (((MessageInfo) model).getType() == MessageInfo.TYPE_WEB_CONF_START) {
                    if (LOG) Logger.d(TAG, "入室押された");
                    LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_web_conf_enter_btn_tapped), false);
                    // Joins the meeting using the room id held in the room's conference info at
                    // the moment of the tap.
                    m_activityPresenter.enterWebConf(m_talkRoomInfo, m_talkRoomInfo.getConfRoomInfo().getRoomId());
                }
            }

            @Override
            public void onClickRightTool(int position, Object model, View view) {
                if (((MessageInfo) model).getType() == MessageInfo.TYPE_WEB_CONF_START) {
                    if (LOG) Logger.d(TAG, "終了押された");
                    LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_web_conf_stop_tapped), false);
                    // The end button stays unclickable after success and becomes clickable again
                    // only through onError below.
                    view.setClickable(false);
                    m_activityPresenter.endWebConf(m_talkRoomInfo, new LoginUseCase.SendCallback() {
                        @Override
                        public void onSuccess(String key) {
                            if (LOG) Logger.d(TAG, "sendWebConfEndMessage onSuccess");
                        }

                        @Override
                        public void onError(String message, int code) {
                            if (LOG) Logger.d(TAG, "sendWebConfEndMessage onError");
                            view.setClickable(true);
                            m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_failed_web_conf_end, code));
                        }
                    });
                }
            }

            @Override
            public void onClickRetryBtn(int position, Object model, View view) {
                if (LOG) Logger.d(TAG, "リトライ押された");
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_retry_btn_tapped), false);
                // Blocks repeated taps while the action sheet is open; the view becomes clickable
                // again on a cancel, on any error, but not after a successful resend or delete.
                view.setClickable(false);
                // ActionSheet
                final String[] menuItems = {AppModule.getStr(R.string.alert_menu_resend), AppModule.getStr(R.string.alert_menu_delete)};
                ActionSheet.ActionSheetListener listener = new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                        if (LOG) Logger.d(TAG, "ActionSheet onDismiss");
                        // Only a cancel re-enables the view here, since choosing an item hands
                        // that job to the chosen action's callback.
                        if (isCancel) {
                            view.setClickable(true);
                        }
                    }
                    // The chosen item is identified by comparing its label with the resource
                    // strings, not by its index, so changing the menu order does not change the
                    // action taken.
                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        // Resend
                        if (menuItems[index].equals(AppModule.getStr(R.string.alert_menu_resend))) {
                            if (LOG) Logger.d(TAG, "ActionSheet retry");
                            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_select_retry_send_message), false);
                            // true asks changeMessageState to resend the message at the tapped
                            // position; the delete branch below passes false for the same
                            // position.
                            m_activityPresenter.changeMessageState(true, m_talkRoomInfo, position, new LoginUseCase.SendCallback() {
                                @Override
                                public void onSuccess(String message) {
                                    if (LOG) Logger.d(TAG, "resendMessage onSuccess");
                                }

                                @Override
                                public void onError(String message, int code) {
                                    if (LOG) Logger.d(TAG, "resendMessage onError");
                                    // -6003 shows the recipient-offline alert and -6002 the
                                    // no-members alert; every error code, including others, makes
                                    // the retry button clickable again.
                                    if (code == -6003) {
                                        m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_recipient_offline));
                                        view.setClickable(true);
                                    } else if (code == -6002) {
                                        m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_no_talk_members));
                                        view.setClickable(true);
                                    } else {
                                        view.setClickable(true);
                                    }
                                }
                            });
                        }
                        // Delete
                        else if (menuItems[index].equals(AppModule.getStr(R.string.alert_menu_delete))) {
                            if (LOG) Logger.d(TAG, "ActionSheet delete");
                            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_select_delete_message), false);
                            m_activityPresenter.changeMessageState(false, m_talkRoomInfo, position, new LoginUseCase.SendCallback() {
                                @Override
                                public void onSuccess(String message) {
                                    if (LOG) Logger.d(TAG, "changeMessageState onSuccess");
                                }

                                @Override
                                public void onError(String message, int code) {
                                    if (LOG) Logger.d(TAG, "changeMessageState onError code = " + code);
                                    view.setClickable(true);
                                }
                            });
                        }
                    }
                };
                // The tag "message_chat" matches the one closeScreen uses for this screen.
                m_activityPresenter.showActionSheet("message_chat", menuItems, listener);
            }
        });
        // The adapter is attached only after its listener is set, so the first taps already reach
        // these handlers.
        m_lvMessageList.setAdapter(m_adapter);
    }

    /**
     * Common view manipulation
     */

    // Back button
    public void onTappedBackBtn(View view) {
        // Hides the keyboard before asking the activity presenter to close the "message_chat"
        // screen.
        m_activityPresenter.hideKeyboard(null);
        m_activityPresenter.closeScreen("message_chat");
    }

    // Title Bar
    public void onTappedActionBar(View view) {
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_member_list_tapped), false);
        // Only group chat rooms with at least one member open the member list; a direct message
        // just writes the log entry.
        if (m_talkRoomInfo.getType() == TalkRoomInfo.CHAT_ROOM && m_talkRoomInfo.getMember().size() > 0) {
            m_activityPresenter.showMessageContent(
                    "message_member",
                    m_talkRoomInfo.getId(), m_talkRoomInfo.getReqKey(), m_talkRoomInfo.getMember(), false, m_talkRoomInfo.getType()
            );
        }
    }

    // Send button
    public void onTappedSendBtn(EditText editText, View view) {
        // The button is disabled at once and re-enabled on each exit path: empty text, over-length
        // text, or after sendMessage returns.
        view.setClickable(false);
        String sendText = editText.getText().toString();
        if (TextUtils.isEmpty(sendText)) {
            view.setClickable(true);
            return;
        }
        // 1500バイト以上の文字を含んでいないかチェック
        if (PresenceUtils.isOverWordCountByte(sendText, 1500)) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_message_exceeds), false);
            m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_message_count_over));
            view.setClickable(true);
            return;
        }
        // The field is cleared before the send starts, so a failed send does not put the text
        // back; sendText still holds it for the request.
        editText.setText(null);
        // Send message
        m_activityPresenter.sendMessage(m_talkRoomInfo, sendText, new LoginUseCase.SendCallback() {
            @Override
            public void onSuccess(String message) {
                if (LOG) Logger.d(TAG, "sendMessage onSuccess");
            }

            @Override
            public void onError(String message, int code) {
                if (LOG) Logger.d(TAG, "sendMessage onError");
                // Only error -5012 produces an alert, the same message-too-long alert used by the
                // byte check above; other send errors are only logged.
                if (code == -5012) {
                    m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_message_count_over));
                }
            }
        });
        // Runs as soon as sendMessage returns, without waiting for either callback.
        view.setClickable(true);
    }

    // Enter Web meeting button
    public void onTappedEnterWebConfBtn(View view) {
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_web_conf_enter_btn_tapped), false);
        // Same action as the left tool button on a meeting-start message, triggered from the
        // meeting banner instead.
        m_activityPresenter.enterWebConf(m_talkRoomInfo, m_talkRoomInfo.getConfRoomInfo().getRoomId());
    }

    // End Web meeting button
    public void onTappedEndWebConfBtn(View view) {
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_web_conf_stop_tapped), false);
        // Same flow as the right tool button in the list: the view stays unclickable after success
        // and is re-enabled with an alert on failure.
        view.setClickable(false);
        m_activityPresenter.endWebConf(m_talkRoomInfo, new LoginUseCase.SendCallback() {
            @Override
            public void onSuccess(String key) {
                if (LOG) Logger.d(TAG, "sendWebConfEndMessage onSuccess");
            }

            @Override
            public void onError(String message, int code) {
                if (LOG) Logger.d(TAG, "sendWebConfEndMessage onError");
                view.setClickable(true);
                m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_failed_web_conf_end, code));
            }
        });
    }

    /**
     * Text edit - Send Limit
     */

    public void setMessageEditor(final EditText edtMessage) {
        // Sending is allowed by default; it is limited only when login data exists and the room is
        // a group chat room.
        boolean sendEnable = true;
        RepositoryManager loginData = new RepositoryManager(AppModule.getContext(), null);
        Map<String,String> loginMap = loginData.loadRelatedLoginData();
        if (loginMap != null) {
            // トーククローズ済み？
            if (m_talkRoomInfo.getType() == TalkRoomInfo.CHAT_ROOM) {
                // Only an exact "N" allows sending, so a missing PRESENCE_CHATROOM_DISABLE entry
                // disables it as well.
                sendEnable = "N".equals(loginMap.get("PRESENCE_CHATROOM_DISABLE"));
            }
        }
        // 500文字制限
        edtMessage.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        // The anonymous TextWatcher can only capture effectively final locals, and sendEnable is
        // reassigned above, so its final value is copied here.
        boolean tmpSendEnable = sendEnable;
        edtMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enables the send button only when the field is non-empty and the room allows
                // sending; e.g. typing "a" in a closed room still leaves it disabled.
                m_viewOperator.changeSendEnable(!TextUtils.isEmpty(s) && tmpSendEnable);
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Set menu info
     */

    public void onTappedTool(View view) {
        // The tool button's selected state tells whether the menu is open, so a tap toggles it.
        if (view.isSelected()) {
            // Close menu
            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_message_tool_btn_tapped, AppModule.getStr(R.string.log_value_close)), false);
            m_viewOperator.hideMenu();
        } else {
            // Open menu
            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_message_tool_btn_tapped, AppModule.getStr(R.string.log_value_open)), false);
            RepositoryManager loginData = new RepositoryManager(AppModule.getContext(), null);
            Map<String,String> loginMap = loginData.loadRelatedLoginData();
            // Both flags stay false without login data, so the menu then offers web meetings and
            // treats the room as open.
            boolean isWebConfDisabled = false;
            boolean isChatRoomDisabled = false;
            if (loginMap != null) {
                // Web会議可否
                isWebConfDisabled = "Y".equals(loginMap.get("PRESENCE_DISABLE_WEBCONF"));
                // トーククローズ済み？
                isChatRoomDisabled = !"N".equals(loginMap.get("PRESENCE_CHATROOM_DISABLE"));
                // A closed type-1 room takes no new web meeting either.
                if (m_talkRoomInfo.getType() == TalkRoomInfo.CHAT_ROOM && isChatRoomDisabled) {
                    isWebConfDisabled = true;
                }
            }
            // Arguments fill hasWebConf, hasInvite, hasSetting and isClosed in order: the first is
            // always true, the second follows the web meeting flag, the third is true only for
            // group chat rooms, and the fourth is true only when the room-disable flag reads
            // exactly "N".
            m_viewOperator.showMenu(true,
                    !isWebConfDisabled,
                    m_talkRoomInfo.getType() == TalkRoomInfo.CHAT_ROOM,
                    !isChatRoomDisabled);
        }
    }

    public void onMenuClick(View view) {
        int id = view.getId();
        // Disables the tapped item for 500 ms so a double tap cannot open the same screen twice.
        pauseViewEnable(view, 500L);
        // Ids not listed fall through with no action beyond the 500 ms pause.
        switch (id) {
            case R.id.setting:
                // 設定
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_talk_setting_icon_tapped), false);
                m_activityPresenter.showMessageContent(
                        "room_setting",
                        m_talkRoomInfo.getId(), m_talkRoomInfo.getReqKey(), m_talkRoomInfo.getMember(), false, m_talkRoomInfo.getType()
                );
                break;
            case R.id.invite_member:
                // メンバー追加
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_invite_icon_tapped), false);
                showInviteList();
                break;
            case R.id.create_chat_room:
                // グループチャット作成
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_message_chat_room_icon_tapped), false);
                m_activityPresenter.switchCreateChatRoomScreen(m_talkRoomInfo.getMember());
                break;
            case R.id.create_web_conf:
                // 新規Web会議
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_web_conf_icon_tapped), false);
                showCreateWebConf();
                break;
        }
    }

    /**
     * Receive Event Bus
     */

    @Subscribe
    public void onEvent(MemberListInfoMonitor memberListMonitor) {
        if (LOG) Logger.d(TAG, "onEvent memberListMonitor");
        // Keeps the result of clone() rather than the event's own object.
        m_memberListInfo = memberListMonitor.memberListInfo.clone();
    }

    @Subscribe
    public void onEvent(MessageListInfoMonitor messageListMonitor) {
        if (LOG) Logger.d(TAG, "onEvent MessageListInfoMonitor");
        // The room is looked up again by id, since the monitor carries the whole message list and
        // not only this room.
        TalkRoomInfo talkRoomInfo = messageListMonitor.messageListInfo.getTalkRoomInfo(m_talkRoomInfo.getId());
        if (talkRoomInfo == null) {
            // A direct message with no match closes the screen; group rooms get a second lookup by
            // request key before giving up.
            if (m_talkRoomInfo.getType() == TalkRoomInfo.DIRECT_MSG) {
                m_activityPresenter.closeScreen("message_chat");
                return;
            } else {
                // リロードによりRoomIDが変化した場合でもReqKeyを元に取得
                talkRoomInfo = messageListMonitor.messageListInfo.getChatRoomFromReqKey(m_talkRoomInfo.getReqKey());
                if (talkRoomInfo == null) {
                    m_activityPresenter.closeScreen("message_chat");
                    return;
                }
            }
        }
        // The found room replaces the current one before the title, read confirmation, list and
        // banner are refreshed, so they all reflect the new data.
        m_talkRoomInfo = talkRoomInfo;
        setTitleBar();
        // Request read
        m_activityPresenter.onConfirmedMessage(m_talkRoomInfo);
        m_adapter.notifyDataSetChanged();
        // Scrolls to the newest message, using the size of the new room's message list.
        m_lvMessageList.setSelection(m_talkRoomInfo.getMessages().size() - 1);
        setWebConfInfo();
    }

    @Subscribe
    public void onEvent(SettingInfoMonitor settingMonitor) {
        if (LOG) Logger.d(TAG, "onEvent SettingInfoMonitor");
        // フォントサイズ 変化
        m_adapter.setTextSizeScale(settingMonitor.settingInfo.getFontSize());
        m_settingInfo = settingMonitor.settingInfo;
    }

    private void setTitleBar() {
        // A back button is shown only in single-pane layout; in two-pane layout the list stays
        // visible beside the chat.
        boolean hasBackBtn = !AppModule.hasTwoPanes();
        m_viewOperator.setTitleBar(m_talkRoomInfo.getTitle(), LayoutUtils.getStatusResource(m_talkRoomInfo.getMemberStatus()), true, R.drawable.tool_item_message, -1, hasBackBtn);
    }

    /**
     * Checks run in order: a meeting already started blocks creation first, then the member check;
     * only when both pass does the web meeting screen open.
     */
    private void showCreateWebConf() {
        // すでに開始されているかチェック
        if (m_talkRoomInfo.getConferenceState() == TalkRoomInfo.CONFERENCE_STARTED) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_web_conf_already_held), false);
            m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_web_conf_started));
            return;
        }
        // メンバー退会チェック
        int result = PresenceUtils.checkTalkMemberExists(m_talkRoomInfo, m_memberListInfo);
        // -6003 and -6002 are logged and shown as alerts; any other result continues to the
        // creation screen.
        if (result == -6003) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_web_conf, -6003), false);
            m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_recipient_offline));
            return;
        } else if (result == -6002) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_web_conf, -6002), false);
            m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_no_talk_members));
            return;
        }
        // Web会議作成画面へ
        m_activityPresenter.showMessageContent(
                "web_meeting",
                m_talkRoomInfo.getId(), m_talkRoomInfo.getReqKey(), m_talkRoomInfo.getMember(), false, m_talkRoomInfo.getType()
        );
    }

    /**
     * Opens the invite screen with the same room id, request key, members and type used by the
     * other content screens.
     */
    private void showInviteList() {
        m_activityPresenter.showMessageContent(
                "message_invite",
                m_talkRoomInfo.getId(), m_talkRoomInfo.getReqKey(), m_talkRoomInfo.getMember(), false, m_talkRoomInfo.getType()
        );
    }

    // Disable view immediately, enable after delay
    private void pauseViewEnable(View pushedView, long delay) {
        // Does nothing for a null view, so there is nothing to re-enable.
        if (pushedView != null) {
            pushedView.setEnabled(false);
            Handler handler = new Handler(Looper.getMainLooper());
            // Posting to the main looper makes the re-enable run on the UI thread after the delay,
            // whatever thread called this.
            handler.postDelayed(() -> pushedView.setEnabled(true), delay);
        }
    }

    /**
     * Shows the banner only while a meeting is running, and reports whether the meeting owner id
     * equals the local user id so the view can offer the end control; any other conference state
     * hides it.
     */
    private void setWebConfInfo() {
        // Web会議開始済み
        if (m_talkRoomInfo.getConferenceState() == TalkRoomInfo.CONFERENCE_STARTED) {
            // ルーム主催が自分かどうか
            boolean isHeldByMe = m_talkRoomInfo.getConfRoomInfo().getOwnerId().equals(m_memberListInfo.getUserInfo().getId());
            m_viewOperator.showWebConfInfo(isHeldByMe);
        } else {
            m_viewOperator.hideWebConfInfo();
        }
    }
}
