/*
 * Shows one member's status icon, id, name and comment, and turns the message button on or off
 * depending on whether that member is offline. onCreateView inflates the layout and caches the
 * five views in fields. The presenter built by createPresenter later calls updateMemberView, so
 * that call is only valid after onCreateView has filled those fields. setMessageButton switches
 * the button's clickability and colours together. Only the enabled branch installs the click
 * listener, which logs the tap and forwards it to the presenter.
 */
package jp.ne.melriro.messenger.presentation.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.domain.entities.MemberInfo;
import jp.ne.melriro.messenger.domain.utils.LayoutUtils;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.bases.BaseFragment;
import jp.ne.melriro.messenger.presentation.presenter.MainActivityPresenter;
import jp.ne.melriro.messenger.presentation.presenter.MemberMenuPresenter;

/**
 * メンバーメニュー画面.
 */

public class MemberMenuFragment extends BaseFragment<MemberMenuPresenter,
		MainActivityPresenter> implements MemberMenuPresenter.ViewOperator {

	private static final String TAG = MemberMenuFragment.class.getSimpleName();
	private static final boolean LOG = true;

	/**
	 * ステータス画像.
	 */
	private ImageView m_ivStatus;

	/**
	 * ユーザID.
	 */
	private TextView m_tvUserId;

	/**
	 * ユーザ名.
	 */
	private TextView m_tvUserName;

	/**
	 * コメント.
	 */
	private TextView m_tvUserComment;

	/**
	 * メッセージボタン.
	 */
	private View m_vMessageButton;

	@Override
	public View onCreateView(LayoutInflater inflater,
							ViewGroup container, Bundle savedInstanceState) {

		View	view;

		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.layout_member_menu, container, false);

		// These fields stay null until this method runs; updateMemberView and setMessageButton
		// dereference them without checks.
		m_ivStatus = view.findViewById(R.id.status_image);
		m_tvUserId = view.findViewById(R.id.id_text);
		m_tvUserName = view.findViewById(R.id.name_text);
		m_tvUserComment = view.findViewById(R.id.comment_text);
		m_vMessageButton = view.findViewById(R.id.message_button);

		return view;
	}

	/**
	 * MemberMenuFragmentのプレゼンターを作成する.
	 * @return			MemberMenuFragmentのプレゼンター.
	 */
	@Override
	protected MemberMenuPresenter createPresenter() {
		return new MemberMenuPresenter(this);
	}

	@Override
	public void setTitleBar(String title, int tab, boolean dispTab, int dispToolImg,
								int dispToolBtn, boolean dispToolBtnEnable) {
		// 何もしない
	}

	@Override
	public void updateMemberView(MemberInfo memberInfo) {
		int imgResId;

		// LayoutUtils maps the member's status code to a drawable resource id for the status icon.
		imgResId = LayoutUtils.getStatusResource(memberInfo.getUserInfo().getStatus());
		m_ivStatus.setImageResource(imgResId);

		// The id is wrapped in spaced parentheses, so an id "u01" is shown as "( u01 )".
		m_tvUserId.setText("( " + memberInfo.getUserInfo().getId() + " )");

		String name = memberInfo.getUserInfo().getName();
		m_tvUserName.setText(name);

		String comment = memberInfo.getUserInfo().getComment();
		m_tvUserComment.setText(comment);

		// ステータス10の場合はメッセージボタンを無効にする
		setMessageButton(!(memberInfo.getUserInfo().getStatus() == Constants.Status.STATUS_OFFLINE));
	}

	/**
	 * メッセージボタンを設定する.
	 * @param enabled	有効状態.
	 */
	private void setMessageButton(boolean enabled) {
		// Clickability and focusability follow the enabled flag, so a disabled button neither
		// takes taps nor keyboard focus, while the colours below show the state.
		m_vMessageButton.setClickable(enabled);
		m_vMessageButton.setFocusable(enabled);
		if (enabled) {
			((ImageView)m_vMessageButton.findViewById(R.id.message_button_image))
					.setColorFilter(null);
			((TextView)m_vMessageButton.findViewById(R.id.message_button_text))
					.setTextColor(AppModule.getColorCode(R.color.app_text_normal));
			// findViewById on the button's own id returns the button itself. setOnClickListener
			// replaces any earlier listener, so repeated enabled updates do not stack handlers.
			m_vMessageButton.findViewById(R.id.message_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_direct_btn_tapped), false);
					// The tapped view is passed to the presenter, which handles opening the
					// message.
					m_presenter.onClickMessageButton(v);
				}
			});
		} else {
			((ImageView)m_vMessageButton.findViewById(R.id.message_button_image))
					.setColorFilter(AppModule.getColorCode(R.color.button_filter_disabled));
			((TextView)m_vMessageButton.findViewById(R.id.message_button_text))
					.setTextColor(AppModule.getColorCode(R.color.app_text_disable));
		}
	}
}
