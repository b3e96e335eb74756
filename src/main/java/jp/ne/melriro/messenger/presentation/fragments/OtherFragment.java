/*
 * "Other" tab: a list of cells (conference list, schedule, settings, help, logout), plus two
 * labels filled in with the collaboration app's name. Every cell click goes to one handler that
 * forwards the tapped view to the presenter. The fragment also lets the presenter start an
 * activity for a result with a one-shot callback. startActivityForResult stores the callback, and
 * onActivityResult delivers the result to it and then clears it. Only one pending callback is
 * held, so a second start before a result arrives replaces the first.
 */
package jp.ne.melriro.messenger.presentation.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.presentation.bases.BaseFragment;
import jp.ne.melriro.messenger.presentation.presenter.MainActivityPresenter;
import jp.ne.melriro.messenger.presentation.presenter.OtherPresenter;

/**
 * その他画面.
 */

public class OtherFragment extends BaseFragment<OtherPresenter,
		MainActivityPresenter> implements OtherPresenter.ViewOperator,
		View.OnClickListener {
	private static final String TAG = OtherFragment.class.getSimpleName();
	private static final boolean LOG = true;
	
	// アクティビティからのコールバック
	private ActivityCallBack m_activityCallBack = null;

	@Override
	public View onCreateView(LayoutInflater inflater,
								ViewGroup container, Bundle savedInstanceState) {
		View view;
		// The toolbar title is centred. The tool icon is INVISIBLE, so it keeps its space, while
		// the image and tool button are removed.
		view  = inflater.inflate(R.layout.fragment_other, container, false);

		// ActionBar設定
		View actionBar = view.findViewById(R.id.action_bar);
		((TextView)actionBar.findViewById(R.id.action_bar_title))
				.setText(R.string.title_other);
		((TextView)actionBar.findViewById(R.id.action_bar_title))
				.setGravity(Gravity.CENTER);
		actionBar.findViewById(R.id.action_bar_image).setVisibility(View.GONE);
		actionBar.findViewById(R.id.action_bar_tool_img).setVisibility(View.INVISIBLE);
		actionBar.findViewById(R.id.action_bar_tool_btn).setVisibility(View.GONE);

		// 各種セルのラベルを設定
		// Collaboのラベルを設定
		((TextView)view.findViewById(R.id.other_section_collabo))
				.setText(AppModule.getStr(R.string.other_section_collabo, AppModule.getStr(R.string.collabo_app_name)));
		((TextView)view.findViewById(R.id.other_notes_collabo))
				.setText(AppModule.getStr(R.string.info_collabo_app_install, AppModule.getStr(R.string.collabo_app_name)));

		// 各セルにクリックイベントを付与
		view.findViewById(R.id.other_cell_conference_list).setOnClickListener(this);
		// All five cells share this fragment as their listener, so onClick receives every cell
		// tap.
		view.findViewById(R.id.other_cell_schedule).setOnClickListener(this);
		view.findViewById(R.id.other_cell_settings).setOnClickListener(this);
		view.findViewById(R.id.other_cell_help).setOnClickListener(this);
		view.findViewById(R.id.other_cell_logout).setOnClickListener(this);
		
		return view;
	}

	 @Override
	 public void setTitleBar(String title, int tab, boolean dispTab, int dispToolImg,
		 int dispToolBtn, boolean dispToolBtnEnable) {
		 // 何もしない
	 }

	@Override
	public void onClick(View view) {
		// The tapped cell view is passed on unchanged; its id is what distinguishes one cell from
		// another.
		m_presenter.onCellClick(view);
	}

	@Override
	protected OtherPresenter createPresenter() {
		return new OtherPresenter(this);
	}
	
	/***
	 * コールバックを保持してstartActivityForResultを呼び出す
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode, ActivityCallBack callback) {
		// Only the latest callback is kept. Starting a second request before the first returns
		// replaces the earlier callback.
		m_activityCallBack = callback;
		// Uses Fragment's own startActivityForResult, so the result is delivered to this
		// fragment's onActivityResult.
		startActivityForResult(intent, requestCode);
	}

	/***
	 * Activityからの返答のコールバックメソッド
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that arrive with no stored callback are dropped.
		if (m_activityCallBack != null) {
			m_activityCallBack.onActivityResult(requestCode, resultCode, data);
			// Cleared after delivery, so each callback fires at most once.
			m_activityCallBack = null;
		}
	}

	/***
	 * Activityの結果を返すためのインターフェース
	 */
	public interface ActivityCallBack {

		/**
		 * Same parameters as Fragment.onActivityResult, so results are passed through unchanged.
		 */
		public void onActivityResult(int requestCode, int resultCode, Intent data);
	}

}
