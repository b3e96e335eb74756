/*
 * Runs the screen for starting a direct message with members who are online. setAdapter builds a
 * selection list of online members and turns the enter button on or off as the selection becomes
 * non-empty or empty. The member list comes from the repository in loadBundleData, must be there
 * before setAdapter, and is saved back in onSaveInstanceState along with the selected ids. While
 * resumed, EventBus member-list events replace the list and refresh the no-member display and the
 * enter state. The enter button hands a copy of the selection to the activity presenter and clears
 * it.
 */
package jp.ne.melriro.messenger.presentation.presenter;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.ne.quademex.SelectionListView.SelectionListAdapter;
import jp.ne.quademex.SelectionListView.SelectionListView;
import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.data.repository.RepositoryManager;
import jp.ne.melriro.messenger.domain.entities.MemberInfo;
import jp.ne.melriro.messenger.domain.entities.MemberListInfo;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.adapter.SelectMemberAdapter;
import jp.ne.melriro.messenger.presentation.bases.BaseFragmentPresenter;
import jp.ne.melriro.messenger.presentation.monitor.MemberListInfoMonitor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CreateMessagePresenter extends BaseFragmentPresenter<CreateMessagePresenter.ViewOperator, MainActivityPresenter> {

    private static final boolean LOG = true;
    private static final String TAG = CreateMessagePresenter.class.getSimpleName();

    private MemberListInfo m_memberListInfo;
    private SelectMemberAdapter m_adapter;

    public CreateMessagePresenter(ViewOperator viewOperator) {
        super(viewOperator);
    }

    @Override
    protected void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saved ids are matched against the members online now, so ids of members no longer online
        // are dropped, and the result follows the online list's order. For example, saved [b, a]
        // with online [a, b, c] gives [a, b].
        if(savedInstanceState != null) {
            ArrayList<String> selectIds = savedInstanceState.getStringArrayList("select_list");
            List<MemberInfo> selectList = null;
            if(selectIds != null) {
                selectList = new ArrayList<>();

                List<MemberInfo> list = m_memberListInfo.getOnlineMember();
                for(MemberInfo info : list) {
                    for(String id : selectIds) {
                        if(info.getUserInfo().getId().equals(id)) {
                            selectList.add(info);
                            break;
                        }
                    }
                }

                // m_adapter must already have been created by setAdapter when a saved selection is
                // restored.
                m_adapter.setSelectList(selectList);
            }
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
    protected void onSaveInstanceState(Bundle outState) {
        // The member list goes to the repository, not the bundle; loadBundleData reads it back
        // from there.
        RepositoryManager repository = new RepositoryManager(AppModule.getContext(), null);
        repository.saveMemberData(m_memberListInfo);

        ArrayList<String> selectName = new ArrayList<>();
        for(MemberInfo info : m_adapter.getSelectList()) {
            selectName.add(info.getUserInfo().getId());
        }
        outState.putStringArrayList("select_list", selectName);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void loadBundleData(Bundle bundle) {
        RepositoryManager repository = new RepositoryManager(AppModule.getContext(), null);
        m_memberListInfo = repository.loadMemberData();
    }

    public void setAdapter(SelectionListView selectionListView) {
        // The adapter covers online members only and starts with an empty selection.
        m_adapter = new SelectMemberAdapter(
                AppModule.getContext(),
                m_memberListInfo.getOnlineMember(),
                new ArrayList<>(),
                1,
                1);
        m_adapter.setItemClickListener(new SelectionListAdapter.ItemClickListener() {
            @Override
            public void onItemSelected(Object item) {
                //Object to MemberInfo
                MemberInfo info = (MemberInfo)item;
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_add_direct_member, info.getUserInfo().getId()), false);
                // The enter button is turned on once something is selected and off again in
                // onItemCanceled when the selection becomes empty.
                if (m_adapter.getSelectList().size() > 0) m_viewOperator.changeEnterState(true);
            }

            @Override
            public void onItemCanceled(Object item) {
                //Object to MemberInfo
                MemberInfo info = (MemberInfo)item;
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_remove_direct_member, info.getUserInfo().getId()), false);
                if (m_adapter.getSelectList().size() <= 0) m_viewOperator.changeEnterState(false);
            }
        });

        selectionListView.setAdapter(m_adapter);

        //オンラインユーザーがいない場合は該当の表示をする
        m_viewOperator.changeDispNoMember(m_memberListInfo.getOnlineMember().size() == 0);
    }

    public void onTappedBackBtn(View view) {
        m_activityPresenter.closeScreen("create_message");
    }

    public void onTappedEnterBtn(View view) {
        // The selection is copied first, so that clearing the adapter's selection afterwards
        // cannot empty the list handed to the message screen.
        ArrayList<MemberInfo> openList = new ArrayList<>(m_adapter.getSelectList());
        m_activityPresenter.showMessageContent("message_chat", null, null, openList, false, 0);
        m_adapter.clearSelectList();
    }

    @Subscribe
    public void onEvent(MemberListInfoMonitor memberListMonitor) {
        // Unlike the chat-room presenter, this keeps the broadcast instance itself rather than a
        // clone.
        m_memberListInfo = memberListMonitor.memberListInfo;
        m_adapter.updateList(m_memberListInfo.getOnlineMember());

        //オンラインユーザーがいない場合は該当の表示をする
        m_viewOperator.changeDispNoMember(m_memberListInfo.getOnlineMember().size() == 0);
        // The enter state is worked out again from the adapter's selection after the update, not
        // only in the click callbacks.
        m_viewOperator.changeEnterState(m_adapter.getSelectList().size() > 0);
    }

    public interface ViewOperator extends BaseFragmentPresenter.ViewOperator {
        void changeDispNoMember(boolean dispNoMember);
        void changeEnterState(boolean enterable);
    }
}
