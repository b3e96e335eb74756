/*
 * Lists invitable members, tracks the selection and sends the invitation through the activity
 * presenter's inviteChatRoomMember. loadBundleData must run before setAdapter, because
 * getInviteMember reads both the room and the member list it loads. setAdapter must run before any
 * member-list event, because onEvent updates m_adapter. The room travels in the Bundle and the
 * member list through RepositoryManager.
 */
package jp.ne.melriro.messenger.presentation.presenter;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.ne.quademex.SelectionListView.SelectionListAdapter;
import jp.ne.quademex.SelectionListView.SelectionListView;
import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.data.repository.RepositoryManager;
import jp.ne.melriro.messenger.domain.entities.MemberInfo;
import jp.ne.melriro.messenger.domain.entities.MemberListInfo;
import jp.ne.melriro.messenger.domain.entities.TalkRoomInfo;
import jp.ne.melriro.messenger.domain.usecases.LoginUseCase;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.adapter.SelectMemberAdapter;
import jp.ne.melriro.messenger.presentation.bases.BaseFragmentPresenter;
import jp.ne.melriro.messenger.presentation.monitor.MemberListInfoMonitor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Presenter for inviting members to a chat room. Online members who are not yet in the room are
 * listed, and the enter button is enabled only while at least one member is selected.
 */
public class TalkInvitationPresenter extends BaseFragmentPresenter<TalkInvitationPresenter.ViewOperator, MainActivityPresenter> {

    private static final boolean LOG = true;
    private static final String TAG = TalkInvitationPresenter.class.getSimpleName();

    private TalkRoomInfo m_talkRoomInfo;
    private MemberListInfo m_memberListInfo;
    /**
     * Holds the current selection; both the enter state and the invite list are read from it.
     */
    private SelectMemberAdapter m_adapter;

    public TalkInvitationPresenter(ViewOperator viewOperator) {
        super(viewOperator);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Member-list events reach onEvent only between this register and the unregister in
        // onPause; events posted while paused are not delivered.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The member list goes to the repository; the room info goes to the Bundle.
        RepositoryManager repository = new RepositoryManager(AppModule.getContext(), null);
        repository.saveMemberData(m_memberListInfo);

        outState.putSerializable("message_info", m_talkRoomInfo);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void loadBundleData(Bundle bundle) {
        // Reads the same key onSaveInstanceState writes; the member list comes from the repository
        // instead, so both must be saved before recreation.
        m_talkRoomInfo = (TalkRoomInfo) bundle.getSerializable("message_info");

        RepositoryManager repository = new RepositoryManager(AppModule.getContext(), null);
        m_memberListInfo = repository.loadMemberData();
    }

    public void setAdapter(SelectionListView selectionListView) {
        // The adapter starts with an empty selection.
        m_adapter = new SelectMemberAdapter(
                AppModule.getContext(),
                getInviteMember(),
                new ArrayList<>(),
                1000,
                1);
        // The enter button follows the selection size: a selection that leaves at least one member
        // chosen enables it, and a cancel that leaves none disables it. Each change is also
        // written to the app log with the member's user id.
        m_adapter.setItemClickListener(new SelectionListAdapter.ItemClickListener() {
            @Override
            public void onItemSelected(Object item) {
                MemberInfo info = (MemberInfo)item;
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_add_chat_room_member, info.getUserInfo().getId()), false);
                if (m_adapter.getSelectList().size() > 0) m_viewOperator.changeEnterState(true);
            }

            @Override
            public void onItemCanceled(Object item) {
                MemberInfo info = (MemberInfo)item;
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_remove_chat_room_member, info.getUserInfo().getId()), false);
                if (m_adapter.getSelectList().size() <= 0) m_viewOperator.changeEnterState(false);
            }
        });

        selectionListView.setAdapter(m_adapter);

        //招待できるユーザーがいない場合は該当の表示をする
        m_viewOperator.changeDispNoMember(m_adapter.getCount() == 0);
    }

    public void onTappedBackBtn(View view) {
        m_activityPresenter.closeScreen("message_invite");
    }

    public void onClickEnter(final View view) {
        // The selection is copied into a new list, so changes to the adapter's selection while the
        // request runs do not alter the list sent.
        List<MemberInfo> inviteList = new ArrayList<>(m_adapter.getSelectList());
        m_activityPresenter.showProgressBar();
        // Enter stays disabled while the request runs; an error enables it again.
        view.setEnabled(false);
        // The request key comes from the same TalkRoomInfo. On success the screen closes with the
        // tag "message_invite", the tag the back button also uses.
        m_activityPresenter.inviteChatRoomMember(m_talkRoomInfo, m_talkRoomInfo.getReqKey(), inviteList, new LoginUseCase.SendCallback() {
            @Override
            public void onSuccess(String tag) {
                Logger.d(TAG, "inviteChatRoomMember onSuccess");
                m_activityPresenter.hideProgressBar(false);
                m_activityPresenter.closeScreen("message_invite");
            }

            @Override
            public void onError(String tag, int errorCode) {
                Logger.d(TAG, "inviteChatRoomMember onError code = " + errorCode);
                m_activityPresenter.hideProgressBar(false);
                m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_failed_invite, errorCode));
                view.setEnabled(true);
            }
        });
    }

    @Subscribe
    public void onEvent(MemberListInfoMonitor memberListMonitor) {
        // The new list replaces the one from loadBundleData and is filtered against the room
        // again, so a member who went offline or joined the room drops out. Enter is then
        // recomputed from whatever selection the adapter keeps after updateList.
        m_memberListInfo = memberListMonitor.memberListInfo;
        m_adapter.updateList(getInviteMember());

        //招待できるユーザーがいない場合は該当の表示をする
        m_viewOperator.changeDispNoMember(m_adapter.getCount() == 0);
        m_viewOperator.changeEnterState(m_adapter.getSelectList().size() > 0);
    }

    /**
     * Online members who are not in the room yet.
     */
    private List<MemberInfo> getInviteMember() {
        // Members keep the online list's order. Online A, B and C, with B already in the room,
        // give [A, C]; an empty online list gives an empty list and the no-member view.
        List<MemberInfo> list = new ArrayList<>();
        for (MemberInfo info : m_memberListInfo.getOnlineMember()) {
            if (m_talkRoomInfo.getMember(info.getUserInfo().getId()) == null) {
                list.add(info);
            }
        }
        return list;
    }

    public interface ViewOperator extends BaseFragmentPresenter.ViewOperator {
        void changeEnterState(boolean enterable);
        void changeDispNoMember(boolean dispNoMember);
    }
}
