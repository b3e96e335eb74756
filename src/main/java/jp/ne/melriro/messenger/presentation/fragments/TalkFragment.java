/*
 * Drives a talk screen made of an action bar, a message list and editor linked to the presenter, a
 * drop-down menu with a shadow overlay, and a web conference banner. Taps go to TalkPresenter
 * methods, and the presenter updates the view back through ViewOperator calls such as setTitleBar,
 * showMenu, hideMenu, showWebConfInfo and changeSendEnable. The selected flag of the tool image
 * records whether the menu is open. Its clickable flag is turned off when a menu animation starts
 * and turned back on only when the shadow animation ends, so taps can't overlap. The editor text
 * is kept across recreation under KEY_INPUT.
 */
package jp.ne.melriro.messenger.presentation.fragments;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.bases.BaseFragment;
import jp.ne.melriro.messenger.presentation.presenter.MainActivityPresenter;
import jp.ne.melriro.messenger.presentation.presenter.TalkPresenter;

/*
 *	トーク履歴Fragmentクラス
 */
public class TalkFragment extends BaseFragment<TalkPresenter, MainActivityPresenter> implements TalkPresenter.ViewOperator, View.OnClickListener {
	/*
	 *	定数
	 */
	private static final String    TAG = "TalkFragment";
	private static final boolean LOG = true;  // ログ出力．falseにするとログを出力しない
	/**
	 * All four durations are in milliseconds because they go to Animation.setDuration. The fade-in
	 * takes 400 while the fade-out takes 200.
	 */
	private static final int DURATION_SHOW = 400;  // 表示アニメーションの間隔
	private static final int DURATION_HIDE = 200;  // 非表示アニメーションの間隔
	private static final int DURATION_SLIDE = 300;  // ドロワーアニメーションのアニメーション間隔
	private static final int DURATION_ROTATE = 300;  // 回転アニメーションの間隔

	// Protected Method -------------------------------------------------------

	@Override
	protected TalkPresenter createPresenter()
	{
		// The new presenter gets this fragment as its ViewOperator, and the callbacks below are
		// reached through it.
		return new TalkPresenter(this);
	}

	// Public Method ----------------------------------------------------------

	/**
	 *	生成
	 */
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState)
	{
		final View view = inflater.inflate( R.layout.fragment_talk, container, false );

		// アクションバーを設定する
		m_actionBar = view.findViewById(R.id.action_bar);
		// アクションバーをセットアップする
		m_actionBar.findViewById(R.id.action_bar_image).setVisibility(View.GONE);
		// ツールボタン設定
		m_actionBar.findViewById(R.id.action_bar_tool_img).setVisibility(View.INVISIBLE);
		// Selected false means the menu starts out closed. The shadow touch handler reads this
		// flag, and showMenu and hideMenu write it.
		m_actionBar.findViewById(R.id.action_bar_tool_img).setSelected(false);
		m_actionBar.findViewById(R.id.action_bar_tool_btn).setVisibility(View.GONE);
		// アクションバー押下イベント設定
		m_actionBar.findViewById(R.id.action_bar_tool_img).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// The tap only goes to the presenter. Within this class the menu opens or closes
				// only when showMenu or hideMenu is called.
				m_presenter.onTappedTool(v);
		}
		});

		// 左ボタン設定
		m_actionBar.findViewById(R.id.action_bar_back).setVisibility(View.VISIBLE);
		// アクションバー押下イベント設定
		m_actionBar.findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// The tap is logged before the presenter handles it, the same order used for the
				// send button.
				LogUtil.writeLog(Constants.LOG_LEVEL.INF, getString(R.string.log_message_back_btn_tapped), false);
				m_presenter.onTappedBackBtn(v);
		}
		});

		// ドロワーの押下イベント設定
		m_menu = view.findViewById(R.id.message_menu);
		// INVISIBLE rather than GONE keeps the menu laid out, so showMenu can read a real height
		// for the slide. A GONE parent would leave that height at 0 and there would be no slide.
		m_menu.setVisibility(View.INVISIBLE);
		m_menu.findViewById(R.id.message_menu_shadow).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch( View v, MotionEvent event ) {
				// While the menu is open, a touch on the shadow closes it and consumes the event.
				// Otherwise the method returns false and the touch is not consumed.
				if ( m_actionBar.findViewById( R.id.action_bar_tool_img ).isSelected() ) {
					hideMenu();
					return true;
				} else {
					return false;
				}
			}
		} );

		// These two items keep their listener for good. create_chat_room and invite_member get
		// theirs in showMenu, and only when its flags allow.
		m_menu.findViewById(R.id.create_web_conf).setOnClickListener(this);
		m_menu.findViewById(R.id.setting).setOnClickListener(this);

		// Web conf に下線をつける
		TextView tvWebStart = (TextView) view.findViewById(R.id.message_web_conf_start);
		// The underline flag is ORed into the existing flags so that other paint flags already set
		// on the text stay in place.
		tvWebStart.setPaintFlags( tvWebStart.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		TextView tvWebEnd = (TextView) view.findViewById(R.id.message_web_conf_end);
		tvWebEnd.setPaintFlags( tvWebEnd.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		View webConf = view.findViewById(R.id.message_web_conf);
		// The banner starts hidden. showWebConfInfo and hideWebConfInfo use its visibility as the
		// marker for whether it is shown.
		webConf.setVisibility( View.GONE );

		//メッセージエディタ/送信ボタン
		m_etMessageEditor = (EditText)view.findViewById(R.id.message_editor);
		// The same EditText is kept in m_etMessageEditor for sending and for saving its text in
		// onSaveInstanceState.
		m_presenter.setMessageEditor(m_etMessageEditor);

		m_btSend = (Button)view.findViewById(R.id.message_send);
		m_btSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtil.writeLog(Constants.LOG_LEVEL.INF, getString(R.string.log_send_message_btn_tapped), false);
				// The editor itself is passed, so the presenter reads the current text when the
				// send is handled.
				m_presenter.onTappedSendBtn(m_etMessageEditor, v);
			}
		});
		// This must come after m_btSend is assigned because changeSendEnable uses it. Sending
		// starts disabled and grey.
		changeSendEnable(false);  //初期状態設定

		//会話リスト
		ListView chatList = (ListView)view.findViewById(R.id.message_chat);
		// The presenter gets the inflater along with the list, and this fragment keeps no
		// reference to the list.
		m_presenter.setMessageViewAdapter(inflater, chatList);

		//表示逸脱系の再開
		if (savedInstanceState != null) {
			// Only text that is not empty is put back, and that also enables sending. An empty
			// string leaves the editor blank and the button disabled.
			String text = savedInstanceState.getString(KEY_INPUT);
			if(!TextUtils.isEmpty(text)) {
				m_etMessageEditor.setText(text);
				changeSendEnable(true);
			}
		}
		return view;
	}
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		//メッセージエディタ入力
		outState.putString(KEY_INPUT, m_etMessageEditor.getText().toString());
		super.onSaveInstanceState( outState );
	}

	@Override
	public void setTitleBar(String title, @DrawableRes int back, boolean isImageVisible, @DrawableRes int toolImage,
							int tool, boolean displayLabel) {
		// アクションバーをセットアップする
		// タイトル設定
		TextView tvTitle = (TextView)m_actionBar.findViewById(R.id.action_bar_title);
		// The `back` argument below sets the title image, not the back button. The back button's
		// visibility comes from displayLabel.
		tvTitle.setText( title );
		// タイトルバー押下イベント設定
		m_actionBar.findViewById( R.id.action_bar_base ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				m_presenter.onTappedActionBar(v);
			}
		} );

		// 画像設定
		ImageView image = (ImageView)m_actionBar.findViewById(R.id.action_bar_image);
		image.setImageResource( back );
		image.setVisibility( isImageVisible ? View.VISIBLE : View.GONE );

		// ツールボタン設定
		((ImageView)m_actionBar.findViewById(R.id.action_bar_tool_img)).setVisibility(View.VISIBLE);
		((ImageView)m_actionBar.findViewById(R.id.action_bar_tool_img)).setImageResource( toolImage );

		// 左ボタン設定
		int viewVisible = View.VISIBLE;
		// When displayLabel is false the back button is hidden with INVISIBLE, so it still keeps
		// its space in the action bar.
		if( !displayLabel ){
			viewVisible = View.INVISIBLE;
		}
		// 左ボタン設定
		ImageView backBtn = (ImageView)m_actionBar.findViewById(R.id.action_bar_back);
		backBtn.setVisibility(viewVisible);
	}

	@Override
	public void showMenu(boolean canInvite, boolean canWebConf, boolean isDirectMsg, boolean directCreate) {
		// Both showMenu and hideMenu do nothing unless the fragment is resumed, so calls made
		// before that leave the menu and the tool flags unchanged.
		if ( !isResumed() ) return; // まだ表示されていなければ何もしない
		// ツールボタン設定
		m_actionBar.findViewById( R.id.action_bar_tool_img ).setSelected( true );
		// startShadowAnim turns clicking back on when its fade ends. Until then a second tap on
		// the tool cannot start a competing animation.
		m_actionBar.findViewById( R.id.action_bar_tool_img ).setClickable(false);  // 連打阻止のため，メニューアニメーション終了完了までクリックを受け付けない
		// メニュー表示用にレイアウトを変更
		m_menu.setVisibility( View.VISIBLE );  // アニメーションのためにここでレイアウトを変更しておく
		// ダイレクトメッセージは作成メニューはなし
		m_menu.findViewById(R.id.create_direct_msg).setVisibility(View.GONE);
		// Each enabled item gets a null color filter and grey500 text, and each disabled item gets
		// grey300 on both the icon and the text. The same pattern repeats for create_chat_room and
		// create_web_conf.
		if ( isDirectMsg ) {
			// チャットルーム作成メニューはなし
			m_menu.findViewById(R.id.create_chat_room).setVisibility(View.GONE);
			// invite_member gets its listener only when canInvite is true, and
			// setClickable(canInvite) decides whether taps reach it at all.
			m_menu.findViewById(R.id.invite_member).setClickable(canInvite);
			if (canInvite) {
				m_menu.findViewById(R.id.invite_member).setOnClickListener(this);
				((ImageView)m_menu.findViewById(R.id.invite_member_image)).setColorFilter(null);
				((TextView)m_menu.findViewById(R.id.invite_member_text)).setTextColor(AppModule.getColorCode(R.color.grey500));
			} else {
				((ImageView)m_menu.findViewById(R.id.invite_member_image)).setColorFilter(AppModule.getColorCode(R.color.grey300));
				((TextView)m_menu.findViewById(R.id.invite_member_text)).setTextColor(AppModule.getColorCode(R.color.grey300));
			}
		} else {
			// directCreate only decides whether create_chat_room gets a listener and which colors
			// it shows.
			if (directCreate) {
				m_menu.findViewById(R.id.create_chat_room).setOnClickListener(this);
				((ImageView)m_menu.findViewById(R.id.create_chat_room_image)).setColorFilter(null);
				((TextView)m_menu.findViewById(R.id.create_chat_room_text)).setTextColor(AppModule.getColorCode(R.color.grey500));
			} else {
				((ImageView)m_menu.findViewById(R.id.create_chat_room_image)).setColorFilter(AppModule.getColorCode(R.color.grey300));
				((TextView)m_menu.findViewById(R.id.create_chat_room_text)).setTextColor(AppModule.getColorCode(R.color.grey300));
			}

			// ダイレクトチャットの場合はメンバー招待メニューは表示しない
			m_menu.findViewById(R.id.invite_member).setVisibility(View.GONE);
		}
		// Web会議
		m_menu.findViewById(R.id.create_web_conf).setClickable(canWebConf);
		if (canWebConf) {
			((ImageView)m_menu.findViewById(R.id.create_web_conf_image)).setColorFilter(null);
			((TextView)m_menu.findViewById(R.id.create_web_conf_text)).setTextColor(AppModule.getColorCode(R.color.grey500));
		} else {
			((ImageView)m_menu.findViewById(R.id.create_web_conf_image)).setColorFilter(AppModule.getColorCode(R.color.grey300));
			((TextView)m_menu.findViewById(R.id.create_web_conf_text)).setTextColor(AppModule.getColorCode(R.color.grey300));
		}
		// ドロワーメニュー表示
		LinearLayout menuContents = (LinearLayout)m_menu.findViewById( R.id.message_menu_contents );
		// The height is read when the menu opens. For example, 240 px makes the contents slide
		// from y = -240 down to 0 in 300 ms.
		int height = menuContents.getHeight();
		TranslateAnimation anim = new TranslateAnimation( 0, 0, -height, 0 );
		anim.setDuration( DURATION_SLIDE );
		anim.setFillAfter( true ); // アニメーション後の位置維持
		anim.setAnimationListener( new Animation.AnimationListener() {
			@Override
			public void onAnimationStart( Animation animation ) {
				// The fade-in starts together with the slide. It takes 400 ms, so the tool becomes
				// clickable about 100 ms after the 300 ms slide ends.
				startShadowAnim( true );
			}
			@Override
			public void onAnimationEnd( Animation animation ) {

			}
			@Override
			public void onAnimationRepeat( Animation animation ) {

			}
		} );
		menuContents.startAnimation( anim );
	}

	@Override
	public void hideMenu() {
		// Both showMenu and hideMenu do nothing unless the fragment is resumed, so calls made
		// before that leave the menu and the tool flags unchanged.
		if ( !isResumed() ) return; // まだ表示されていなければ何もしない
		// ツールボタン設定
		m_actionBar.findViewById( R.id.action_bar_tool_img ).setSelected( false );
		m_actionBar.findViewById( R.id.action_bar_tool_img ).setClickable(false);  // 連打阻止のため，メニューアニメーション終了完了までクリックを受け付けない
		// ドロワーメニュー格納
		LinearLayout menuContents = (LinearLayout)m_menu.findViewById( R.id.message_menu_contents );
		int height = menuContents.getHeight();
		// This slides the contents up by their own height, the reverse of showMenu.
		TranslateAnimation anim = new TranslateAnimation( 0, 0, 0, -height );
		anim.setDuration( DURATION_SLIDE );
		anim.setFillAfter( true ); // アニメーション後の位置維持
		anim.setAnimationListener( new Animation.AnimationListener() {
			@Override
			public void onAnimationStart( Animation animation ) {
				// The fade-out lasts 200 ms. When it ends, startShadowAnim sets m_menu INVISIBLE
				// and makes the tool clickable again, which is before the 300 ms slide finishes.
				startShadowAnim( false );
			}
			@Override
			public void onAnimationEnd( Animation animation ) {
			}
			@Override
			public void onAnimationRepeat( Animation animation ) {

			}
		} );
		menuContents.startAnimation( anim );
	}

	@Override
	public void showWebConfInfo(boolean memberMode) {
		// 一度しかしないようにする
		if (getView() == null) return;
		// Because of this early return, memberMode from a later call is ignored while the banner
		// is already showing.
		if (getView().findViewById( R.id.message_web_conf ).getVisibility() == View.VISIBLE ) return; // すでに表示されていたら無視
		// 「開始」ボタン設定
		getView().findViewById( R.id.message_web_conf ).setVisibility( View.VISIBLE );
		// The action bar takes the theme color while the banner is shown, and hideWebConfInfo puts
		// the drawable background back.
		m_actionBar.setBackgroundResource( R.color.theme_normal );
		getView().findViewById( R.id.message_web_conf_start ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				m_presenter.onTappedEnterWebConfBtn(v);
			}
		} );
		// 「終了」ボタン設定
		if ( memberMode ) {
			// The end button is shown only in memberMode. Otherwise it is GONE and is not given a
			// listener here.
			getView().findViewById( R.id.message_web_conf_end ).setVisibility( View.VISIBLE );
			getView().findViewById( R.id.message_web_conf_end ).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					m_presenter.onTappedEndWebConfBtn(v);
				}
			} );
		} else {
			getView().findViewById( R.id.message_web_conf_end ).setVisibility( View.GONE );
		}
	}
	@Override
	public void hideWebConfInfo() {
		// 一度しかしないようにする
		if (getView() == null) return;
		// This is the reverse of the check in showWebConfInfo, so a banner that is already hidden
		// leaves the action bar background alone.
		if (getView().findViewById( R.id.message_web_conf ).getVisibility() != View.VISIBLE ) return; // すでに消えていたら無視
		getView().findViewById( R.id.message_web_conf ).setVisibility( View.GONE );
		m_actionBar.setBackgroundResource( R.drawable.background_action_bar );
	}

	/**
	 *	メッセージ送信の有効・無効設定
	 *	@param enable	有効/無効
	 */
	@Override
	public void changeSendEnable(boolean enable) {
		// The enabled state and the text color always change together: theme_normal when sending
		// is enabled, grey400 when it is disabled.
		m_btSend.setEnabled(enable);
		if(enable) m_btSend.setTextColor(AppModule.getColorCode(R.color.theme_normal));
		else       m_btSend.setTextColor(AppModule.getColorCode(R.color.grey400));
	}

	@Override
	public void onClick(View v) {	m_presenter.onMenuClick(v); }



	// Private Method
	/**
	 *	トグルアニメーションを開始する
	 *	@param expand	展開アニメーションを行うか（false の場合は収縮アニメーション）
	 */
	private void startRotateAnim( final boolean expand ){
		// The pivot is the image center, so a 48x48 image turns around (24, 24). Expanding turns
		// to -180 degrees and collapsing to +180, and fillAfter keeps the final angle.
		ImageView iv = (ImageView)m_actionBar.findViewById(R.id.action_bar_tool_img);
		int width = iv.getWidth();
		int height = iv.getHeight();
		int end = expand? -180: 180;

		RotateAnimation anim = new RotateAnimation(0, end, width/2, height/2);
		anim.setDuration( DURATION_ROTATE );
		anim.setFillAfter(true);	// アニメーション後の位置維持

		anim.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				// When the turn ends, selected is set to expand. This is the same flag that
				// showMenu and hideMenu use for the menu's open state.
				m_actionBar.findViewById(R.id.action_bar_tool_img).setSelected(expand);	// 表示維持のための装飾
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});

		((ImageView) m_actionBar.findViewById(R.id.action_bar_tool_img)).startAnimation(anim);
	}

	/**
	 *  影オーバーレイアニメーション開始
	 *  @param show  フェードイン実行か？
	 */
	private void startShadowAnim( final boolean show ) {
	    // In both branches the tool is made clickable again when the fade ends, which closes the
	    // lock that showMenu and hideMenu set.
	    if ( show ) {
	        // フェードインする
	        AlphaAnimation anim = new AlphaAnimation( 0, 1 );
	        anim.setDuration( DURATION_SHOW );
	        anim.setFillAfter( true );	// アニメーション後の位置維持
	        anim.setAnimationListener( new Animation.AnimationListener() {

	            @Override
	            public void onAnimationStart( Animation animation ) {
					// The shadow color is set as the fade starts, so the overlay is tinted from
					// the first frame of the fade-in.
					m_menu.findViewById( R.id.message_menu_shadow ).setBackgroundColor( AppModule.getColorCode(R.color.message_menu_shadow) );
	            }
	            @Override
	            public void onAnimationRepeat( Animation animation ) {
	            }
	            @Override
	            public void onAnimationEnd( Animation animation ) {
					m_actionBar.findViewById( R.id.action_bar_tool_img ).setClickable(true);
	            }
	        } );
			m_menu.findViewById( R.id.message_menu_shadow ).startAnimation( anim );
		} else {
	        // フェードアウトする
	        AlphaAnimation anim = new AlphaAnimation( 1, 0 );
	        anim.setDuration( DURATION_HIDE );
	        anim.setFillAfter( true );	// アニメーション後の位置維持
	        anim.setAnimationListener( new Animation.AnimationListener() {

	            @Override
	            public void onAnimationStart( Animation animation ) {
	            }
	            @Override
	            public void onAnimationRepeat( Animation animation ) {
	            }
	            @Override
	            public void onAnimationEnd( Animation animation ) {
					// After the fade-out the shadow goes back to its transparent color and the
					// whole menu is hidden, so the next showMenu starts from the same state as the
					// first.
					m_menu.findViewById( R.id.message_menu_shadow ).setBackgroundColor( AppModule.getColorCode(R.color.message_menu_shadow_trans) );
					m_menu.setVisibility( View.INVISIBLE );
					m_actionBar.findViewById( R.id.action_bar_tool_img ).setClickable(true);
	            }
	        } );
			m_menu.findViewById( R.id.message_menu_shadow ).startAnimation( anim );
		}
	}

	// Private Field  ----------------------------------------------------------
	private View		m_menu;
	/**
	 * Assigned in onCreateView, and changeSendEnable uses it from there on.
	 */
	private Button m_btSend;
	private EditText m_etMessageEditor;
	/**
	 * The root of the action bar. The selected flag of its tool image is the open state of the
	 * menu.
	 */
	private View m_actionBar;


	// 保存情報系
	private static final String KEY_INPUT = "input_text"; // メッセージ入力

}
