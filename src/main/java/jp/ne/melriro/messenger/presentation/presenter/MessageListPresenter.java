/*
 * Drives the conversation list. A MessageListInfo is turned into adapter cells through
 * MessageListUseCase, and a no-message placeholder shows when no talk room is visible. Taps,
 * swipes and option buttons are handed to the activity presenter. The list info comes from the
 * bundle, or is created empty when the ListView is wired. setMessageListAdapter must run before
 * onResume, because onResume and onEvent both refresh m_adapter. While resumed, the presenter
 * listens on the default EventBus and rebuilds every cell from each MessageListInfoMonitor.
 */
package jp.ne.melriro.messenger.presentation.presenter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.Map;

import jp.ne.quademex.MessageListView.CellItem;
import jp.ne.quademex.MessageListView.MessageListAdapter;
import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.data.repository.RepositoryManager;
import jp.ne.melriro.messenger.domain.entities.MessageListInfo;
import jp.ne.melriro.messenger.domain.entities.TalkRoomInfo;
import jp.ne.melriro.messenger.domain.usecases.LoginUseCase;
import jp.ne.melriro.messenger.domain.usecases.MessageListUseCase;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.bases.BaseFragmentPresenter;
import jp.ne.melriro.messenger.presentation.monitor.MessageListInfoMonitor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MessageListPresenter extends BaseFragmentPresenter<MessageListPresenter.ViewOperator,MainActivityPresenter> implements MessageListAdapter.OnCellClickListener {
    private static final String TAG = "MessageListPresenter";
    private static final boolean LOG = true;
    /**
     * Created only in setMessageListAdapter and null until then; onResume and onEvent depend on
     * that call having happened.
     */
    private MessageListAdapter m_adapter;
    private ListView m_messageListView;

    public interface ViewOperator extends BaseFragmentPresenter.ViewOperator {
        void updateMessageList(int error);
        void changeDispNoMessage(boolean isOn);
        void showMenu(boolean isOn);
        void hideMenu();
    }

    /**
     * Source of all cells and of the room names written to the log. It is read from and saved to
     * the bundle under message_list_info, and replaced wholesale by each EventBus update.
     */
    private MessageListInfo m_messageListInfo;

    public MessageListPresenter(ViewOperator viewOperator){
        super(viewOperator);
    }

    @Override
    protected void onResume() {
        super.onResume();

        EventBus.getDefault().register(this);

        // Rebuilds every cell from the current list info on each resume, then recomputes the
        // placeholder.
        MessageListUseCase useCase = new MessageListUseCase(m_messageListInfo);
        m_adapter.refreshMessage(useCase.getMessageListCells());
        changeDispNoMessage();
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Uses the key loadBundleData reads, so a bundle saved here loads back the same way.
        outState.putSerializable("message_list_info", m_messageListInfo);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void loadBundleData(Bundle bundle) {
        m_messageListInfo = (MessageListInfo) bundle.getSerializable("message_list_info");
    }

    public void setMessageListAdapter(ListView messageListView) {
        // With no list from the bundle, a MessageListInfo built from null is used, so
        // changeDispNoMessage and the use case have an object to read.
        if (m_messageListInfo == null) {
            m_messageListInfo = new MessageListInfo(null);
        }
        MessageListUseCase useCase = new MessageListUseCase(m_messageListInfo);
        m_adapter = new MessageListAdapter(AppModule.getContext(), useCase.getMessageListCells());
        // The presenter itself receives cell clicks and option-button clicks.
        m_adapter.setOnCellClickListener(this);
        messageListView.setAdapter(m_adapter);
        changeDispNoMessage();
    }

    /**
     * Fires two requests, the chat-room one when the direct one has ended (each syncs first, and a
     * new sync cancels one still pending). updateMessageList can run twice, once per request, with
     * 0 on success or that request's result code.
     */
    public void onMemberListSwiped() {

        m_activityPresenter.requestMessage(new LoginUseCase.SendCallback() {
            public void onSuccess(String responseText) {
                Logger.d(TAG, "requestMessage onSuccess");
                m_viewOperator.updateMessageList(0);
                // Called from both callbacks, so the chat-room request is made whether the direct
                // request succeeds or fails.
                requestChatRoomMessage();
            }
            public void onError(String responseText, int resultCode) {
                Logger.d(TAG, "requestMessage onError code = " + resultCode);
                m_viewOperator.updateMessageList(resultCode);
                requestChatRoomMessage();
            }
        });
    }

    private void requestChatRoomMessage() {
        m_activityPresenter.requestChatRoomMessage(new LoginUseCase.SendCallback() {
            public void onSuccess(String responseText) {
                Logger.d(TAG, "requestChatRoomMessage onSuccess");
                m_viewOperator.updateMessageList(0);
            }
            public void onError(String responseText, int resultCode) {
                Logger.d(TAG, "requestChatRoomMessage onError code = " + resultCode);
                m_viewOperator.updateMessageList(resultCode);
            }
        });
    }


    public void onTappedTool(View view) {
        // The tool button's selected state marks the menu as open: if it is selected the menu
        // closes, otherwise it opens.
        if(view.isSelected()) {
            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_message_list_tool_btn_tapped, AppModule.getStr(R.string.log_value_close)), false);
            m_viewOperator.hideMenu();
        } else {
            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_message_list_tool_btn_tapped, AppModule.getStr(R.string.log_value_open)), false);
            Map<String, String> login = new RepositoryManager(AppModule.getContext(), null).loadRelatedLoginData();
            // chat room creation is offered only when the login data explicitly says it is not disabled
            boolean isChatRoomEnabled = false;
            // For example, a value of N shows the option, while Y, any other value, a missing key
            // or no login data leave it hidden.
            if(login != null && login.get("PRESENCE_CHATROOM_DISABLE") != null) {
                isChatRoomEnabled = "N".equals(login.get("PRESENCE_CHATROOM_DISABLE"));
            }
            m_viewOperator.showMenu(isChatRoomEnabled);
        }
    }

    public void onTappedToolMenu(View view) {
        // The menu closes before either screen switch; any view other than create_direct_msg leads
        // to chat room creation.
        m_viewOperator.hideMenu();
        if(view.getId() == R.id.create_direct_msg) {
            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_direct_icon_tapped), false);
            m_activityPresenter.switchScreen("create_message");
        } else {
            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_message_list_chat_room_icon_tapped), false);
            m_activityPresenter.switchScreen("create_chat_room");
        }
    }

    private void changeDispNoMessage() {
        // Starts on and turns off at the first visible talk room, so an empty list, or one with
        // only hidden rooms, shows the placeholder.
        boolean isOn = true;
        for(TalkRoomInfo item : m_messageListInfo.getTalkRoomList()) {
            if(item.isVisible()) {
                isOn = false;
                break;
            }
        }
        m_viewOperator.changeDispNoMessage(isOn);
    }

    @Override
    public void onCellClick(View view, CellItem cellItem) {
        // The cell id is used to look up the room only to log its name. The cell supplies room id,
        // sub id and type, and opening a listed room needs no member list, so null and false are
        // passed.
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_selected_talk, m_messageListInfo.getTalkRoomInfo(cellItem.getId()).getName()), false);
        m_activityPresenter.showMessageContent("message_chat", cellItem.getId(), cellItem.getSubId(), null, false, cellItem.getType());
    }

    @Override
    public void onOptionButtonClick(View view, int optionId, final CellItem cellItem) {
        // option 1 is the delete button
        if(optionId == 1) {
            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_delete_talk, m_messageListInfo.getTalkRoomInfo(cellItem.getId()).getName()), false);
            // Disabled before the dialog so the button cannot start a second confirmation; every
            // path except a successful request enables it again.
            view.setEnabled(false);
            int id;
            // Type 0 gets the delete-message prompt and deleteTalkRoom. Any other type gets the
            // chat-room prompt and withdrawalChatRoom, which also takes the cell's sub id.
            if(cellItem.getType() == 0) {
                id = R.string.info_delete_message;
            } else {
                id = R.string.alert_delete_chat_room;
            }
            String msg = AppModule.getStr(id);
            m_activityPresenter.showDialog(null, msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The progress bar is shown only after confirmation and is hidden in both
                    // callbacks of either request.
                    m_activityPresenter.showProgressBar();
                    if(cellItem.getType() == 0) {
                        m_activityPresenter.deleteTalkRoom(cellItem.getId(), new LoginUseCase.SendCallback() {
                            public void onSuccess(String responseText) {
                                Logger.d(TAG, "deleteTalkRoom onSuccess");
                                m_activityPresenter.hideProgressBar(false);
                            }
                            public void onError(String responseText, int resultCode) {
                                Logger.d(TAG, "deleteTalkRoom onError code = " + resultCode);
                                m_activityPresenter.hideProgressBar(false);
                                // The alert text embeds the result code.
                                m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_delete_talk_room, resultCode));
                                view.setEnabled(true);
                            }
                        });
                    } else {
                        m_activityPresenter.withdrawalChatRoom(cellItem.getId(), cellItem.getSubId(), new LoginUseCase.SendCallback() {
                            public void onSuccess(String responseText) {
                                Logger.d(TAG, "withdrawalChatRoom onSuccess");
                                m_activityPresenter.hideProgressBar(false);
                            }
                            public void onError(String responseText, int resultCode) {
                                Logger.d(TAG, "withdrawalChatRoom onError code = " + resultCode);
                                m_activityPresenter.hideProgressBar(false);
                                m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_withdrawal_chat_room, resultCode));
                                view.setEnabled(true);
                            }
                        });
                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Cancelling makes no request, so the button is simply enabled again.
                    view.setEnabled(true);
                }
            });
        }
    }

    @Subscribe
    public void onEvent(MessageListInfoMonitor monitor) {
        // Each update replaces the whole list info and rebuilds every cell rather than patching
        // changed rows.
        m_messageListInfo = monitor.messageListInfo;
        MessageListUseCase useCase = new MessageListUseCase(m_messageListInfo);
        m_adapter.refreshMessage(useCase.getMessageListCells());
        changeDispNoMessage();
    }

}
