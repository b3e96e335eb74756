/*
 * Drives the screen that sets up a web conference for one talk room. loadBundleData restores the
 * login settings map and the talk room from a Bundle and loads the member list from the
 * repository. setAdapter fills three spinners (conference type, sampling rate, encryption) and
 * preselects entries from the login settings. onClickEnter checks the room and its members before
 * asking the activity presenter to create the conference and return to the chat. While resumed,
 * the presenter listens on the default EventBus, keeps the room and member list current, and
 * treats a back-key release like the back button; loadBundleData must run first, since the other
 * methods read the fields it sets.
 */
package jp.ne.melriro.messenger.presentation.presenter;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;

import java.util.HashMap;
import java.util.List;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.data.repository.RepositoryManager;
import jp.ne.melriro.messenger.domain.entities.MemberListInfo;
import jp.ne.melriro.messenger.domain.entities.TalkRoomInfo;
import jp.ne.melriro.messenger.domain.utils.LayoutUtils;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.domain.utils.PresenceUtils;
import jp.ne.melriro.messenger.presentation.adapter.CustomSpinnerAdapter;
import jp.ne.melriro.messenger.presentation.bases.BaseFragmentPresenter;
import jp.ne.melriro.messenger.presentation.monitor.KeyEventMonitor;
import jp.ne.melriro.messenger.presentation.monitor.MemberListInfoMonitor;
import jp.ne.melriro.messenger.presentation.monitor.MessageListInfoMonitor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * CreateWebConfFragmentでのpresenter.
 */
public class CreateWebConfPresenter extends BaseFragmentPresenter<CreateWebConfPresenter.ViewOperator, MainActivityPresenter> {

    private static final String TAG = CreateWebConfPresenter.class.getSimpleName();
    private static final boolean LOG = true;

    // Adapter
    private CustomSpinnerAdapter m_typeAdapter;
    private CustomSpinnerAdapter m_samplingAdapter;
    private CustomSpinnerAdapter m_encryptAdapter;

    // データ
    private HashMap<String, String> m_relatedLoginData;
    /**
     * Room the conference is for; its id, request key, members and type are what both the back and
     * enter paths pass on, and each message-list event replaces it with the latest copy.
     */
    private TalkRoomInfo m_talkRoomInfo;
    /**
     * Checked against the room's members in onClickEnter; loaded in loadBundleData and replaced by
     * each member-list event.
     */
    private MemberListInfo m_memberListInfo;


    /**
     * コンストラクタ
     * @param viewOperator
     */
    public CreateWebConfPresenter(ViewOperator viewOperator) {
        super(viewOperator);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means the onEvent handlers run only while
        // the fragment is resumed.
        EventBus.getDefault().register(this);
    }


    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }


    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Only these two values go into the state, under the keys loadBundleData reads back; the
        // member list is not saved, because loadBundleData reloads it from the repository.
        state.putSerializable("login_data", m_relatedLoginData);
        state.putSerializable("message_info", m_talkRoomInfo);
        super.onSaveInstanceState(state);
    }


    @Override
    public void loadBundleData(Bundle bundle) {
        // 操作前の情報をbundleから取得
        m_relatedLoginData = (HashMap<String, String>) bundle.getSerializable("login_data");
        m_talkRoomInfo = (TalkRoomInfo) bundle.getSerializable("message_info");

        // メンバーデータをrepositoryからロード
        m_memberListInfo = new RepositoryManager(AppModule.getContext(), null).loadMemberData();
    }


    /**
     * 戻るボタンタップ時の処理
     * @param v
     */
    public void onBackBtnTapped(View v) {
        // MessageChatを表示
        m_activityPresenter.showMessageContent(
                "message_chat",
                m_talkRoomInfo.getId(),
                m_talkRoomInfo.getReqKey(),
                m_talkRoomInfo.getMember(),
                false,
                m_talkRoomInfo.getType()
        );
    }


    /**
     * Needs m_relatedLoginData to be set. Each spinner gets its list from LayoutUtils; the entry
     * matching the stored login value is selected, and the position of a default label is used
     * when nothing matches.
     */
    public void setAdapter(Spinner typeSpinner, Spinner samplingSpinner, Spinner encryptSpinner) {
        int index = 0;

        // 通話タイプの設定
        List<String> list = LayoutUtils.getConfTypeList(m_relatedLoginData);
        m_typeAdapter = new CustomSpinnerAdapter(AppModule.getContext(), R.layout.item_simple_spinner, list);
        typeSpinner.setAdapter(m_typeAdapter);

        // nIdx records the position of the normal-type label, and index becomes the first position
        // whose getPrsConfMax value, as a string, equals ROOMLIST_MAX.
        int nIdx = 0;
        for (int nCnt = 0; nCnt < list.size(); nCnt++) {
            if (list.get(nCnt).equals(AppModule.getStr(R.string.conf_type_normal, 20))) {
                nIdx = nCnt;
            }

            if (String.valueOf(PresenceUtils.getPrsConfMax(nCnt)).equals(m_relatedLoginData.get("ROOMLIST_MAX"))) {
                index = nCnt;
                break;
            }
        }
        // A zero index, whether from a match at position 0 or from no match, selects the
        // normal-type position instead; for example, a three-entry list with the normal label at 1
        // and no match selects 1.
        if (0 == index) {
            index = nIdx;
        }

        typeSpinner.setSelection(index);

        // 音声サンプリングレート
        List<String> samplingList = LayoutUtils.getConfSamplingList(m_relatedLoginData);
        m_samplingAdapter = new CustomSpinnerAdapter(AppModule.getContext(), R.layout.item_simple_spinner, samplingList);
        samplingSpinner.setAdapter(m_samplingAdapter);
        int nSamplingIdx = 0;
        // Here the stored SAMPLING_ID is compared with the position itself, parsed by
        // Integer.parseInt, which throws if the value is null or not a number. With no match the
        // loop ends with index equal to the list size (3 for a three-entry list), which triggers
        // the fallback below; the fallback is the last position holding the sampling-unit label.
        for (index = 0; index < samplingList.size(); index++) {
            if (samplingList.get(index).equals(AppModule.getStr(R.string.conf_sampling_unit, 32))) {
                nSamplingIdx = index;
            }

            if (index == Integer.parseInt(m_relatedLoginData.get("SAMPLING_ID"))) {
                break;
            }
        }

        // 一致する項目がなければデフォルトを選択
        if (index >= samplingList.size()) {
            index = nSamplingIdx;
        }

        samplingSpinner.setSelection(index);

        // 暗号化
        List<String> encryptList = LayoutUtils.getConfEncryptList(m_relatedLoginData);
        m_encryptAdapter = new CustomSpinnerAdapter(AppModule.getContext(), R.layout.item_simple_spinner, encryptList);
        encryptSpinner.setAdapter(m_encryptAdapter);
        int nEncryptIdx = 0;
        // Same pattern: ENCRYPT_ID is matched against getConfEncrypt of each position, and the
        // high-encryption label is the fallback.
        for (index = 0; index < encryptList.size(); index++) {
            if (encryptList.get(index).equals(AppModule.getStr(R.string.conf_encrypt_high))) {
                nEncryptIdx = index;
            }

            if (String.valueOf(PresenceUtils.getConfEncrypt(index)).equals(m_relatedLoginData.get("ENCRYPT_ID"))) {
                break;
            }
        }

        // 一致する項目がなければデフォルトを選択
        if (index >= encryptList.size()) {
            index = nEncryptIdx;
        }

        encryptSpinner.setSelection(index);

    }


    /**
     * The three index arguments are spinner positions. Type and encryption are turned into values
     * through PresenceUtils, while the sampling position is passed as is. Refusals are checked in
     * order: member-check codes -6003 and -6002 first, then a conference that has already started.
     */
    public void onClickEnter(View view, int nConfTypeIdx, int nSamplingIdx, int nEncryptIdx) {
        // トークメンバーの状態をチェック
        int nConnectChk = PresenceUtils.checkTalkMemberExists(m_talkRoomInfo, m_memberListInfo);
        // Disabled before the checks so repeated taps cannot start a second conference. Each
        // refusal below re-enables it before returning.
        view.setEnabled(false);
        if (nConnectChk == -6003) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_web_conf_held, nConnectChk), false);
            m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_recipient_offline));
            view.setEnabled(true);
            return;

        } else if (nConnectChk == -6002) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_web_conf_held, nConnectChk), false);
            m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_no_talk_members));
            view.setEnabled(true);
            return;
        }

        if (m_talkRoomInfo.getConferenceState() == TalkRoomInfo.CONFERENCE_STARTED) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_web_conf_already_held), false);
            m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_web_conf_started));
            view.setEnabled(true);
            return;
        }

        // Web会議開始
        m_activityPresenter.createWebConf(m_talkRoomInfo, PresenceUtils.getPrsConfMax(nConfTypeIdx), nSamplingIdx, PresenceUtils.getConfEncrypt(nEncryptIdx), null);

        //MessageChatを表示
        m_activityPresenter.showMessageContent(
                "message_chat",
                m_talkRoomInfo.getId(),
                m_talkRoomInfo.getReqKey(),
                m_talkRoomInfo.getMember(),
                false,
                m_talkRoomInfo.getType()
        );
    }


    /**
     * [P] MessageListInfoの更新が通知されたときの処理
     * @param monitor
     */
    @Subscribe
    public void onEvent(MessageListInfoMonitor monitor) {
        // MessageInfoの更新
        // 削除された場合は呼び出し元に戻る
        if (monitor.messageListInfo.getTalkRoomInfo(m_talkRoomInfo.getId()) == null) {
            // The room is no longer in the updated list, so this screen closes instead of keeping
            // a stale room.
            m_activityPresenter.closeScreen("web_meeting");
        } else {
            m_talkRoomInfo = monitor.messageListInfo.getTalkRoomInfo(m_talkRoomInfo.getId());
        }
    }

    /**
     * [P] MemberListInfoの更新が通知されたときの処理
     * @param monitor
     */
    @Subscribe
    public void onEvent(MemberListInfoMonitor monitor) {
        m_memberListInfo = monitor.memberListInfo;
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

    public interface ViewOperator extends BaseFragmentPresenter.ViewOperator {

        void setViewItem(boolean sendButtonVisible, boolean sendButtonEnabled, boolean attachBtnEnabled);
    }
}
