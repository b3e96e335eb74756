/*
 * Room settings screen with two panels in one layout: a settings list and a room-name editor,
 * swapped by switchDispMode. onCreateView sets up the toolbar, wires the back button and hides the
 * name error. The presenter then calls setCellLayout to enable or grey out cells from the room
 * kind and permissions. It calls showChatRoomNameError and hideChatRoomNameError for name
 * validation, and switchDispMode to change panels. Each of these looks views up through getView()
 * and returns without effect when the view no longer exists. Activity results are passed on to the
 * presenter.
 */
package jp.ne.melriro.messenger.presentation.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.bases.BaseFragment;
import jp.ne.melriro.messenger.presentation.presenter.MainActivityPresenter;
import jp.ne.melriro.messenger.presentation.presenter.RoomSettingPresenter;

/**
 * ルーム設定画面.
 */

public class RoomSettingFragment extends BaseFragment<RoomSettingPresenter, MainActivityPresenter>
		implements RoomSettingPresenter.ViewOperator {


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With a null parent, the layout params on the XML root are not applied against a
		// container.
		View rootView = inflater.inflate(R.layout.fragment_room_setting, null);

		TextView titleBar = rootView.findViewById(R.id.action_bar_title);

		// The initial title is title_settings. switchDispMode(0) later replaces it with
		// title_room_settings.
		titleBar.setText(R.string.title_settings);
		rootView.findViewById(R.id.action_bar_back).setVisibility(View.VISIBLE);


		rootView.findViewById(R.id.action_bar_back).setOnClickListener(view -> {
			// The back tap goes to the presenter, which decides whether to leave the screen or
			// return from the name editor.
			m_presenter.onTappedBackBtn(view);
		});
		rootView.findViewById(R.id.action_bar_image).setVisibility(View.GONE);
		rootView.findViewById(R.id.action_bar_tool_img).setVisibility(View.GONE);
		rootView.findViewById(R.id.action_bar_tool_btn).setVisibility(View.INVISIBLE);
		// The name error starts hidden and is shown only through showChatRoomNameError.
		rootView.findViewById(R.id.chat_room_name_alert).setVisibility(View.GONE);

		return rootView;
	}

	/**
	 * RoomSettingFragmentのプレゼンターを作成する.
	 * @return			RoomSettingFragmentのプレゼンター.
	 */
	@Override
	protected RoomSettingPresenter createPresenter() {
		return new RoomSettingPresenter(this);
	}

	@Override
	public void setTitleBar(String s, int i, boolean b, int i1, int i2, boolean b1) {
		// 何もしない
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super runs first, and the presenter then receives every result whatever its requestCode.
        m_presenter.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * 各セルのレイアウトを設定する.
	 * @param isChatRoom チャットルームか
	 * @param canShare メッセージ共有可
	 * @param canChangeName 名称変更可
	 */
	@Override
	public void setCellLayout(boolean isChatRoom, boolean canShare, boolean canChangeName) {

		// getView() is null before onCreateView or after the view is destroyed. In that case no
		// cell is changed.
		final View rootView = getView();

		if (rootView == null) {
			return;
		}

		// A chat room shows the withdrawal label and the room-name row. Any other room shows the
		// leave label, and its name section is removed.
		if (isChatRoom) {
			((TextView)rootView.findViewById(R.id.leave_text)).setText(R.string.text_withdrawal);
			if (canChangeName) {
				// Only rooms whose name may be changed get a listener on the name row. Otherwise
				// the row is greyed and disabled.
				rootView.findViewById(R.id.setting_chat_room_name).setOnClickListener(view -> {
					LogUtil.writeLog(Constants.LOG_LEVEL.INF, this.getString(R.string.log_selected_chat_room_name), false);
					m_presenter.onTappedEditRoomName(view);
				});
				((TextView)rootView.findViewById(R.id.chat_room_text))
						.setTextColor(AppModule.getColorCode(R.color.app_text_normal));
				// The edit field is captured once and passed on every OK tap, so the presenter
				// reads the text current at that moment.
				EditText editText = rootView.findViewById(R.id.chat_room_name_edit);
				rootView.findViewById(R.id.edit_chat_room_name_enter).setOnClickListener(
						new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						m_presenter.onTappedOkBtn(view, editText);
					}
				});
			} else {
				((TextView)rootView.findViewById(R.id.chat_room_text))
						.setTextColor(AppModule.getColorCode(R.color.grey300));
				rootView.findViewById(R.id.setting_chat_room_name).setEnabled(false);
			}
		} else {
			((TextView)rootView.findViewById(R.id.leave_text)).setText(R.string.text_leave);
			rootView.findViewById(R.id.setting_chat_room_name_base).setVisibility(View.GONE);
		}

		// Sharing is wired and shown in normal colour only when canShare is set. Otherwise its row
		// is greyed and disabled.
		if (canShare) {
			rootView.findViewById(R.id.setting_share).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					m_presenter.onTappedMessageShare(view);
				}
			});
			((TextView)rootView.findViewById(R.id.share_text))
					.setTextColor(AppModule.getColorCode(R.color.app_text_normal));
		} else {
			((TextView)rootView.findViewById(R.id.share_text))
					.setTextColor(AppModule.getColorCode(R.color.grey300));
			rootView.findViewById(R.id.setting_share).setEnabled(false);
		}

		// The leave row is disabled only for a chat room whose name can't be changed. Examples:
		// (chat room, no rename) greys it; (chat room, rename) and any non-chat room enable it.
		if (isChatRoom && !canChangeName) {
			((TextView)rootView.findViewById(R.id.leave_text))
					.setTextColor(AppModule.getColorCode(R.color.grey300));
			rootView.findViewById(R.id.setting_leave).setEnabled(false);
		} else {
			rootView.findViewById(R.id.setting_leave).setOnClickListener(view -> {
				LogUtil.writeLog(Constants.LOG_LEVEL.INF, this.getString(R.string.log_left_talk_room), false);
				// The tap is logged first, then forwarded to the presenter.
				m_presenter.onTappedLeave(view);
			});
			((TextView) rootView.findViewById(R.id.leave_text)).setTextColor(AppModule.getColorCode(R.color.button_member_delete));
		}

	}

	/**
	 * ルーム名称にエラーがある場合、エラーを画面に表示する.
	 * @param error エラーメッセージ
	 */
	@Override
	public void showChatRoomNameError(String error) {
		final View rootView = getView();

		if (rootView != null) {

			TextView chatRoomName = rootView.findViewById(R.id.chat_room_name_alert);
			chatRoomName.setText(error);
			// The alert reuses the view hidden in onCreateView and shows the given text until
			// hideChatRoomNameError runs.
			chatRoomName.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * エラーを非表示にする.
	 */
	@Override
	public void hideChatRoomNameError() {
		final View rootView = getView();

		if (rootView != null) {
			// GONE also removes the alert's space from the layout.
			rootView.findViewById(R.id.chat_room_name_alert).setVisibility(View.GONE);
		}
	}

	/**
	 * ディスプレイモードを切り替える.
	 * @param mode 遷移モード(0:設定, 1:ルーム名編集)
	 * @param chatRoomName ルーム名
	 */
	@Override
	public void switchDispMode(int mode, String chatRoomName) {

		final View rootView = getView();

		// もうすでに存在しない画面なら何もしない
		if (rootView == null) {
			return;
		}

		// Mode 0 shows the settings panel and mode 1 shows the name editor; any other value
		// changes nothing. For example, mode 1 with "Team" hides the settings, shows the editor
		// and fills the field with "Team".
		if (mode == 0) {
			getView().findViewById(R.id.edit_room_name_base).setVisibility(View.GONE);
			getView().findViewById(R.id.setting_base).setVisibility(View.VISIBLE);
			((TextView)getView().findViewById(R.id.action_bar_title))
					.setText(R.string.title_room_settings);
		} else if (1 == mode) {
			getView().findViewById(R.id.setting_base).setVisibility(View.GONE);
			// Only mode 1 writes the room name into the edit field. Mode 0 leaves the field's text
			// as it was.
			getView().findViewById(R.id.edit_room_name_base).setVisibility(View.VISIBLE);
			((TextView)getView().findViewById(R.id.action_bar_title))
					.setText(R.string.title_chat_room_name);
			((EditText)getView().findViewById(R.id.chat_room_name_edit)).setText(chatRoomName);
		}
	}
}
