/*
 * Message list screen: a pull-to-refresh list with an empty-state notice and a toolbar tool icon
 * that opens a slide-down "create" menu over a dimming shadow. onCreateView sets up the toolbar,
 * hides unused menu entries and search widgets, and registers the fragment as the refresh
 * listener. onViewCreated then hands the ListView to the presenter, which fills it. The presenter
 * drives the screen through changeDispNoMessage, updateMessageList, showMenu and hideMenu. The
 * tool icon's selected state is the shared "menu open" flag. Its clickability is turned off during
 * each open or close animation and restored when the shadow fade ends.
 */
package jp.ne.melriro.messenger.presentation.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.bases.BaseFragment;
import jp.ne.melriro.messenger.presentation.presenter.MainActivityPresenter;
import jp.ne.melriro.messenger.presentation.presenter.MessageListPresenter;

/**
 * チャットルーム画面.
 */

public class MessageListFragment extends BaseFragment<MessageListPresenter,
		MainActivityPresenter> implements MessageListPresenter.ViewOperator,
		SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener{

	public static final String TAG = MessageListFragment.class.getSimpleName();
	private static final boolean LOG = true;

	/**
	 * メニュー表示時アニメーションの再生時間.
	 */
	private static final int DURATION_SLIDE = 300;

	/**
	 * メニュー表示時の背景シャドウのアニメーション再生時間.
	 */
	private static final int DURATION_SHOW = 400;

	/**
	 * メニュー非表示時の背景シャドウのアニメーション再生時間.
	 */
	private static final int DURATION_HIDE = 200;

	/**
	 * スワイプで更新機能を束ねたView.
	 */
	private SwipeRefreshLayout m_srl;

	/**
	 * 伝言がない場合のメッセージView.
	 */
	private View m_noMessage;

	/**
	 * ツールバー.
	 */
	private View m_actionBar;

	/**
	 * 作成メニュー
	 */
	private View m_menu;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		// Inflated without attaching; the fragment framework adds the view to the container.
		final View view = inflater.inflate(R.layout.fragment_message_list,
				container, false);

		// ツールバー
		m_actionBar = view.findViewById(R.id.action_bar);
		((TextView) m_actionBar.findViewById(R.id.action_bar_title))
				.setText(R.string.title_message_list);
		((TextView) m_actionBar.findViewById(R.id.action_bar_title))
				.setGravity(Gravity.CENTER);
		// The toolbar shows a centred title and the create-message tool icon. The image and tool
		// button are removed from the layout.
		m_actionBar.findViewById(R.id.action_bar_image)
				.setVisibility(View.GONE);
		m_actionBar.findViewById(R.id.action_bar_tool_img)
				.setVisibility(View.VISIBLE);
		((ImageView) m_actionBar.findViewById(R.id.action_bar_tool_img))
				.setImageResource(R.drawable.ic_tool_create_new_msg);
		// Taps on the tool icon go to the presenter. The menu itself is only opened and closed
		// through showMenu and hideMenu.
		m_actionBar.findViewById(R.id.action_bar_tool_img)
				.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_presenter.onTappedTool(v);
			}
		});
		m_actionBar.findViewById(R.id.action_bar_tool_btn)
				.setVisibility(View.GONE);
		// INVISIBLE rather than GONE keeps the back button's space in the toolbar layout while
		// hiding it.
		m_actionBar.findViewById(R.id.action_bar_back)
				.setVisibility(View.INVISIBLE);

		// メニュー
		m_menu = view.findViewById(R.id.message_menu);
		// The menu starts INVISIBLE rather than GONE, so it is still measured and laid out. That
		// lets showMenu read a real height for the slide distance.
		m_menu.setVisibility(View.INVISIBLE);
		// メニューのシャドウ
		m_menu.findViewById(R.id.message_menu_shadow)
				.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// The tool icon's selected state is the menu-open flag: showMenu sets it true and
				// hideMenu sets it false.
				boolean menuShowing =
						m_actionBar.findViewById(R.id.action_bar_tool_img)
						.isSelected();
				if (menuShowing) {
					hideMenu();
					// While the menu is open, a touch on the shadow closes it and is consumed.
					// When the menu is closed, returning false leaves the event unconsumed.
					return true;
				}
				return false;
			}
		});
		// ダイレクトメッセージの作成
		m_menu.findViewById(R.id.create_direct_msg)
				.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tapped entry view is passed through so the presenter can tell which menu
				// item was chosen.
				m_presenter.onTappedToolMenu(v);
			}
		});
		// 招待をメニューから消す
		m_menu.findViewById(R.id.invite_member).setVisibility(View.GONE);
		// Web会議の作成をメニューから消す
		m_menu.findViewById(R.id.create_web_conf).setVisibility(View.GONE);

		// 設定をメニューから消す
		m_menu.findViewById(R.id.setting).setVisibility(View.GONE);

		// チャットルームリスト用のサーチ機能を非表示
		SearchView search = (SearchView)view.findViewById(R.id.member_list_search);
		ListView listView = (ListView)view.findViewById(R.id.search_list_slv);
		Button button = (Button)view.findViewById(R.id.search_list_button);
		// The search field, its result list and its button in this layout are all hidden on this
		// screen.
		search.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		button.setVisibility(View.GONE);

		m_srl = (SwipeRefreshLayout) view.findViewById(R.id.fragment_message_list);
		// Registering this fragment makes onRefresh run when the user pulls the list down.
		m_srl.setOnRefreshListener(this);

		// Empty-state notice, toggled by changeDispNoMessage.
		m_noMessage = view.findViewById(R.id.message_list_nothing);

		return view;
	}

	/**
	 * MessageListFragmentのプレゼンターを作成する.
	 * @return			MessageListFragmentのプレゼンター.
	 */
	@Override
	protected MessageListPresenter createPresenter() {
		return new MessageListPresenter(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ListView listView = (ListView)view.findViewById(R.id.message_list_mv);
		// The ListView only exists once the view is created. The presenter owns the adapter and
		// the list contents from here on.
		m_presenter.setMessageListAdapter(listView);
	}

	@Override
	public void onRefresh() {
		LogUtil.writeLog(Constants.LOG_LEVEL.INF, this.getString(R.string.log_refreshed_message_list), false);
		// The refresh spinner keeps running until the presenter calls updateMessageList, which
		// stops it.
		m_presenter.onMemberListSwiped();
	}

	@Override
	public void changeDispNoMessage(boolean dispNoMessage) {
		if (dispNoMessage) {
			// メッセージがない旨を表示する
			m_noMessage.setVisibility(View.VISIBLE);
		} else {
			m_noMessage.setVisibility(View.GONE);
		}
	}

	@Override
	public void updateMessageList(int id) {
		// Stops the pull-to-refresh spinner started by a swipe.
		m_srl.setRefreshing(false);
	}


	@Override
	public boolean onQueryTextSubmit(String query) {
		Logger.d(TAG, "onQueryTextSubmit() query = " + query);
		// Both query callbacks only log. Returning false leaves the SearchView's default handling
		// in place.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		Logger.d(TAG, "onQueryTextChange() newText = " + newText);
		return false;
	}


	@Override
	public void setTitleBar(String title, int tab, boolean dispTab, int dispToolImg,
							int dispToolBtn, boolean dispToolBtnEnable) {
	}

	/**
	 * 作成メニューを表示する.
	 */
	@Override
	public void showMenu(boolean joined) {

		// Outside the resumed state the call does nothing. The menu, the icon's selected flag and
		// its clickability are then left unchanged.
		if (!isResumed()) {
			return;
		}

		// Holds the chat-room entry only in the joined branch, where it gets a listener.
		final View chatRoom;

		// メニュー表示を示す
		m_actionBar.findViewById(R.id.action_bar_tool_img).setSelected(true);
		// メニューアニメーション中のクリック禁止
		m_actionBar.findViewById(R.id.action_bar_tool_img).setClickable(false);

		// When joined, the chat room entry gets a click listener and normal colours. Otherwise it
		// is greyed here, and its click listener is cleared.
		if (joined) {
			chatRoom = m_menu.findViewById(R.id.create_chat_room);
			// A tap on the enabled chat-room entry is forwarded with the entry view, like the
			// direct-message entry.
			chatRoom.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_presenter.onTappedToolMenu(v);
				}
			});

			((ImageView)m_menu.findViewById(R.id.create_chat_room_image))
					.setColorFilter(null);
			((TextView)m_menu.findViewById(R.id.create_chat_room_text))
					.setTextColor(AppModule.getColorCode(R.color.grey500));
		} else {
			// Clearing the listener means taps on the greyed entry do nothing.
			m_menu.findViewById(R.id.create_chat_room).setOnClickListener(null);
			((ImageView)m_menu.findViewById(R.id.create_chat_room_image))
					.setColorFilter(AppModule.getColorCode(R.color.grey300));
			((TextView)m_menu.findViewById(R.id.create_chat_room_text))
					.setTextColor(AppModule.getColorCode(R.color.grey300));
		}

		final LinearLayout menuContents =
				(LinearLayout) m_menu.findViewById(R.id.message_menu_contents);
		// Made visible before the slide starts. Because the menu was INVISIBLE and not GONE,
		// menuContents already has a laid-out height.
		m_menu.setVisibility(View.VISIBLE);

		// Slide distance equals the contents' height. For example, with a height of 240 px the
		// contents start 240 px above their resting place and move down over 300 ms.
		int height = menuContents.getHeight();

		final TranslateAnimation translateAnim =
				new TranslateAnimation(0, 0, -height, 0);
		translateAnim.setDuration(DURATION_SLIDE);
		// fillAfter keeps the contents at the animation's end position after it finishes.
		translateAnim.setFillAfter(true);

		translateAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The shadow fade-in starts together with the slide. It lasts 400 ms, so the tool
				// icon becomes clickable again about 100 ms after the 300 ms slide ends.
				startShadowAnim(true);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		menuContents.startAnimation(translateAnim);
	}

	/**
	 * 作成メニューを非表示にする.
	 */
	@Override
	public void hideMenu() {
		if (!isResumed()) {
			return;
		}

		// Clearing the flag first stops later shadow touches from calling hideMenu again during
		// the close animation.
		m_actionBar.findViewById(R.id.action_bar_tool_img).setSelected(false);
		// メニューアニメーション中のクリック禁止
		m_actionBar.findViewById(R.id.action_bar_tool_img).setClickable(false);

		final LinearLayout menuContents =
				(LinearLayout) m_menu.findViewById(R.id.message_menu_contents);

		// The contents slide from their resting place up by their own height, the reverse of
		// showMenu.
		int height = menuContents.getHeight();

		final TranslateAnimation translateAnim =
				new TranslateAnimation(0, 0, 0, -height);
		translateAnim.setDuration(DURATION_SLIDE);
		translateAnim.setFillAfter(true);

		translateAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The 200 ms shadow fade-out starts with the 300 ms slide. When it ends, the whole
				// menu is made INVISIBLE before the slide has finished.
				startShadowAnim(false);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		menuContents.startAnimation(translateAnim);
	}

	/**
	 * メニューを開いているときに背後にある部分を透明にアニメーションする。
	 * アニメーションの開始前と終了後にタッチイベントを制御する。
	 * @param show 表示する場合true
	 */
	private void startShadowAnim(boolean show) {
		// On show, the shadow fades from transparent to opaque over 400 ms. On hide, it fades out
		// over 200 ms and then resets colour and visibility.
		if (show) {
			final AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
			alphaAnim.setDuration(DURATION_SHOW);
			alphaAnim.setFillAfter(true);
			alphaAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// The shadow colour is applied when the fade-in begins. hideMenu's fade-out
					// puts the transparent colour back at its end.
					m_menu.findViewById(R.id.message_menu_shadow)
							.setBackgroundColor(
									AppModule.getColorCode(R.color.message_menu_shadow));
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// メニュー表示OK
					m_actionBar.findViewById(R.id.action_bar_tool_img)
							.setClickable(true);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			// The alpha animation runs on the shadow view alone, while the slide runs on
			// menuContents.
			m_menu.findViewById(R.id.message_menu_shadow)
					.startAnimation(alphaAnim);
		} else {
			AlphaAnimation alphaAnim = new AlphaAnimation(1f, 0f);

			alphaAnim.setDuration(DURATION_HIDE);
			alphaAnim.setFillAfter(true);

			alphaAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// 背景色を元に戻して、枠自体を非表示に
					m_menu.findViewById(R.id.message_menu_shadow)
							.setBackgroundColor(
									AppModule.getColorCode(R.color.message_menu_shadow_trans));
					// The menu becomes INVISIBLE, not GONE, so its contents keep their measured
					// height for the next showMenu.
					m_menu.setVisibility(View.INVISIBLE);
					// メニューを閉じるOK
					m_actionBar.findViewById(R.id.action_bar_tool_img)
							.setClickable(true);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});

			m_menu.findViewById(R.id.message_menu_shadow)
					.startAnimation(alphaAnim);
		}
	}
}
