/*
 * Hosts the member list screen: an action bar with a tool image, a search view, a swipe-to-refresh
 * member list, and a separate search result list with a button. The presenter receives these views
 * through initForSearch and setMemberListAdapter. Each change to the search text goes to the
 * presenter's showSearchMember, while submitting only logs. A pull-to-refresh starts the
 * presenter's refresh, updateMemberList stops the refresh indicator, and setTitleToolEnable shows
 * or hides the tool image.
 */
package jp.ne.melriro.messenger.presentation.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import jp.ne.quademex.MemberListView.MemberListView;
import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.bases.BaseFragment;
import jp.ne.melriro.messenger.presentation.presenter.MainActivityPresenter;
import jp.ne.melriro.messenger.presentation.presenter.MemberListPresenter;

/**
 * メンバー一覧画面を表示するためのFragmentクラス
 */
public class MemberListFragment extends BaseFragment<MemberListPresenter, MainActivityPresenter> implements MemberListPresenter.ViewOperator, SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener {

    // ログ
    private static final boolean LOG = true;

    // ログに関するTAG
    public static final String TAG = "MemberListFragment";

    /**
     * These fields are set in onCreateView and read later by onViewCreated, updateMemberList and
     * setTitleToolEnable, so those need the view created first.
     */
    View m_actionBar;
    SwipeRefreshLayout m_srl;
    MemberListView mlv;

    @Override
    protected MemberListPresenter createPresenter() {
        return new MemberListPresenter(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void setTitleBar(String title, int titleGravity, boolean imagePast, int tool_img, int tool_btn, boolean back_visible) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating against the container with attachToRoot false gives correct layout parameters
        // and leaves attaching the view to the fragment manager.
        View view = inflater.inflate(R.layout.fragment_member_list, container, false);

        m_actionBar = view.findViewById(R.id.action_bar);
        TextView tvTitle = m_actionBar.findViewById(R.id.action_bar_title);
        tvTitle.setText(R.string.title_member_list);
        tvTitle.setGravity(Gravity.CENTER);

        m_actionBar.findViewById(R.id.action_bar_image).setVisibility(View.GONE);

        m_actionBar.findViewById(R.id.action_bar_tool_img).setVisibility(View.VISIBLE);

        ((ImageView)m_actionBar.findViewById(R.id.action_bar_tool_img)).setImageResource(R.drawable.ic_tool_member_list);
        // Tool image taps go to the presenter together with the tapped view.
        m_actionBar.findViewById(R.id.action_bar_tool_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_presenter.onTappedTool(v);
            }
        });
        m_actionBar.findViewById(R.id.action_bar_tool_btn).setVisibility(View.GONE);

        // INVISIBLE hides the back button but keeps its space in the bar.
        m_actionBar.findViewById(R.id.action_bar_back).setVisibility(View.INVISIBLE);

        SearchView sv = (SearchView)view.findViewById(R.id.member_list_search);
        sv.setIconifiedByDefault(false);
        // The fragment itself handles query text events through onQueryTextSubmit and
        // onQueryTextChange.
        sv.setOnQueryTextListener(this);
        sv.setSubmitButtonEnabled(false);
        sv.setQueryHint(AppModule.getStr(R.string.hint_search_member));
        // getIdentifier resolves a resource by its name string and returns 0 when no such resource
        // exists.
        int id = sv.getContext().getResources().getIdentifier( "app:id/search_src_text", null, null);
        // 検索入力欄の AutoCompleteTextView を取得する
        AutoCompleteTextView autoComplete = sv.findViewById(id);
        // SearchView の0番目(子)のLinearLayoutを取得する
        LinearLayout ll1 = (LinearLayout)sv.getChildAt(0);
        // ↑ の ll1 の2番目(子)のLinearLayoutを取得する
        LinearLayout ll2 = (LinearLayout)ll1.getChildAt(2);
        // ↑ の ll2 の1番目(子)のLinearLayoutを取得する
        LinearLayout ll3 = (LinearLayout)ll2.getChildAt(1);
        // ↑ の ll3 の0番目(子)のAutoCompleteTextViewを取得する
        AutoCompleteTextView autoComplete2 = (AutoCompleteTextView)ll3.getChildAt(0);
        // autoComplete2 の テキストサイズを 標準テキスト(小)サイズに設定する
        autoComplete2.setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize( R.dimen.normal_text_s ) );

        m_srl = view.findViewById(R.id.member_list_swipe);
        m_srl.setOnRefreshListener(this);
        mlv = view.findViewById(R.id.member_list_mlv);
        mlv.setTextFilterEnabled(true);

        Button btList = view.findViewById(R.id.search_list_button);
        ListView lv = view.findViewById(R.id.search_list_slv);
        lv.setTextFilterEnabled(true);
        // The result list, search view and button are handed over together so the presenter can
        // coordinate the search UI.
        m_presenter.initForSearch(lv, sv, btList);

        // The presenter's setup runs only after every view and listener above is wired.
        m_presenter.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is attached in onViewCreated, once the view hierarchy has been returned.
        m_presenter.setMemberListAdapter(mlv);
    }

    @Override
    public void onRefresh() {
        // ログ出力
        if (LOG) {
            String strLog = getString(R.string.log_refreshed_member_list);
            LogUtil.writeLog(Constants.LOG_LEVEL.INF, strLog, false);
        }
        // Ending the spinner is left to updateMemberList, which calls setRefreshing(false).
        m_presenter.startRefreshMemberList();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if(LOG){
            Log.d(TAG, "onQueryTextSubmit() query = "+query);
        }
        // Returning false lets the SearchView apply its default submit handling; filtering is
        // driven by onQueryTextChange.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if(LOG){
            Log.d(TAG, "onQueryTextChange() newText = "+newText);
        }
        m_presenter.showSearchMember(newText);
        // Returning true marks the change as handled after the presenter updates the search
        // results for the new text.
        return true;
    }

    public void updateMemberList(int iCount) {
        m_srl.setRefreshing(false);
    }

    public void setTitleToolEnable(boolean enabled){
        if(enabled){
            m_actionBar.findViewById(R.id.action_bar_tool_img).setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE keeps the tool image's space, so the bar layout does not
            // shift when it is toggled.
            m_actionBar.findViewById(R.id.action_bar_tool_img).setVisibility(View.INVISIBLE);
        }
    }

}
