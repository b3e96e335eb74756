/*
 * Builds the screen for adding a group and hands the user's actions to AddGroupPresenter. The
 * presenter calls back through the ViewOperator methods to show or hide the input error and to
 * enable the enter button. onCreateView sets up the shared action bar with only the back control
 * visible, wires the name field and the enter button, and then restores state. The typed name and
 * any visible error survive re-creation because onSaveInstanceState writes them under the keys
 * "input_group" and "input_error", and onCreateView reads those same keys back.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.bases.BaseFragment;
import jp.ne.melriro.messenger.presentation.presenter.AddGroupPresenter;
import jp.ne.melriro.messenger.presentation.presenter.MainActivityPresenter;

public class AddGroupFragment extends BaseFragment<AddGroupPresenter, MainActivityPresenter>
        implements AddGroupPresenter.ViewOperator {
    private final static boolean LOG = true;
    private final static String TAG = "AddGroupFragment";

    private EditText m_etGroupName;
    private TextView m_tvErrorText;
    private Button m_btEnter;

    /**
     * Builds the presenter with this fragment as its ViewOperator, so the presenter can reach
     * showInputAlert, hideInputAlert and changeEnterState.
     */
    @Override
    protected AddGroupPresenter createPresenter() {
        return new AddGroupPresenter(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_group, null);

        // タイトルバーの設定(タイトル)
        View tmpBar = view.findViewById(R.id.action_bar);
        ((TextView) tmpBar.findViewById(R.id.action_bar_title)).setText(R.string.title_add_group);
        // タイトルバーの設定(イメージ)
        ((ImageView) tmpBar.findViewById(R.id.action_bar_image)).setVisibility(View.GONE);
        // タイトルバーの設定(右)無効化
        ((ImageView) tmpBar.findViewById(R.id.action_bar_tool_img)).setVisibility(View.INVISIBLE);
        ((TextView) tmpBar.findViewById(R.id.action_bar_tool_btn)).setVisibility(View.GONE);
        // タイトルバーの設定(戻る)
        tmpBar.findViewById(R.id.action_bar_back).setVisibility(View.VISIBLE);
        // The back control only logs the tap; the presenter decides what going back does.
        tmpBar.findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, getString(R.string.log_add_group_back_btn_tapped), false);
                m_presenter.onBackBtnTapped(view);
            }
        });

        // グループ名入力画面
        m_etGroupName = (EditText) view.findViewById(R.id.group_add_edit);
        // The field goes to the presenter before the saved text is put back below, so the
        // presenter already holds the field when setText runs.
        m_presenter.setEditor(m_etGroupName);
        m_tvErrorText = (TextView) view.findViewById(R.id.group_add_alert);
        // Starts hidden; it only appears through showInputAlert, either from the presenter or from
        // the restore step below.
        m_tvErrorText.setVisibility(View.GONE);
        // The bundle is non-null only when the fragment is re-created. TextUtils.isEmpty skips
        // both missing and empty values, so a blank saved name leaves the field as inflated.
        if (savedInstanceState != null) {
            String strGroup = savedInstanceState.getString("input_group");
            if (!TextUtils.isEmpty(strGroup)) m_etGroupName.setText(strGroup);
            String strError = savedInstanceState.getString("input_error");
            // Reuses showInputAlert so a restored error looks exactly like one raised by the
            // presenter.
            if (!TextUtils.isEmpty(strError)) showInputAlert(strError);
        }
        m_btEnter = (Button) view.findViewById(R.id.add_group_enter);
        m_btEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current field text is passed as a format argument, so the log line records
                // what was submitted.
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, getString(R.string.log_add_group_ok_btn_tapped, m_etGroupName.getText().toString()), false);
                m_presenter.onClickEnter(view, m_etGroupName);
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {

        // グループ名を保存
        state.putString("input_group", m_etGroupName.getText().toString());
        // The error is saved only while it is shown, so text left in a hidden alert is not brought
        // back after rotation.
        if (m_tvErrorText.getVisibility() == View.VISIBLE && m_tvErrorText.getText() != null)
            state.putString("input_error", m_tvErrorText.getText().toString());

        // The keys are written before the superclass call, so the superclass sees the bundle with
        // them already set.
        super.onSaveInstanceState(state);
    }

    /*
    // *** AddGroupPresenter.ViewOperator
     */

    @Override
    public void showInputAlert(String errString) {
        // Sets the text before making the view visible, so the old message never shows even
        // briefly.
        m_tvErrorText.setText(errString);
        m_tvErrorText.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideInputAlert() {
        m_tvErrorText.setVisibility(View.GONE);
    }

    /**
     * タイトルバーの設定（背景、左、中央、右）
     */
    @Override
    public void setTitleBar(String strBig, int imgLeft, boolean visLeft, int strRightNine, int strRightNormal, boolean visRight) {

    }

    @Override
    public void changeEnterState(boolean isEnter) {
        // Touches the button only when its state actually changes, so repeated calls with the same
        // value do nothing.
        if (m_btEnter.isEnabled() != isEnter)
            m_btEnter.setEnabled(isEnter);
    }

}
