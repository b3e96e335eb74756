/*
 * Declares the calls that fragment presenters make on the activity presenter hosting them: server
 * requests for messages, rooms, groups, members, settings and web conferences, plus screen, dialog
 * and popup control. Each request reports back through a LoginUseCase.SendCallback: onSuccess gets
 * the response text, and onError gets the response text and a result code. MessageListPresenter
 * and MemberMenuPresenter pass those codes straight to the view or into an alert.
 */
package jp.ne.melriro.messenger.presentation.presenter;

import android.content.DialogInterface;
import android.view.View;

import java.util.List;

import jp.ne.melriro.messenger.domain.entities.GroupListInfo;
import jp.ne.melriro.messenger.domain.entities.MemberInfo;
import jp.ne.melriro.messenger.domain.entities.MemberListInfo;
import jp.ne.melriro.messenger.domain.entities.RequestInfo;
import jp.ne.melriro.messenger.domain.entities.SettingInfo;
import jp.ne.melriro.messenger.domain.entities.TalkRoomInfo;
import jp.ne.melriro.messenger.domain.entities.UserInfo;
import jp.ne.melriro.messenger.domain.usecases.LoginUseCase;
import jp.ne.melriro.messenger.presentation.bases.BaseFragmentPresenter;

public interface MainActivityPresenter extends BaseFragmentPresenter.ActivityPresenter {
    /**
     * MessageListPresenter calls this first and starts requestChatRoomMessage only from this
     * request's callback.
     */
    void requestMessage(LoginUseCase.SendCallback callback);
    void requestChatRoomMessage(LoginUseCase.SendCallback callback);
    void enterWebConf(TalkRoomInfo talkRoomInfo, int type);
    void createWebConf(TalkRoomInfo talkRoomInfo, int member, int description, int adbLvl, LoginUseCase.SendCallback callback);
    void endWebConf(TalkRoomInfo talkRoomInfo, LoginUseCase.SendCallback callback);
    void requestMemberList(LoginUseCase.SendCallback callback);
    /**
     * MessageListPresenter opens a listed room with its id, sub id, a null list, false and the
     * cell type. MemberMenuPresenter passes null ids, a one-member list, true and room type 0.
     */
    void showMessageContent(String screen, String talkRoomId, String subId, List<MemberInfo> memberList, boolean addMember, int roomType);
    void switchCreateChatRoomScreen(List <MemberInfo> memberList);
    void showDialog(String title, String[] items, int checkedIndex, boolean negative, DialogInterface.OnClickListener listener);
    /**
     * MessageListPresenter relies on the negative listener to re-enable a button it disabled
     * before showing the dialog.
     */
    void showDialog(String title, String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener);
    void updateRequest(String id, RequestInfo requsetInfo, LoginUseCase.SendCallback callback);
    void deleteTalkRoom(String id, LoginUseCase.SendCallback callback);
    void withdrawalChatRoom(String id, String userId, LoginUseCase.SendCallback callback);
    void updateChatRoomInfo(String name, String notes, LoginUseCase.SendCallback callback);
    void inviteChatRoomMember(TalkRoomInfo talkRoomInfo, String url, List<MemberInfo> memberList, LoginUseCase.SendCallback callback);
    void onConfirmedMessage(TalkRoomInfo talkRoomInfo);
    void addGroup (String name, LoginUseCase.SendCallback callback);
    void deleteGroup (String id, LoginUseCase.SendCallback callback);
    void updateGroup (List<GroupListInfo> groupList, LoginUseCase.SendCallback callback, boolean isSilent);
    void addMember (MemberInfo memberInfo, LoginUseCase.SendCallback callback);
    void deleteMember (String id, LoginUseCase.SendCallback callback);
    void changeMessageState(boolean isOpen, TalkRoomInfo talkRoomInfo, int roomType, LoginUseCase.SendCallback callback);
    void prohibitMember(String id, LoginUseCase.SendCallback callback);
    void showMemberMenu(MemberInfo memberInfo);
    void showPopupInfo(String tag, View anchor);
    /**
     * MemberMenuPresenter closes its popup with the tag member_list.
     */
    void hidePopupInfo(String tag);
    void updateMemberListInfo(MemberListInfo item);
    void updateSettings(SettingInfo item);
    void updateUserInfo(UserInfo userInfo);
    void logout(LoginUseCase.SendCallback callback);
    void sendMessage(TalkRoomInfo talkRoomInfo, String message, LoginUseCase.SendCallback callback);
    void createChatRoom(String name, String notes, List<MemberInfo> list, LoginUseCase.SendCallback callback);

}
