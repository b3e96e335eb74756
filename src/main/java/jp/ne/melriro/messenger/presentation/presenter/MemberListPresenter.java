/*
 * Runs the member list screen: it builds the member data, binds it to an expandable list, and runs
 * a separate flat search list over the same data. loadBundleData restores a MemberListInfo from
 * the repository and builds a MemberListUseCase, and setMemberListAdapter binds the use case's
 * section and cell lists to the list view, so loadBundleData must run first. List taps go to the
 * use case, which calls back into this presenter through the listener methods (updateView,
 * setExpand, showMemberMenu, showRequestMenu and so on). Server actions such as accepting or
 * rejecting requests, deleting and prohibiting go through the activity presenter with callbacks
 * that hide the progress bar. While resumed, EventBus member-list events merge fresh data into the
 * shared m_memberListInfo and rerun any active search.
 */
package jp.ne.melriro.messenger.presentation.presenter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.baoyz.actionsheet.ActionSheet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ne.quademex.MemberListView.CellItem;
import jp.ne.quademex.MemberListView.MemberListAdapter;
import jp.ne.quademex.MemberListView.MemberListView;
import jp.ne.quademex.MemberListView.SectionItem;
import jp.ne.quademex.SearchListView.SearchListAdapter;
import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.data.repository.RepositoryManager;
import jp.ne.melriro.messenger.domain.entities.MemberInfo;
import jp.ne.melriro.messenger.domain.entities.MemberListInfo;
import jp.ne.melriro.messenger.domain.entities.RequestInfo;
import jp.ne.melriro.messenger.domain.usecases.LoginUseCase;
import jp.ne.melriro.messenger.domain.usecases.MemberListUseCase;
import jp.ne.melriro.messenger.domain.usecases.SearchListUseCase;
import jp.ne.melriro.messenger.domain.utils.JsonProtocolUtils;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.adapter.CustomSpinnerAdapter;
import jp.ne.melriro.messenger.presentation.bases.BaseFragmentPresenter;
import jp.ne.melriro.messenger.presentation.monitor.LoginInfoMonitor;
import jp.ne.melriro.messenger.presentation.monitor.MemberListInfoMonitor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MemberListPresenter extends BaseFragmentPresenter<MemberListPresenter.ViewOperator, MainActivityPresenter>
        implements MemberListUseCase.MemberListViewUpdateListener, SearchListUseCase.SearchMemberListCallback {
    static final String TAG = "MemberListPresenter";
    /**
     * Gates most debug logging; a few Logger.d calls (focus, action sheet) ignore it and always
     * log.
     */
    private static final boolean LOG = true;

    //receive updated data
    MemberListUseCase m_memberListUseCase;
    /**
     * Created lazily by the first non-empty search and released and nulled in onDestroy, so it may
     * be null before any search.
     */
    private SearchListUseCase m_searchListUseCase;

    //display data
    private List<SectionItem> m_sectionList;
    /**
     * One inner list of cells per section, handed to the adapter together with m_sectionList;
     * updateView replaces both at once.
     */
    private List<List<CellItem>> m_cellList;
    /**
     * Shared model: restored in loadBundleData, replaced by updateExpand, merged in place by
     * MemberListInfoMonitor events, given to the activity presenter on pause and written to the
     * repository on save.
     */
    private MemberListInfo m_memberListInfo;

    //Member List View
    private MemberListView m_memberListView;
    /**
     * Null until setMemberListAdapter runs with a loaded model; updateView creates it on demand if
     * a refresh arrives first.
     */
    private MemberListAdapter m_memberAdapter;

    //Member Search View
    private ListView m_searchListView;
    private SearchView m_searchView;
    private Button m_cancelButton;
    private SearchListAdapter m_searchListAdapter;

    //REQUEST and MEMBER PopUp
    private View m_memberMenu, m_requestMenu;

    /**
     * In this code it is only filled from the saved-state bundle, so on a fresh start
     * analyzeOptions receives null here.
     */
    private HashMap<String, String> m_relatedLoginData;
    /**
     * Carries the action-sheet choice from onOtherButtonClick to onDismiss; reset to -1 once a
     * choice is handled, and onDismiss skips -1.
     */
    private int m_selectMenuIndex;

    public MemberListPresenter(ViewOperator viewOperator) {
        super(viewOperator);
    }

    public interface ViewOperator extends BaseFragmentPresenter.ViewOperator {
        void setTitleToolEnable(boolean isEnable);
        void updateMemberList(int errorCode);
    }

    @Override
    public void onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Both popup views are inflated once with no parent and reused; showRequestMenu rewires
        // their listeners each time, replacing the previous ones.
        m_memberMenu = inflater.inflate(R.layout.layout_member_menu, null);
        m_requestMenu = inflater.inflate(R.layout.layout_request_menu, null);
    }

    @Override
    protected void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The title tool is disabled only when the option is exactly "1"; writing "1".equals(res)
        // also covers a null result, which leaves the tool enabled.
        String res = JsonProtocolUtils.analyzeOptions("member_list_change_disable", m_relatedLoginData);
        m_viewOperator.setTitleToolEnable(!"1".equals(res));
    }

    @Override
    protected void onResume() {
        super.onResume();

        m_memberListView.requestFocus();

        // Registration is paired with the unregister in onPause, so events arrive only while the
        // screen is resumed; EventBus throws if the same subscriber is registered twice without
        // unregistering.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        // Hands the latest model, including expansion state changed through updateExpand, back to
        // the activity presenter before the screen leaves the foreground.
        if (m_activityPresenter != null) m_activityPresenter.updateMemberListInfo(m_memberListInfo);

        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //データ保存
        RepositoryManager repositoryManager = new RepositoryManager(AppModule.getContext(), null);
        // The model is saved to the repository rather than the bundle; loadBundleData reads it
        // back from there whenever a saved bundle is present.
        repositoryManager.saveMemberData(m_memberListInfo);

        // Only the login options map travels in the bundle, under the same "login_data" key that
        // loadBundleData reads.
        outState.putSerializable("login_data", m_relatedLoginData);

        //call super after saving data
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onDestroyView() {
        // Hides the keyboard that the search view may still hold before the views go away.
        m_activityPresenter.hideKeyboard(m_searchView);
        super.onDestroyView();
    }

    @Override
    protected void onDestroy() {
        if (m_searchListUseCase != null) {
            m_searchListUseCase.destroySearchUseCase();
            m_searchListUseCase = null;
        }

        super.onDestroy();
    }

    @Override
    public void loadBundleData(Bundle savedInstanceState) {
        if (LOG) Logger.d(TAG, "loadBundleData savedInstanceState = " + savedInstanceState);
        // With a saved bundle the repository copy replaces the model; on a fresh start the field
        // keeps whatever it already holds.
        if (savedInstanceState != null) {
            RepositoryManager repositoryManager = new RepositoryManager(AppModule.getContext(), null);
            m_memberListInfo = repositoryManager.loadMemberData();
        }

        // Falls back to an empty model when nothing was stored, so the use case and adapter always
        // receive a non-null MemberListInfo.
        if (m_memberListInfo == null) m_memberListInfo = new MemberListInfo(null, true, null, true, null, true);
        if (savedInstanceState != null) m_relatedLoginData = (HashMap<String, String>) savedInstanceState.getSerializable("login_data");
        String settingInfo = JsonProtocolUtils.analyzeOptions("member_list_change_disable", m_relatedLoginData);

        // The third argument mirrors the title-tool rule: option "1" gives false, and any other
        // value, including null, gives true.
        m_memberListUseCase = new MemberListUseCase(m_memberListInfo, false, !"1".equals(settingInfo));
        m_memberListUseCase.setUpdateListener(this);
        // The adapter is later built from these lists, so they have to be taken from the use case
        // before setMemberListAdapter runs.
        m_sectionList = m_memberListUseCase.getSections();
        m_cellList = m_memberListUseCase.getCells();
    }

    public void setMemberListAdapter(MemberListView memberListView) {
        m_memberListView = memberListView;
        // Without a model (loadBundleData not yet run) only the view reference is kept, and
        // updateView can build the adapter later.
        if (m_memberListInfo == null) return;

        m_memberAdapter = new MemberListAdapter(AppModule.getContext(), m_sectionList, m_cellList);

        //OnCellClickListenerのセット
        m_memberAdapter.setOnCellClickListener(new MemberListAdapter.OnCellClickListener() {
            @Override
            public void onCellClick(View v, CellItem cell) {
                if (LOG) Logger.d(TAG, "MemberListAdapter onCellClick()");
                m_memberListUseCase.onCellClick(cell);
            }

            @Override
            public void onOptionButtonClick(View v, int index, CellItem cell) {
                if (LOG) Logger.d(TAG, "MemberListAdapter onOptionButtonClick()");
                m_memberListUseCase.onOptionButtonClick(v, index, cell);
            }
        });

        // Expansion changes go to the use case, which reports the new model through updateExpand.
        m_memberAdapter.setOnChangeExpandListener(new MemberListAdapter.OnChangeExpandListener() {
            @Override
            public void onChangeExpand(boolean expand, SectionItem section) {
                m_memberListUseCase.onChangeExpand(expand, section);
            }
        });

        RepositoryManager repositoryManager = new RepositoryManager(AppModule.getContext(), null);
        Map<String, String> loginData = repositoryManager.loadRelatedLoginData();
        // The section icon gets a tap listener only when PRESENCE_CHATROOM_DISABLE is exactly "N";
        // a missing key, a missing map or any other value leaves the icon without one.
        if (loginData != null && loginData.get("PRESENCE_CHATROOM_DISABLE") != null) {
                String isChatroominvisible = loginData.get("PRESENCE_CHATROOM_DISABLE");
                if ("N".equals(isChatroominvisible)) {
                    m_memberAdapter.setOnSectionIconClickListener(new MemberListAdapter.OnSectionIconClickListener() {
                        @Override
                        public void onSectionIconClick(SectionItem section) {
                            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_chat_room_btn_tapped), false);
                            // Looks up the members of the tapped section by its item name and
                            // passes them to the chat-room creation screen.
                            m_activityPresenter.switchCreateChatRoomScreen(m_memberListInfo.getMemberList(section.getItemName()));
                        }
                    });
                }

        }

        // The adapter has to be attached before init, which sets up each section from
        // m_sectionList.
        m_memberListView.setAdapter(m_memberAdapter);

        m_memberListView.init(m_sectionList);
    }

    /**
     * Asks the activity presenter to reload members; the view gets 0 on success or the server
     * error code on failure, and failures also show a toast that includes the code.
     */
    public void startRefreshMemberList() {
        m_activityPresenter.requestMemberList(new LoginUseCase.SendCallback() {
            @Override
            public void onSuccess(String errorMessage) {
                m_viewOperator.updateMemberList(0);
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                String errorStr = AppModule.getStr(R.string.error_refreshed, errorCode);
                m_activityPresenter.showBasicToast(errorStr);
                m_viewOperator.updateMemberList(errorCode);
            }
        });
    }

    //===============================================================================
    // titleTool
    //===============================================================================
    public void onTappedTool(View anchor) {
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_tool_button_tapped), false);

        // The order of this array fixes the indexes that onOtherButtonClick reports, for example
        // index 1 for the add-group entry.
        final String[] sItems = new String[]
                {AppModule.getStr(R.string.menu_add_member), AppModule.getStr(R.string.menu_add_group), AppModule.getStr(R.string.menu_edit_group)};


        ActionSheet.ActionSheetListener actionSheetListener = new ActionSheet.ActionSheetListener() {
            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                Logger.d(TAG, "ActionSheet onDismiss");
                if (isCancel) return;

                // The chosen entry is matched by its text, not its position, and each text maps to
                // a screen key; index 1 leads to switchScreen("add_group").
                if (m_selectMenuIndex != -1) {
                    String selectItem = sItems[m_selectMenuIndex];
                    if (selectItem.equals(AppModule.getStr(R.string.menu_add_member))) {
                        Logger.d(TAG, "ActionSheet show add member");
                        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_selected_add_member), false);
                        m_activityPresenter.switchScreen("add_member");
                    } else if (selectItem.equals(AppModule.getStr(R.string.menu_add_group))) {
                        Logger.d(TAG, "ActionSheet show add group");
                        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_selected_add_group), false);
                        m_activityPresenter.switchScreen("add_group");
                    } else if (selectItem.equals(AppModule.getStr(R.string.menu_edit_group))) {
                        Logger.d(TAG, "ActionSheet show edit group");
                        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_selected_edit_group), false);
                        m_activityPresenter.switchScreen("edit_group");
                    }
                    m_selectMenuIndex = -1;
                }

            }

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                Logger.d(TAG, "ActionSheet onClick index = " + index);
                m_selectMenuIndex = index;
            }
        };

        m_activityPresenter.showActionSheet("member_list", sItems, actionSheetListener);
    }


    //===============================================================================
    // Member Search Process
    //===============================================================================
    public void initForSearch(ListView listView, SearchView searchView, Button cancelBtn) {
        // The search list and cancel button start hidden and the query loses focus, so the member
        // list shows first.
        m_searchView = searchView;
        m_cancelButton = cancelBtn;
        m_searchListView = listView;
        m_searchView.clearFocus();

        m_cancelButton.setVisibility(View.GONE);
        m_searchListView.setVisibility(View.GONE);

        // The cancel button is visible only while the query field has focus.
        m_searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    Logger.d(TAG, "onFocusChange() not Foucsed()");

                    m_cancelButton.setVisibility(View.GONE);
                } else {
                    Logger.d(TAG, "onFocusChange() Foucsed");
                    m_cancelButton.setVisibility(View.VISIBLE);
                }
            }
        });


        // Cancel brings the member list back, clears the query without submitting it, and drops
        // focus so the cancel button hides again.
        m_cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "onFocusChange() Foucsed");
                m_cancelButton.setVisibility(View.GONE);
                m_activityPresenter.hideKeyboard(m_searchView);
                m_searchListView.setVisibility(View.GONE);
                m_memberListView.setVisibility(View.VISIBLE);

                m_searchView.setQuery("", false);
                m_searchView.clearFocus();
            }
        });
    }

    public void showSearchMember(String searchText) {
        //テキストなし
        if (TextUtils.isEmpty(searchText)) {
            Logger.d(TAG, "showSearchMember() key is empty.");

            //メンバーリスト表示
            m_memberListView.setVisibility(View.VISIBLE);
            m_searchListView.setVisibility(View.GONE);
            return;
        }

        if (m_searchListUseCase == null) m_searchListUseCase = new SearchListUseCase(this);

        // The refresh from onEvent passes false here instead of true.
        m_searchListUseCase.searchMemberList(m_memberListInfo, searchText, true);
    }


    @Override
    public void onSearchFinished(String keyword, List<MemberInfo> searchList) {
        // The result is turned into adapter cells here; the list views are changed only in the
        // block posted to the main looper.
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_search_member, keyword), false);
        List<jp.ne.quademex.SearchListView.CellItem> adapterList = m_searchListUseCase.getCellItems(searchList);

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            // If the query was cleared before this block runs, the result is dropped so it cannot
            // hide the member list that the empty-text path just brought back.
            if (m_searchView.getQuery().length() == 0) return;

            // The first result creates the adapter and its listeners; later results only refresh
            // the rows of the same adapter.
            if (m_searchListAdapter == null) {
                m_searchListAdapter = new SearchListAdapter(AppModule.getContext(), adapterList);
                m_searchListAdapter.setOnCellClickListener(new SearchListAdapter.OnCellClickListener() {
                    @Override
                    public void onCellClick(View v, jp.ne.quademex.SearchListView.CellItem cell) {
                        if (LOG) Logger.d(TAG, "showSearchMember() onCellClick()");

                        m_activityPresenter.hideKeyboard(null);
                        // A tapped search result opens the same member menu as the main list,
                        // looked up by the cell's id.
                        showMemberMenu(cell.getId());
                      }

                    @Override
                    public void onOptionButtonClick(View v, int index, jp.ne.quademex.SearchListView.CellItem cell) {
                        if (LOG) Logger.d(TAG, "showSearchMember() onOptionButtonClick()");
                        // The search cell is wrapped in a member-list CellItem with its id and
                        // user name, so the use case's option handler serves both lists.
                        m_memberListUseCase.onOptionButtonClick(v, index, new CellItem(cell.getId(), cell.getUserName()));
                    }
                });

                m_searchListView.setAdapter(m_searchListAdapter);
            } else {
                m_searchListAdapter.refreshSearchList(adapterList);
            }

            // The two lists swap visibility, so only one of them shows at a time.
            m_memberListView.setVisibility(View.GONE);
            m_searchListView.setVisibility(View.VISIBLE);
        });

    }

    //===============================================================================
    // Member List Process
    //===============================================================================

    /**
     * MemberListAdapter更新処理
     * @param sectionList   セクションのリスト
     * @param cellList      セクション内のセル情報リスト
     */
    @Override
    public void updateView(List<SectionItem> sectionList, List<List<CellItem>> cellList) {
        if (LOG) Logger.d(TAG, "memberList updateView()");

        // The lists are stored before the adapter is built, because setMemberListAdapter reads
        // these fields.
        m_sectionList = sectionList;
        m_cellList = cellList;
        if (m_memberAdapter == null) {
            setMemberListAdapter(m_memberListView);
        }
        m_memberAdapter.notifyDataSetChanged();
        // The list keeps its open groups by position: init gives each section its own state again.
        m_memberListView.init(m_sectionList);
    }

    @Override
    public void updateExpand(MemberListInfo memberInfo) {
        if (LOG) Logger.d(TAG, "updateExpand");

        // Replaces the reference, so later saves, searches and popups use the model with the new
        // expansion state.
        m_memberListInfo = memberInfo;
    }

    @Override
    public void setExpand(int position, boolean isExpand) {
        // Passes the use case's expansion decision for one section position straight to the list
        // view.
        m_memberListView.setExpand(position, isExpand);
    }

    //===============================================================================
    // PopUp Process
    //===============================================================================

    @Override
    public void showUserInfo() {
        if (LOG) Logger.d(TAG, "showUserInfo");
        // Without the activity presenter there is nothing to switch screens with, so the call does
        // nothing.
        if (m_activityPresenter == null) return;

        m_activityPresenter.hideKeyboard(m_searchView);
        m_activityPresenter.switchScreen("user_info");
    }

    @Override
    public void showRequestMenu(final String id, final String name) {
        if (LOG) Logger.d(TAG, "showRequestMenu id = " + id);
        m_activityPresenter.hideKeyboard(m_searchView);
        // The popup text is built from the requester's name and id and written into the reused
        // request view.
        String msg = AppModule.getStr(R.string.info_request_menu, name, id);
        TextView text = m_requestMenu.findViewById(R.id.info_text);
        text.setText(msg);

        //Spinnerに選択リストセット
        List<String> groupNameList = m_memberListInfo.getGroupNameList();
        CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(AppModule.getContext(), android.R.layout.simple_spinner_item, groupNameList);
        ((Spinner)m_requestMenu.findViewById(R.id.group_select_list)).setAdapter(adapter);
        ((Spinner)m_requestMenu.findViewById(R.id.group_select_list)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (LOG) Logger.d(TAG, "Spinner item select i = " + String.valueOf(i));
            }

            @Override public void onNothingSelected(AdapterView<?> adapterView) {
                if (LOG) Logger.d(TAG, "Spinner Nothing selected");

            }
        });

        //ボタンイベント
        final View acceptButton = m_requestMenu.findViewById(R.id.approval_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_accepted_member_req, id), false);
                m_activityPresenter.showProgressBar();
                String selectedGroup = ((Spinner)m_requestMenu.findViewById(R.id.group_select_list)).getSelectedItem().toString();
                RequestInfo req = m_memberListInfo.getRequestInfo(id);
                if (req != null) {
                    req.setStatus(RequestInfo.STATUS_CONFIRMED);
                    acceptButton.setClickable(false);

                    //承認関係
                    m_activityPresenter.updateRequest(selectedGroup, req, new LoginUseCase.SendCallback() {
                        @Override
                        public void onSuccess(String errorMessage) {
                            if (LOG) Logger.d(TAG, "updateRequest onSuccess");
                            m_activityPresenter.hideProgressBar(false);
                            acceptButton.setClickable(true);

                        }

                        @Override
                        public void onError(String errorMessage, int errorCode) {
                            if (LOG) Logger.d(TAG, "updateRequest onError code = " + errorCode);
                            m_activityPresenter.hideProgressBar(false);
                            String errorStr = AppModule.getStr(R.string.error_request_permit, errorCode);
                            m_activityPresenter.showBasicAlert(errorStr);
                            acceptButton.setClickable(true);
                        }
                    });
                }
                // The popup closes right after the request is sent, without waiting for the server
                // result; the callback hides the progress bar and re-enables the button.
                m_activityPresenter.hidePopupInfo("member_list");
            }
        });
        final View rejectButton = m_requestMenu.findViewById(R.id.reject_button);
        // Rejecting follows the same steps as accepting but sends no group (null) and the rejected
        // status.
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_reject_member_req, id), false);
                m_activityPresenter.showProgressBar();
                RequestInfo req = m_memberListInfo.getRequestInfo(id);
                if (req != null) {
                    req.setStatus(RequestInfo.STATUS_REJECTED);
                    rejectButton.setClickable(false);

                    //拒否関係
                    m_activityPresenter.updateRequest(null, req, new LoginUseCase.SendCallback() {
                        @Override
                        public void onSuccess(String errorMessage) {
                            if (LOG) Logger.d(TAG, "updateRequest onSuccess");
                            m_activityPresenter.hideProgressBar(false);
                            rejectButton.setClickable(true);
                        }

                        @Override
                        public void onError(String errorMessage, int errorCode) {
                            if (LOG) Logger.d(TAG, "updateRequest onError code = " + errorCode);
                            m_activityPresenter.hideProgressBar(false);
                            String errorStr = AppModule.getStr(R.string.error_request_reject, errorCode);
                            m_activityPresenter.showBasicAlert(errorStr);
                            rejectButton.setClickable(true);
                        }
                    });
                }
                m_activityPresenter.hidePopupInfo("member_list");
            }
        });

        m_activityPresenter.showPopupInfo("member_list", m_requestMenu);

    }

    /**
     * メンバーメニュー画面表示処理
     * @param id    選択されたメンバーのUSER_ID
     */
    @Override
    public void showMemberMenu(String id) {
        if (LOG) Logger.d(TAG, "showMemberMenu id = " + id);

        m_activityPresenter.hideKeyboard(m_searchView);

        // An id that is not in the model logs and returns, so no menu opens.
        MemberInfo mem = m_memberListInfo.getMemberInfo(id);
        if (mem == null) {
            if (LOG) Logger.d(TAG, "showMemberMenu メンバーみつからないよ");
            return;
        }
        m_activityPresenter.showMemberMenu(mem);
    }

    @Override
    public void showProhibitDialog(final String id) {
        if (LOG) Logger.d(TAG, "showProhibitDialog id = " + id);

        m_activityPresenter.hideKeyboard(m_searchView);
        //メッセージ内容セット
        String dialogMsg = AppModule.getStr(R.string.alert_prohibit_member, m_memberListInfo.getMemberName(id));

        //メッセージ表示
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_activityPresenter.showProgressBar();
                // Both outcomes only hide the progress bar; unlike delete, a failure shows no
                // alert.
                m_activityPresenter.prohibitMember(id, new LoginUseCase.SendCallback() {
                    @Override
                    public void onSuccess(String errorMessage) {
                        if (LOG) Logger.d(TAG, "prohibitMember onSuccess");
                        m_activityPresenter.hideProgressBar(false);
                    }

                    @Override
                    public void onError(String errorMessage, int errorCode) {
                        if (LOG) Logger.d(TAG, "prohibitMember onError code = " + errorCode);
                        m_activityPresenter.hideProgressBar(false);
                    }
                });

            }
        };
        m_activityPresenter.showDialog(null, dialogMsg, listener, null);
    }

    @Override
    public void showDeleteDialog(final String id, final View view) {
        if (LOG) Logger.d(TAG, "showDeleteDialog id = " + id);

        m_activityPresenter.hideKeyboard(m_searchView);
        final String memberName =  m_memberListInfo.getMemberName(id);
        //メッセージ内容セット
        String dialogMsg = AppModule.getStr(R.string.alert_delete_member, memberName);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row view stays disabled after a successful delete and is re-enabled only
                // when the server reports an error, which also shows an alert naming the member
                // and the code.
                view.setEnabled(false);
                m_activityPresenter.showProgressBar();
                m_activityPresenter.deleteMember(id, new LoginUseCase.SendCallback() {
                    @Override
                    public void onSuccess(String errorMessage) {
                        if (LOG) Logger.d(TAG, "deleteMember onSuccess");
                        m_activityPresenter.hideProgressBar(false);
                    }

                    @Override
                    public void onError(String errorMessage, int errorCode) {
                        if (LOG) Logger.d(TAG, "deleteMember onError + code = " + errorCode);
                        m_activityPresenter.hideProgressBar(false);
                        String errorStr = AppModule.getStr(R.string.error_delete_member, memberName, errorCode);
                        m_activityPresenter.showBasicAlert(errorStr);
                        view.setEnabled(true);
                    }
                });
            }
        };

        m_activityPresenter.showDialog(null, dialogMsg, listener, null);
    }


    //===============================================================================
    // EventBus
    //===============================================================================
    @Subscribe
    public void onEvent(LoginInfoMonitor loginInfMonitor) {
        // Login updates are only logged here; nothing on this screen changes.
        if (LOG) Logger.d(TAG, "onEvent loginInfMonitor");
    }


    @Subscribe
    public void onEvent(MemberListInfoMonitor memberListMonitor) {
        if (LOG) Logger.d(TAG, "onEvent memberListMonitor");
        // The new data is copied into the existing model instead of replacing it, so the object
        // the use case was built with stays current before it is told to update.
        m_memberListInfo.setUserInfo(memberListMonitor.memberListInfo.getUserInfo());
        m_memberListInfo.setRequestList(memberListMonitor.memberListInfo.getRequestList());
        m_memberListInfo.setMemberList(memberListMonitor.memberListInfo.getMemberList());
        m_memberListUseCase.updateMemberListInfo(m_memberListInfo);

        // The search is rerun only if the search list has been shown before and the query still
        // has text, so visible results reflect the new data.
        if (m_searchListAdapter != null &&
                !TextUtils.isEmpty(m_searchView.getQuery())) {
            String searchText = m_searchView.getQuery().toString();
            m_searchListUseCase.searchMemberList(m_memberListInfo, searchText, false);
        }


    }
}
