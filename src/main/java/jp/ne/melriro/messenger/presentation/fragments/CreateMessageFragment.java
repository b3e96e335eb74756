/*
 * Shows the screen for picking members for a new message, and leaves the list contents and the
 * enter decision to CreateMessagePresenter. onCreateView sets up the action bar with only the back
 * control visible and finds the list, the enter button and the no-member label. onViewCreated then
 * hands the list to the presenter to fill. The presenter updates the button through
 * changeEnterState and the label through changeDispNoMember. Only the enter button's enabled state
 * is kept across re-creation, under "enter_state".
 */
package jp.ne.melriro.messenger.presentation.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.ne.quademex.SelectionListView.SelectionListView;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.bases.BaseFragment;
import jp.ne.melriro.messenger.presentation.presenter.CreateMessagePresenter;
import jp.ne.melriro.messenger.presentation.presenter.MainActivityPresenter;

public class CreateMessageFragment extends BaseFragment<CreateMessagePresenter, MainActivityPresenter>
        implements CreateMessagePresenter.ViewOperator {
    private final static boolean LOG = true;
    private final static String TAG = "CreateMessageFragment";

    private View m_actionBar;
    /**
     * Filled by the presenter in onViewCreated, not in onCreateView.
     */
    private SelectionListView m_slvMemberList;
    private Button m_btEnter;
    private TextView m_tvNoSelectionMember;

    @Override
    protected CreateMessagePresenter createPresenter() {
        return new CreateMessagePresenter(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_create_message, null);

        // タイトルバーの設定
        m_actionBar = v.findViewById(R.id.action_bar);
        // ***********************************左側
        ((TextView)m_actionBar.findViewById(R.id.action_bar_title)).setText(R.string.title_create_msg);
        // ***********************************中央
        ((ImageView)m_actionBar.findViewById(R.id.action_bar_image)).setVisibility(View.GONE);
        // ***********************************右側(非表示)
        ((ImageView)m_actionBar.findViewById(R.id.action_bar_tool_img)).setVisibility(View.INVISIBLE);
        ((TextView)m_actionBar.findViewById(R.id.action_bar_tool_btn)).setVisibility(View.GONE);
        // タイトルバーの設定(戻る)***********************************戻る
        m_actionBar.findViewById(R.id.action_bar_back).setVisibility(View.VISIBLE);
        m_actionBar.findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the tap, then the presenter handles going back.
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, getString(R.string.log_direct_back_btn_tapped), false);
                m_presenter.onTappedBackBtn(v);
            }
        });

        // ***********************************選択メンバー未選択
        m_tvNoSelectionMember = (TextView) v.findViewById(R.id.select_member_nothing);
        // メンバー一覧
        m_slvMemberList = (SelectionListView) v.findViewById(R.id.create_message_list);

        // 確定ボタン
        m_btEnter = (Button) v.findViewById(R.id.create_message_enter);
        // ***********************************決定ボタンイベント
        m_btEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, getString(R.string.log_direct_ok_btn_tapped), false);
                // The presenter reads the selection itself; no list data is passed with the tap.
                m_presenter.onTappedEnterBtn(v);
            }
        });
        // 参加者の有無を予め設定しておく
        if (savedInstanceState == null)
            m_btEnter.setEnabled(false);
        else
            m_btEnter.setEnabled(savedInstanceState.getBoolean("enter_state"));


        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {

        // 決定ボタン状態を保存
        state.putBoolean("enter_state", m_btEnter.isEnabled());

        super.onSaveInstanceState(state);
    }

    /**
     * Runs after onCreateView returns, so m_slvMemberList is already found when the presenter
     * attaches its adapter.
     */
    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        // *** Adapterの設定
        m_presenter.setAdapter(m_slvMemberList);

        super.onViewCreated(v, savedInstanceState);
    }

    /*
    // *** CreateMessagePresenter.ViewOperator
     */
    @Override
    public void changeEnterState(boolean isEnabled) {
        // Clickable is toggled along with enabled, so a disabled button also ignores taps.
        m_btEnter.setEnabled(isEnabled);
        m_btEnter.setClickable(isEnabled);
    }

    @Override
    public void changeDispNoMember(boolean isNoMember) {
        // For example, true shows the "nothing selected" label and false removes it from the
        // layout with GONE.
        if(isNoMember) m_tvNoSelectionMember.setVisibility(View.VISIBLE);
        else           m_tvNoSelectionMember.setVisibility(View.GONE);
    }

    /**
     * タイトルバーの設定（背景、左、中央、右）
     */
    @Override
    public void setTitleBar(String strBig, int imgLeft, boolean visLeft, int strRightNine, int strRightNormal, boolean visRight) {

    }
}
