/*
 * Backs a popup showing one member's details. The member comes from the bundle and is pushed to
 * the view when the view is first created. It is replaced by each member-list update that arrives
 * on the default EventBus while resumed. The message button opens a chat with that member and
 * closes the popup, as does an update that no longer contains the member.
 */
package jp.ne.melriro.messenger.presentation.presenter;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.ne.melriro.messenger.domain.entities.MemberInfo;
import jp.ne.melriro.messenger.presentation.bases.BaseFragmentPresenter;
import jp.ne.melriro.messenger.presentation.monitor.MemberListInfoMonitor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MemberMenuPresenter extends BaseFragmentPresenter<MemberMenuPresenter.ViewOperator, MainActivityPresenter> {
    private static final String TAG = "MemberMenuPresenter";
    private static final boolean LOG = true;

    public interface ViewOperator extends BaseFragmentPresenter.ViewOperator {
        void updateMemberView(MemberInfo info);
    }

    /**
     * Set from the bundle and replaced by onEvent, which reads its user id, so it must be non-null
     * before any event arrives.
     */
    private MemberInfo m_memberInfo;

    public MemberMenuPresenter(ViewOperator viewOperator) {
        super(viewOperator);
    }

    @Override
    protected void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a state restore the view is not refreshed here; it is updated only when a
        // member-list event arrives.
        if(savedInstanceState == null) {
            m_viewOperator.updateMemberView(m_memberInfo);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void loadBundleData(Bundle data) {
        m_memberInfo = (MemberInfo) data.getSerializable("member_info");
    }

    public void onClickMessageButton(View view) {
        List<MemberInfo> memberList = new ArrayList<>();
        memberList.add(m_memberInfo);
        // No room or sub id is given, only the one-member list with addMember true and room type
        // 0.
        m_activityPresenter.showMessageContent("message_chat", null, null, memberList, true, 0);
        m_activityPresenter.hidePopupInfo("member_list");
    }

    @Subscribe
    public void onEvent(MemberListInfoMonitor monitor) {
        MemberInfo info = monitor.memberListInfo.clone().getMemberInfo(m_memberInfo.getUserInfo().getId());
        if(info == null) {
            // the member is no longer in the list
            m_activityPresenter.hidePopupInfo("member_list");
        } else {
            m_memberInfo = info;
            m_viewOperator.updateMemberView(m_memberInfo);
        }
    }


}
