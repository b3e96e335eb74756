/*
 * Builds the screen for adding a member by ID to a chosen group, and passes its input to
 * AddMemberPresenter. onCreateView sets up the action bar with only the back control visible. It
 * gives the ID field and the group spinner to the presenter, wires the enter button, and then
 * restores the saved state. onSaveInstanceState keeps three values across re-creation: the typed
 * ID under "input_member", the visible error under "input_error", and the spinner position under
 * "select_group". The presenter shows or hides the error through showInputAlert and
 * hideInputAlert.
 */
package jp.ne.melriro.messenger.presentation.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.bases.BaseFragment;
import jp.ne.melriro.messenger.presentation.presenter.AddMemberPresenter;
import jp.ne.melriro.messenger.presentation.presenter.MainActivityPresenter;

public class AddMemberFragment extends BaseFragment<AddMemberPresenter, MainActivityPresenter>
                                    implements AddMemberPresenter.ViewOperator {
    private final static boolean LOG = true;
    private final static String TAG = "AddMemberFragment";

    private EditText m_etMemberEdit;
    private TextView m_tvAlert;
    private Spinner m_spGroup;
    private Button m_btEnter;
    /**
     * Kept as a field, unlike the other action-bar lookups, so the bar stays reachable after
     * onCreateView.
     */
    private View m_actionBar;

    @Override
    protected AddMemberPresenter createPresenter() {
        return new AddMemberPresenter(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_member, null);

        // タイトルバーの設定(タイトル)
        m_actionBar = v.findViewById(R.id.action_bar);
        ((TextView)m_actionBar.findViewById(R.id.action_bar_title)).setText(R.string.title_add_member);
        // タイトルバーの設定(イメージ)
        ((ImageView)m_actionBar.findViewById(R.id.action_bar_image)).setVisibility(View.GONE);
        // タイトルバーの設定(右)無効化
        ((ImageView)m_actionBar.findViewById(R.id.action_bar_tool_img)).setVisibility(View.INVISIBLE);
        ((TextView)m_actionBar.findViewById(R.id.action_bar_tool_btn)).setVisibility(View.GONE);
        // タイトルバーの設定(戻る)
        m_actionBar.findViewById(R.id.action_bar_back).setVisibility(View.VISIBLE);
        m_actionBar.findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, getString(R.string.log_add_member_back_btn_tapped), false);
                // Logs the tap first, then lets the presenter carry out the back navigation.
                m_presenter.onBackBtnTapped(v);
            }
        });

        // ユーザー追加入力画面
        m_etMemberEdit = (EditText) v.findViewById(R.id.member_add_id_edit);
        // Event登録
        m_presenter.setEditor(m_etMemberEdit);              // 入力欄イベント登録
        // 入力エラー
        m_tvAlert = (TextView) v.findViewById(R.id.member_add_alert);
        // Hidden by default; the presenter or the restore step below shows it through
        // showInputAlert.
        m_tvAlert.setVisibility(View.GONE);
        // グループ選択
        m_spGroup = (Spinner) v.findViewById(R.id.member_add_group_spinner);
        // The presenter fills the spinner before the restore step, so the saved position below
        // indexes into the presenter's group list.
        m_presenter.setGroupAdapter(m_spGroup);
        // 入力ボタン
        m_btEnter = (Button) v.findViewById(R.id.member_add_enter_button);
        m_btEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, getString(R.string.log_add_member_ok_btn_tapped, m_etMemberEdit.getText().toString()), false);
                // The group goes to the presenter as the text of the selected spinner item, not as
                // its position.
                m_presenter.onClickEnter(v, m_etMemberEdit, m_spGroup.getSelectedItem().toString());
            }
        });

        // 回転対応
        if (savedInstanceState != null) {
            // ID
            String strMember = savedInstanceState.getString("input_member");
            // Empty or missing saved IDs are skipped, so the field keeps its inflated content.
            if (!TextUtils.isEmpty(strMember)) m_etMemberEdit.setText(strMember);

            // エラーメッセージ表示有無
            String strError = savedInstanceState.getString("input_error");
            // Goes through showInputAlert, so a restored error looks the same as one the presenter
            // raised.
            if (!TextUtils.isEmpty(strError)) showInputAlert(strError);

            // 選択項目
            int nGroup = savedInstanceState.getInt("select_group");
            // getInt gives 0 when "select_group" is absent, so a bundle without that key selects
            // the first group.
            m_spGroup.setSelection(nGroup);
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {

        // メンバー名称を保存
        state.putString("input_member", m_etMemberEdit.getText().toString());
        // Only a visible alert is saved, so a previously hidden message is not shown again after
        // rotation.
        if (m_tvAlert.getVisibility() == View.VISIBLE && m_tvAlert.getText() != null)
            state.putString("input_error", m_tvAlert.getText().toString());

        // 選択項目を保存
        state.putInt("select_group", m_spGroup.getSelectedItemPosition());

        // All three keys are in the bundle before the superclass stores its own state.
        super.onSaveInstanceState(state);
    }

    /*
     // *** AddMemberPresenter.ViewOperator
      */

    @Override
    public void showInputAlert(String errString) {
        // Text is set before visibility, so the label never flashes an older message.
        m_tvAlert.setText(errString);
        m_tvAlert.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideInputAlert() {
        m_tvAlert.setVisibility(View.GONE);
    }

    /**
     * タイトルバーの設定（背景、左、中央、右）
     */
    @Override
    public void setTitleBar(String strBig, int imgLeft, boolean visLeft, int strRightNine, int strRightNormal, boolean visRight) {

    }
}
