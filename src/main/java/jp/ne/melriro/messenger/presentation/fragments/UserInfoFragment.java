/*
 * Builds the user info screen: a fixed action bar with only a title and a back button, plus the
 * ID, name, comment and status views. The fragment keeps no view fields. Each field view is looked
 * up once in onCreateView and handed to UserInfoPresenter.initializeView in a single call. Back
 * taps are written to the log and then forwarded to the presenter.
 */
package jp.ne.melriro.messenger.presentation.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.bases.BaseFragment;
import jp.ne.melriro.messenger.presentation.presenter.MainActivityPresenter;
import jp.ne.melriro.messenger.presentation.presenter.UserInfoPresenter;

/**
 * UserInfoFragment画面.
 */
public class UserInfoFragment extends BaseFragment<UserInfoPresenter, MainActivityPresenter> implements UserInfoPresenter.ViewOperator {

    private static final boolean LOG = true;
    private static final String TAG = UserInfoFragment.class.getSimpleName();

    @Override
    protected UserInfoPresenter createPresenter() {
        // Passes this fragment as the presenter's ViewOperator, so presenter callbacks such as
        // setTitleBar reach this class.
        return new UserInfoPresenter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Generate View
        View view = inflater.inflate(R.layout.fragment_user_info, container, false);

        // Action bar
        View actionBar = view.findViewById(R.id.action_bar);
        ((TextView) actionBar.findViewById(R.id.action_bar_title)).setText(R.string.title_user_info);
        ((ImageView) actionBar.findViewById(R.id.action_bar_image)).setVisibility(View.GONE);
        ((ImageView) actionBar.findViewById(R.id.action_bar_tool_img)).setVisibility(View.INVISIBLE);
        ((TextView) actionBar.findViewById(R.id.action_bar_tool_btn)).setVisibility(View.GONE);
        actionBar.findViewById(R.id.action_bar_back).setVisibility(View.VISIBLE);
        ((ImageView) actionBar.findViewById(R.id.action_bar_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs before forwarding, so the entry is written even if the presenter closes the
                // screen in onBackBtnTapped.
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, getString(R.string.log_prof_back_btn_tapped), false);
                m_presenter.onBackBtnTapped(v);
            }
        });

        // フィールド
        TextView tvId = (TextView) view.findViewById(R.id.user_info_id);
        // Name and comment are editable fields, each paired with its alert TextView, and they are
        // passed to the presenter in that pairing.
        EditText etName = (EditText) view.findViewById(R.id.user_info_name);
        TextView tvNameAlert = (TextView) view.findViewById(R.id.user_info_name_alert);
        EditText etComment = (EditText) view.findViewById(R.id.user_info_comment);
        TextView tvCommentAlert = (TextView) view.findViewById(R.id.user_info_comment_alert);
        View llStatus = view.findViewById(R.id.user_info_status);
        TextView tvStatus = (TextView) view.findViewById(R.id.user_info_status_text);
        ImageButton ibStatus = (ImageButton) view.findViewById(R.id.user_info_status_img);

        // Argument order must match initializeView's parameters. Several arguments are plain
        // TextViews (tvId, tvNameAlert, tvCommentAlert, tvStatus). Swapping two of them, such as
        // the two alerts, would still compile but wire each alert to the wrong field.
        m_presenter.initializeView(tvId, etName, tvNameAlert, etComment, tvCommentAlert,
                                   llStatus, tvStatus, ibStatus);

        return view;
    }

    @Override
    public void setTitleBar(String title, int title_icon, boolean title_visibility, int tool_icon, int tool_icon_visibility, boolean back_visibility) {

    }
}
