/*
 * Lists members that can be invited to a talk, with a back button, a label shown when there are no
 * members, and an enter button. The presenter attaches the list's adapter and drives this view
 * through changeEnterState and changeDispNoMember. Back and enter taps go straight to the
 * presenter. The enter button's enabled state is saved under ENTER_STATE and restored on
 * recreation, and it starts disabled on first creation.
 */
package jp.ne.melriro.messenger.presentation.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.ne.quademex.SelectionListView.SelectionListView;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.presentation.bases.BaseFragment;
import jp.ne.melriro.messenger.presentation.presenter.MainActivityPresenter;
import jp.ne.melriro.messenger.presentation.presenter.TalkInvitationPresenter;

/**
 *	既存メンバー一覧Fragmentクラス
 */
public class TalkInvitationFragment extends BaseFragment<TalkInvitationPresenter, MainActivityPresenter> implements TalkInvitationPresenter.ViewOperator {
	/*
	 *	定数
	 */
	private static final String	TAG							= "TalkInvitationFragment";
	private static final boolean LOG						= true;							// ログ出力．falseにするとログを出力しない

	// Protected Method -------------------------------------------------------

	@Override
	protected TalkInvitationPresenter createPresenter()
	{
		// The new presenter gets this fragment as its ViewOperator, and changeEnterState and
		// changeDispNoMember are reached through it.
		return new TalkInvitationPresenter(this);
	}

	// Public Method ----------------------------------------------------------

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate( R.layout.fragment_talk_invitation, null);

		// アクションバーを設定
		View actionBar = view.findViewById(R.id.action_bar);
		TextView title = (TextView)actionBar.findViewById(R.id.action_bar_title);
		title.setText(R.string.title_chat_invitation);
		((ImageView)actionBar.findViewById(R.id.action_bar_image)).setVisibility(View.GONE);
		((ImageView)actionBar.findViewById(R.id.action_bar_tool_img)).setVisibility(View.INVISIBLE);
		((TextView)actionBar.findViewById(R.id.action_bar_tool_btn)).setVisibility(View.GONE);

		// The back button's visibility is the only action bar control that setTitleBar would
		// affect, but it is set here because that method does nothing on this screen.
		actionBar.findViewById(R.id.action_bar_back).setVisibility(View.VISIBLE);
		actionBar.findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_presenter.onTappedBackBtn(v);
		}
		});

		// メンバー表示ない場合の表示
		m_tvNoSelectionMember = (TextView)view.findViewById(R.id.select_member_nothing);
		// メンバー表取得
		SelectionListView invitationListView = (SelectionListView)view.findViewById(R.id.chat_invitation_list);
		// The presenter attaches the adapter to this list. m_tvNoSelectionMember is set just
		// before this call, and m_btEnter just after it.
		m_presenter.setAdapter(invitationListView);

		// 決定ボタンの押下イベント設定を行う
		m_btEnter = (Button)view.findViewById(R.id.chat_invitation_enter);
		m_btEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			m_presenter.onClickEnter(v);
		}
		});

		// 復元？
		if(savedInstanceState == null){  //新規時のみ未生成でOK
			// On first creation the button stays disabled until the presenter calls
			// changeEnterState(true).
			m_btEnter.setEnabled(false);  //決定ボタン無効化
		} else {
			// Bundle.getBoolean returns false when the key is missing, so a saved state without
			// ENTER_STATE also leaves the button disabled.
			m_btEnter.setEnabled(savedInstanceState.getBoolean(ENTER_STATE));  //決定ボタン設定の復元
		}
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The enabled flag is saved so the restore in onCreateView can bring it back after
		// recreation.
		outState.putBoolean(ENTER_STATE, m_btEnter.isEnabled());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void changeEnterState(boolean enabled) {
		// The presenter sets the enabled state through this method, and onSaveInstanceState reads
		// it back to save it.
		m_btEnter.setEnabled(enabled);
	}

	@Override
	public void changeDispNoMember(boolean isNothingMember) {
		// GONE removes the label from the layout when there are members, rather than only hiding
		// it.
		if (isNothingMember) m_tvNoSelectionMember.setVisibility(View.VISIBLE);
		else m_tvNoSelectionMember.setVisibility(View.GONE);
	}

	/**
	 * The body is empty because the title and buttons are fixed in onCreateView, so the
	 * presenter's call changes nothing here.
	 */
	@Override
	public void setTitleBar(String title, @DrawableRes int back, boolean isImageVisible, @DrawableRes int toolImage,
							int tool, boolean displayLabel) {

	}


	// Private Field  ---------------------------------------------------------
	private Button m_btEnter;
	/**
	 * Set in onCreateView, and only changeDispNoMember changes it.
	 */
	private TextView m_tvNoSelectionMember;

	// 状態保存用
	private static final String ENTER_STATE = "enter_state";
}
