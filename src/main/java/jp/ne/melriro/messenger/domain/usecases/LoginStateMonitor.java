/*
 * Declares the callbacks an observer implements to hear about login-state changes and about
 * results of server queries: message lists and new messages, address-book updates, chat-room
 * updates, creation and invitation failures, settings changes, and session or system errors. It
 * holds no state or logic; implementations decide what each notification does.
 */
package jp.ne.melriro.messenger.domain.usecases;

import java.util.List;

import jp.ne.melriro.messenger.domain.entities.LoginInfo;
import jp.ne.melriro.messenger.domain.entities.MemberListInfo;
import jp.ne.melriro.messenger.domain.entities.MessageInfo;
import jp.ne.melriro.messenger.domain.entities.MessageListInfo;
import jp.ne.melriro.messenger.domain.entities.SettingInfo;
import jp.ne.melriro.messenger.domain.entities.TalkRoomInfo;

public interface LoginStateMonitor {
    //********************************
    //プロセス独自の起動並びにステート遷移で発生するコールバック
    //********************************
    //ログイン状態の変化を通知
    void onChangeLoginMode(int loginMode);
    //ログイン情報の変更
    void onChangeLoginInfo(LoginInfo info);

    //********************************
    //サーバー問い合わせの結果で発生するコールバック
    //********************************

    //メッセージ処理
    //メッセージリストの更新を通知
    void onMessageUpdate(MessageListInfo messageListInfo);
    //新しいメッセージの受信を通知
    void onReceiveMessage(String type, MessageInfo message, SettingInfo settings, boolean visible);

    //アドレス帳の管理
    //アドレス帳の更新を通知
    void onMemberUpdate(MemberListInfo memberListInfo);

    //トークルーム処理
    //チャットルームの更新を通知
    void onUpdateChatRoom(TalkRoomInfo info, boolean visible);
    //チャットルームの作成成功を通知
    void onSuccessChatRoomCreate(TalkRoomInfo info);
    //チャットルームの作成失敗を通知
    void onCreateChatRoomError(List<Integer> errors);
    //チャットルームでのメンバーの招待失敗を通知
    void onInviteChatRoomMemberError(List<Integer> errors);

    //設定処理
    //設定の更新を通知
    void onSettingsUpdate(SettingInfo info);

    //********************************
    //共通コールバック
    //********************************
    //セッションエラーを通知
    void onSessionError(int error);
    //システムエラーを通知
    void onSystemError(int error);
    /**
     * 個人の情報が変更された
     * @param userId 変更された人のID
     * @param data データ
     * @param type データタイプ
     */
    void onStateChanged(String userId, String data, int type);
}
