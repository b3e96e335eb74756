/*
 * Backs the screen where the user edits their own name and comment and switches their status.
 * loadBundleData restores a UserInfo, and initializeView binds the fields and listeners only when
 * that object is present. Edits are committed by updateData when the view is destroyed: it trims
 * the text, falls back to the ID for an empty name, applies the byte limits and hands the object
 * to the activity presenter. While resumed, the presenter listens on EventBus and redraws when an
 * incoming MemberListInfoMonitor carries a differing name, status or comment. onSaveInstanceState
 * and loadBundleData share the "user_info" Bundle key.
 */
package jp.ne.melriro.messenger.presentation.presenter;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.domain.entities.UserInfo;
import jp.ne.melriro.messenger.domain.utils.LayoutUtils;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.domain.utils.PresenceUtils;
import jp.ne.melriro.messenger.presentation.bases.BaseFragmentPresenter;
import jp.ne.melriro.messenger.presentation.monitor.MemberListInfoMonitor;
import jp.ne.melriro.messenger.presentation.widget.NoEmojiFilter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * ユーザー情報画面のプレゼンタークラス
 */
public class UserInfoPresenter extends BaseFragmentPresenter<UserInfoPresenter.ViewOperator, MainActivityPresenter> {
	// ログ出力用
	private static final String TAG = UserInfoPresenter.class.getSimpleName();
	private static final boolean LOG = true;

    /**
     * ユーザー情報保持用
     */
    private UserInfo m_userInfo;

    /**
     * 名前フィールド
     */
    private EditText m_etName;

    /**
     * コメントフィールド
     */
    private EditText m_etComment;

    /**
     * ステータス表示テキスト
     */
    private TextView m_tvStatus;

    /**
     * ステータス表示画像
     */
    private ImageButton m_ibStatus;
    
    /**
     * コンストラクタ
     *
     * @param viewOperator View操作用
     */
    public UserInfoPresenter(ViewOperator viewOperator) {
        super(viewOperator);

    }

    /**
     * 画面を表示するときの処理を行う
     */
    @Override
    protected void onResume() {
        super.onResume();

		// Paired with the unregister in onPause, so onEvent is delivered only while the screen is
		// resumed; EventBus rejects registering the same subscriber twice, which this pairing
		// avoids.
		EventBus.getDefault().register(this);
    }

    /**
     * 画面を保存する時の処理を行う
     *
     * @param state 保存内容の格納先
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Copies the field text into m_userInfo before serializing, so edits survive recreation.
        // Unlike updateData, this does no trimming and no byte-limit check. It is skipped when
        // initializeView has not bound the fields.
        if (null != m_userInfo && null != m_etName && null != m_etComment) {
            m_userInfo.setName(m_etName.getText().toString());
            m_userInfo.setComment(m_etComment.getText().toString());
        }
        // The key must match the one read in loadBundleData; a null m_userInfo is stored as null
        // and makes initializeView return early after restore.
        state.putSerializable("user_info", m_userInfo);

        super.onSaveInstanceState(state);
    }

    /**
     * 画面が非表示状態になる際の処理を行う
     */
    @Override
    protected void onPause() {
		// Unregistering before super.onPause stops events that would redraw fields on a paused
		// screen.
		EventBus.getDefault().unregister(this);

        super.onPause();
    }

	/**
	 * Viewが破棄される際の処理を行う（編集内容を反映する）
	 */
	@Override
	protected void onDestroyView() {
		// Runs before super so the held EditText references still hold the final text; updateData
		// returns early if initializeView never bound them.
		updateData();
		super.onDestroyView();
	}

    /**
     * Bundleからデータを復帰する
     *
     * @param bundle データが格納されているBundle
     */
    @Override
    public void loadBundleData(Bundle bundle) {
        // Yields null when the key is absent, in which case initializeView binds nothing.
        m_userInfo = (UserInfo) bundle.getSerializable("user_info");
    }

    /**
     * 戻るボタンがタップされた際の処理を行う
     *
     * @param v Viewクラス
     */
    public void onBackBtnTapped(View v) {
        m_activityPresenter.closeScreen("user_info");
    }

	/**
	 * Viewクラスの初期化を行う
	 */
	public void initializeView(TextView tvId, EditText etName, final TextView tvNameAlert, EditText etComment, final TextView tvCommentAlert,
							   View layoutStatus, TextView tvStatus, ImageButton ibStatus) {
		// Without user info, every field stays null; onSaveInstanceState and updateData check for
		// this.
		if (null == m_userInfo) {
			return;
		}

		//自分のID
		tvId.setText(m_userInfo.getId());

		//名前編集欄の設定
		m_etName = etName;
		m_etName.setText(m_userInfo.getName());

		//入力文字数の設定
		InputFilter[] filterArry = new InputFilter[] {
				new InputFilter.LengthFilter(47),
				new NoEmojiFilter()};
		// LengthFilter caps the name at 47 characters, while the watcher below applies a separate
		// PresenceUtils.isOverWordCountByte check with the same number, so text within the
		// character cap can still raise the alert.
		m_etName.setFilters(filterArry);

		m_etName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				//入力内容が無い場合は何もしない
				if(null == s) {
					return;
				}

				// The alert follows every change, appearing while over the limit and hiding as
				// soon as the text fits again.
				if(PresenceUtils.isOverWordCountByte(s.toString(), 47)) {
					//過度な入力文字数の場合、文字数エラーメッセージを出力する
					tvNameAlert.setText(AppModule.getStr(R.string.error_name_count_over));
					tvNameAlert.setVisibility(View.VISIBLE);

				} else {
					tvNameAlert.setVisibility(View.GONE);

				}
			}
		});

		m_etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				//入力フィールド非FOCUSの際にキーボード非表示
				if (!hasFocus) {
					// Leaving either field hides the soft keyboard through the activity presenter.
					m_activityPresenter.hideKeyboard(v);
				}
			}
		});
		// Hidden at start even if the loaded name is over the limit; the alert first appears after
		// an edit.
		tvNameAlert.setVisibility(View.GONE);

		//コメント編集欄の設定
		m_etComment = etComment;
		m_etComment.setText(m_userInfo.getComment());

		//入力文字数の設定
		InputFilter[] filterArryC = new InputFilter[] {
				new InputFilter.LengthFilter(30),
				new NoEmojiFilter()};
		// Characters are capped at 30 here, while the watcher below checks against 90 through
		// isOverWordCountByte.
		m_etComment.setFilters(filterArryC);

		m_etComment.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				//入力内容が無い場合は何もしない
				if(null == s) {
					return;
				}
				if(PresenceUtils.isOverWordCountByte(s.toString(), 90)) {
					//過度な入力文字数の場合、文字数エラーメッセージを出力する
					tvCommentAlert.setText(AppModule.getStr(R.string.error_comment_count_over));
					tvCommentAlert.setVisibility(View.VISIBLE);

				} else {
					tvCommentAlert.setVisibility(View.GONE);

				}
			}
		});
		m_etComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				//入力フィールド非FOCUSの際にキーボード非表示
				if (!hasFocus) {
					m_activityPresenter.hideKeyboard(v);
				}
			}
		});

		tvCommentAlert.setVisibility(View.GONE);

		//ステータスタップの処理
		layoutStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both the status row and the status image route taps to onStatusTapped.
				onStatusTapped(view);
			}
		});

		//ステータス表示欄の設定
		m_tvStatus = tvStatus;
		m_tvStatus.setText(LayoutUtils.getStatusTextResource(m_userInfo.getStatus()));

		m_ibStatus = ibStatus;
		m_ibStatus.setImageResource(LayoutUtils.getStatusResource(m_userInfo.getStatus()));
		m_ibStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onStatusTapped(view);
			}
		});
	}

	/**
	 * BusEvent受信処理
	 */
	@Subscribe
	public void onEvent(MemberListInfoMonitor event) {
		// Returns when there is no local info, no incoming info, or name, status and comment all
		// match (TextUtils.equals treats two nulls as equal). Redrawing only on a real difference
		// keeps the fields from being reset by unchanged events.
		if (null == m_userInfo || null == event.memberListInfo.getUserInfo()
				|| (TextUtils.equals(m_userInfo.getName(), event.memberListInfo.getUserInfo().getName())
				&& m_userInfo.getStatus() == event.memberListInfo.getUserInfo().getStatus()
				&& TextUtils.equals(m_userInfo.getComment(), event.memberListInfo.getUserInfo().getComment()))) {
			return;
		}

		// The event's object replaces the held one, so later edits and status taps mutate that
		// instance.
		m_userInfo = event.memberListInfo.getUserInfo();
		if (null != m_userInfo) {
			// Overwrites any text the user is typing; setText also fires the watchers, so the
			// alerts refresh.
			updateAllView();
		}
	}

	/**
	 * ステータス欄タップの処理を行う
	 *
	 * @param v	Viewクラス
	 */
	private void onStatusTapped(View v) {
		//ステータス値を切り替える(オンライン⇔取り込み中)
		if (m_userInfo.getStatus() == Constants.Status.STATUS_ONLINE) {
			// ONLINE becomes OCCUPIED and any other status becomes ONLINE. The change is local to
			// m_userInfo and reaches the activity presenter only through updateData.
			LogUtil.writeLog(Constants.LOG_LEVEL.INF,
					AppModule.getStr(R.string.log_change_state,
							AppModule.getStr(R.string.log_value_occupied)), false);
			m_userInfo.setStatus(Constants.Status.STATUS_OCCUPIED);

		} else {
			LogUtil.writeLog(Constants.LOG_LEVEL.INF,
					AppModule.getStr(R.string.log_change_state,
							AppModule.getStr(R.string.log_value_online)), false);
			m_userInfo.setStatus(Constants.Status.STATUS_ONLINE);
		}

		//show status
		m_tvStatus.setText(LayoutUtils.getStatusTextResource(m_userInfo.getStatus()));

		// Text and image are refreshed together so they always show the same status.
		m_ibStatus.setImageResource(LayoutUtils.getStatusResource(m_userInfo.getStatus()));
	}

	//全画面の再描画を実行する
	private void updateAllView() {

		// setText triggers the TextWatchers, so the alert visibility matches the new text.
		m_etName.setText(m_userInfo.getName());
		m_etComment.setText(m_userInfo.getComment());

		m_tvStatus.setText(LayoutUtils.getStatusTextResource(m_userInfo.getStatus()));
		m_ibStatus.setImageResource(LayoutUtils.getStatusResource(m_userInfo.getStatus()));
	}

	//データを更新する
	private void updateData() {
		if (null == m_userInfo || null == m_etName || null == m_etComment) {
			return;
		}
		String name = m_etName.getText().toString();
		// The emptiness test below reads the trimmed name. A name made only of spaces is
		// therefore replaced by the ID.
		name = PresenceUtils.trimText(name);

		//編集中データが存在しない
		if(TextUtils.isEmpty(name))	{
			//編集データに”ID”を設定する
			name = m_userInfo.getId();
		}

		boolean isUpdate = false;
		// An over-limit name is dropped and the previous name is kept; for example, an all-space
		// name trims to empty and becomes the ID.
		if(!PresenceUtils.isOverWordCountByte(name, 47)) {
			m_userInfo.setName(name);
			isUpdate = true;
		}

		//コメントの更新
		String comment = m_etComment.getText().toString();
		comment = PresenceUtils.trimText(comment);
		// Same rule for the comment: if it is over 90, the old comment stays.
		if(!PresenceUtils.isOverWordCountByte(comment, 90)) {
			m_userInfo.setComment(comment);
			isUpdate = true;
		}

		// Logged on every call, even when neither value was applied.
		LogUtil.writeLog(Constants.LOG_LEVEL.INF,
				AppModule.getStr(R.string.log_change_prof, m_userInfo.getName(), m_userInfo.getComment(),
						m_userInfo.getStatus()==Constants.Status.STATUS_ONLINE? AppModule.getStr(R.string.log_value_online):AppModule.getStr(R.string.log_value_occupied)), false);

		//ユーザー情報を更新する
		if(isUpdate) {
			// A status change from onStatusTapped is sent only when the name or comment passed its
			// check, since isUpdate ignores status.
			m_activityPresenter.updateUserInfo(m_userInfo);
		}
	}
	

    /**
     * View操作のインターフェースクラス
     */
    public interface ViewOperator extends BaseFragmentPresenter.ViewOperator {
    }

}
