/*
 * Runs the create-chat-room screen, which has two modes: a create mode that shows the chosen
 * members and a room-name field, and a select mode that shows every member as a selectable list.
 * loadBundleData must run before onViewCreated, because the adapters are built from the member
 * list and selection that it loads. In select mode the member adapter holds the current selection,
 * and it is copied back into m_selectList when the user leaves that mode or state is saved. Search
 * requests go through SearchListUseCase, and member-list changes arrive over EventBus while the
 * screen is resumed. onClickEnter checks the room name and then asks the activity presenter to
 * create the room.
 */
package jp.ne.melriro.messenger.presentation.presenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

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
import jp.ne.melriro.messenger.domain.entities.UserInfo;
import jp.ne.melriro.messenger.domain.usecases.LoginUseCase;
import jp.ne.melriro.messenger.domain.usecases.SearchListUseCase;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.domain.utils.PresenceUtils;
import jp.ne.melriro.messenger.presentation.adapter.GroupMemberAdapter;
import jp.ne.melriro.messenger.presentation.adapter.SelectMemberAdapter;
import jp.ne.melriro.messenger.presentation.bases.BaseFragmentPresenter;
import jp.ne.melriro.messenger.presentation.monitor.MemberListInfoMonitor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CreateChatRoomPresenter extends BaseFragmentPresenter<CreateChatRoomPresenter.ViewOperator, MainActivityPresenter>
        implements SearchListUseCase.SearchMemberListCallback, SelectionListAdapter.ItemClickListener<MemberInfo> {

    private static final boolean LOG = true;
    private static final String TAG = CreateChatRoomPresenter.class.getSimpleName();

    public static final int MODE_CREATE_CHAT = 0;
    public static final int MODE_SELECT_MEMBER = 1;

    private int m_dispMode;
    private MemberListInfo m_memberListInfo;
    /**
     * The chosen members. The same list is given to both adapters when they are built, but in
     * select mode the member adapter's own list is the current one, so code reads it back from the
     * adapter when needed.
     */
    private List<MemberInfo> m_selectList;
    private SelectMemberAdapter m_memberAdapter;
    private GroupMemberAdapter m_selectAdapter;
    private UserInfo m_userInfo;

    private SearchListUseCase m_searchListUseCase;
    /**
     * True while the search box is empty; onSearchFinished reads it to drop results from a search
     * that completes after the keyword was cleared.
     */
    private boolean m_isKeywordEmpty = true;

    private SelectionListView m_memberListView;
    private SearchView m_searchView;


    public CreateChatRoomPresenter(ViewOperator viewOperator) {
        super(viewOperator);
    }

    @Override
    protected void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // loadBundleData may already have filled this from "default_member_info"; otherwise the
        // selection starts empty.
        if(m_selectList == null) m_selectList = new ArrayList<>();

        // m_memberListInfo must already be loaded by loadBundleData, or this call throws a
        // NullPointerException.
        m_memberAdapter = new SelectMemberAdapter(
                AppModule.getContext(),
                m_memberListInfo.getAllMember(),
                m_selectList,
                1000,
                1);
        m_memberAdapter.setItemClickListener(this);

        m_memberListView = view.findViewById(R.id.chat_room_member_selection_list);
        m_memberListView.setAdapter(m_memberAdapter);

        m_selectAdapter = new GroupMemberAdapter(AppModule.getContext(), m_selectList);
        ListView selectList = view.findViewById(R.id.chat_room_member_list);
        selectList.setAdapter(m_selectAdapter);

        // On a fresh start the screen opens in create mode. On restore, the mode and the saved
        // user ids come back, and each id is looked up in the current member list and appended to
        // the shared selection list.
        if(savedInstanceState == null) {
            m_dispMode = MODE_CREATE_CHAT;
        } else {
            m_dispMode = savedInstanceState.getInt("mode");

            ArrayList<String> selectMember = savedInstanceState.getStringArrayList("select_member");
            for(String id : selectMember) {
                m_selectList.add(m_memberListInfo.getMemberInfo(id));
            }

            // The restored mode is pushed to the view; on a fresh start no mode call is made here.
            m_viewOperator.switchDispMode(m_dispMode);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering only while resumed means onEvent runs only while the screen is in the
        // foreground; onPause undoes this.
        EventBus.getDefault().register(this);
        m_memberListView.requestFocus();
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The search use case is created lazily on the first non-empty keyword, so it may still be
        // null here.
        if(m_searchListUseCase != null) {
            m_searchListUseCase.destroySearchUseCase();
            m_searchListUseCase = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("mode", m_dispMode);

        // The member list is written to the repository rather than the bundle; loadBundleData
        // reads it back from there.
        RepositoryManager repository = new RepositoryManager(AppModule.getContext(), null);
        repository.saveMemberData(m_memberListInfo);

        ArrayList<String> selectMember = new ArrayList<>();
        //メンバー選択画面表示中は変数の中身は鮮度がないので、adapterから直接取得する
        if(m_dispMode == MODE_SELECT_MEMBER) m_selectList = m_memberAdapter.getSelectList();
        // Only user ids go into the state; onViewCreated turns them back into MemberInfo objects
        // through getMemberInfo.
        for(MemberInfo info : m_selectList) {
            selectMember.add(info.getUserInfo().getId());
        }
        outState.putSerializable("select_member", selectMember);
        outState.putSerializable("user_info", m_userInfo);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void loadBundleData(Bundle savedInstanceState) {
        RepositoryManager repository = new RepositoryManager(AppModule.getContext(), null);
        m_memberListInfo = repository.loadMemberData();

        // If the bundle has no "default_member_info", getSerializable returns null and
        // onViewCreated then creates an empty list.
        m_selectList = (ArrayList<MemberInfo>)savedInstanceState.getSerializable("default_member_info");
        m_userInfo = (UserInfo)savedInstanceState.getSerializable("user_info");
    }

    public void onClickMemberAdd(View view) {
        //メンバー追加画面へ
        m_activityPresenter.hideKeyboard(null);
        switchDispMode(MODE_SELECT_MEMBER);
    }

    public void onTappedBackBtn(View view) {
        //メンバー追加モードなら通常のモードへ。それ以外なら画面を閉じる
        if (m_dispMode == MODE_CREATE_CHAT) {
            m_activityPresenter.hideKeyboard(null);
            m_activityPresenter.closeScreen("create_chat_room");
        }else if(m_dispMode == MODE_SELECT_MEMBER) {
            // Leaving select mode: the full member list goes to updateSelectList, the adapter's
            // selection becomes m_selectList, and the chosen-members list is updated before the
            // view switches back.
            m_memberAdapter.updateSelectList(m_memberListInfo.getAllMember());
            m_selectList = m_memberAdapter.getSelectList();
            m_selectAdapter.updateList(m_selectList);
            switchDispMode(MODE_CREATE_CHAT);
        }
    }

    public void onClickEnter(View view, EditText editText) {
        String name = editText.getText().toString();

        // Joins the selected ids with commas for the log line, with no trailing comma; for
        // example, ids a, b, c give "a,b,c", and an empty selection gives "".
        StringBuilder member = new StringBuilder();
        for(int i=0; i<m_selectList.size(); i++) {
            member.append(m_selectList.get(i).getUserInfo().getId());
            if(i != m_selectList.size() - 1) {
                member.append(",");
            }
        }
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_chat_room_ok_btn_tapped, name, member.toString()), false);
        // The old error is cleared first so that only the result of this attempt is shown.
        m_viewOperator.hideChatRoomNameError();

        m_activityPresenter.hideKeyboard(view);

        // The name is checked in order (empty, more than 90 by isOverWordCountByte, contains
        // emoji); the first failure logs its own code, shows its message and stops.
        if(TextUtils.isEmpty(name)) {
            int errorCode = -5011;
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_chat_room_name, errorCode), false);
            m_viewOperator.showChatRoomNameError(AppModule.getStr(R.string.error_empty_room_name));
            return;
        }
        if(PresenceUtils.isOverWordCountByte(name, 90)) {
            int errorCode = -5012;
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_chat_room_name, errorCode), false);
            m_viewOperator.showChatRoomNameError(AppModule.getStr(R.string.error_room_name_count_over));
            return;
        }
        if(PresenceUtils.isEmoji(name)) {
            int errorCode = -5013;
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_chat_room_name, errorCode), false);
            m_viewOperator.showChatRoomNameError(AppModule.getStr(R.string.error_room_name_unsupported));
            return;
        }

        // m_userInfo comes from loadBundleData and must be non-null here.
        String reqKey = PresenceUtils.createRequestKey(m_userInfo.getId());
        m_activityPresenter.showProgressBar();
        // The button stays disabled until either callback runs, so a second tap cannot send
        // another request; both callbacks enable it again.
        view.setEnabled(false);
        m_activityPresenter.createChatRoom(name, reqKey, m_selectList, new LoginUseCase.SendCallback() {
            @Override
            public void onSuccess(String requestKey) {
                Logger.d(TAG, "updateGroup onSuccess");
                m_activityPresenter.hideProgressBar(false);
                m_activityPresenter.closeScreen("create_chat_room");
                view.setEnabled(true);
            }

            @Override
            public void onError(String requestId, int errorCode) {
                Logger.d(TAG, "updateGroup onError");
                m_activityPresenter.hideProgressBar(false);
                m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_create_chat_room, errorCode));
                view.setEnabled(true);
            }
        });
    }

    /**
     * The close button is shown only while the search box has focus. Tapping it clears the query
     * and focus and hides the keyboard.
     */
    public void initForSearch(SearchView searchView, Button closeBtn) {
        m_searchView = searchView;

        searchView.clearFocus();
        closeBtn.setVisibility(View.GONE);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) {
                    closeBtn.setVisibility(View.GONE);
                } else {
                    closeBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeBtn.setVisibility(View.GONE);

                m_activityPresenter.hideKeyboard(searchView);
                searchView.setQuery("", false);
                m_searchView.setQuery("", false);
                searchView.clearFocus();
            }
        });
    }

    /**
     * An empty keyword puts back the full member list at once. Any other keyword starts a search
     * whose results arrive later through onSearchFinished.
     */
    public void showSearchMember(String keyword) {
        if(TextUtils.isEmpty(keyword)) {
            m_isKeywordEmpty = true;
            m_memberAdapter.updateItemList(m_memberListInfo.getAllMember());
        } else {
            m_isKeywordEmpty = false;
            if(m_searchListUseCase == null) m_searchListUseCase = new SearchListUseCase(this);
            m_searchListUseCase.searchMemberList(m_memberListInfo, keyword, true);
        }
    }

    @Override
    public void onSearchFinished(String key, List<MemberInfo> searchList) {
        // The adapter is only touched on the main thread, so the result is posted to the main
        // looper.
        Handler handler = new android.os.Handler(Looper.getMainLooper());

        handler.post(() -> {
            // The flag is read when the posted task runs, not when the callback fires, so clearing
            // the keyword in between discards the results.
            if(!m_isKeywordEmpty) m_memberAdapter.updateItemList(searchList);
        });
    }

    @Override
    public void onItemSelected(MemberInfo item) {
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_add_chat_room_member, item.getUserInfo().getId()), false);
    }

    @Override
    public void onItemCanceled(MemberInfo item) {
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_remove_chat_room_member, item.getUserInfo().getId()), false);
    }

    @Subscribe
    public void onEvent(MemberListInfoMonitor memberListMonitor) {
        Logger.d(TAG, "onEvent memberListMonitor");

        // The presenter keeps a clone of the broadcast list rather than the shared instance.
        m_memberListInfo = memberListMonitor.memberListInfo.clone();

        // m_searchView must have been set by initForSearch before any event arrives. With no
        // query, the whole list replaces the items. With a query, the selection is updated against
        // all members and the search is run again, so the filtered list reflects the new data.
        if(TextUtils.isEmpty(m_searchView.getQuery())) {
            m_memberAdapter.updateList(m_memberListInfo.getAllMember());
        } else {
            m_memberAdapter.updateSelectList(m_memberListInfo.getAllMember());
            m_searchListUseCase.searchMemberList(m_memberListInfo, m_searchView.getQuery().toString(), false);
        }
    }

    /**
     * Keeps the field and the view in step. Every mode change goes through here except the restore
     * in onViewCreated, which sets both directly.
     */
    private void switchDispMode(int mode) {
        this.m_dispMode = mode;
        m_viewOperator.switchDispMode(mode);
    }

    public interface ViewOperator extends BaseFragmentPresenter.ViewOperator {
        void switchDispMode(int mode);
        void showChatRoomNameError(String errorText);
        void hideChatRoomNameError();
    }
}
