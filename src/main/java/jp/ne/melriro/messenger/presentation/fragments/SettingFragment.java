/*
 * Builds the settings screen from its layout and sets up the shared action bar as a title with
 * only a back button. Every setting row and switch sends its tap to the presenter's onCellTapped,
 * which gets the tapped view and can tell the rows apart by id. The presenter writes state back
 * through the ViewOperator callbacks setLandmark and updateSettingInfo, and both of these update
 * views inside the inflated layout. setLandmark uses m_tvVersionSection, which is set in
 * onCreateView, so it must not run before the view is created.
 */
package jp.ne.melriro.messenger.presentation.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.bases.BaseFragment;
import jp.ne.melriro.messenger.presentation.presenter.MainActivityPresenter;
import jp.ne.melriro.messenger.presentation.presenter.SettingPresenter;

/*
 *	設定画面Fragmentクラス
 */
public class SettingFragment extends BaseFragment<SettingPresenter, MainActivityPresenter> implements SettingPresenter.ViewOperator, View.OnClickListener {
	/*
	 *	定数
	 */
	private static final String	TAG							= "SettingFragment";
	private static final boolean LOG						= true;							// ログ出力．falseにするとログを出力しない

	// Protected Method -------------------------------------------------------

	@Override
	protected SettingPresenter createPresenter()
	{
		// The new presenter gets this fragment as its ViewOperator, which is how setLandmark and
		// updateSettingInfo below are reached.
		return new SettingPresenter(this);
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
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself. The view is final so the back-button lambda can capture it.
		final View view = inflater.inflate( R.layout.fragment_setting, container, false );

		// アクションバーを設定する
		View actionBar = view.findViewById(R.id.action_bar);
		TextView title = (TextView)actionBar.findViewById(R.id.action_bar_title);
		title.setText(R.string.title_settings);

		// GONE removes these views from the layout, while INVISIBLE on the tool image hides it but
		// keeps its space in the action bar.
		actionBar.findViewById(R.id.action_bar_image).setVisibility(View.GONE);
		actionBar.findViewById(R.id.action_bar_tool_img).setVisibility(View.INVISIBLE);
		actionBar.findViewById(R.id.action_bar_tool_btn).setVisibility(View.GONE);

		View backBtn = actionBar.findViewById(R.id.action_bar_back);
		backBtn.setVisibility(View.VISIBLE);
		// 戻るボタン押下時はルートViewを渡す
		backBtn.setOnClickListener((v -> {
			// The tap is logged before it is passed on, so the log entry comes before anything the
			// presenter does.
			LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_setting_back_btn_tapped), false);
			m_presenter.onBackBtnTapped(view);}));

		// Each row uses this fragment as its listener, so all row taps meet in onClick and go to
		// one presenter method.
		view.findViewById(R.id.setting_disp_notify).setOnClickListener(this);
		view.findViewById(R.id.setting_sound_notify).setOnClickListener(this);
		view.findViewById(R.id.setting_vibe_notify).setOnClickListener(this);
		view.findViewById(R.id.setting_authorization).setOnClickListener(this);
		view.findViewById(R.id.setting_font_size).setOnClickListener(this);

		view.findViewById(R.id.cell_log_list).setOnClickListener(this);
		view.findViewById(R.id.cell_save_log).setOnClickListener(this);
		view.findViewById(R.id.cell_log_file_count).setOnClickListener(this);

		// The switches are registered apart from their rows, so a tap right on a switch also
		// reaches the presenter instead of being handled only by the switch.
		view.findViewById(R.id.save_log_switch).setOnClickListener(this);

		view.findViewById(R.id.disp_notify_switch).setOnClickListener(this);
		view.findViewById(R.id.sound_notify_switch).setOnClickListener(this);
		view.findViewById(R.id.vibe_notify_switch).setOnClickListener(this);
		view.findViewById(R.id.authorization_switch).setOnClickListener(this);

		// The version name is written once here, and nothing in this class updates it later.
		TextView version = (TextView)view.findViewById(R.id.version_text);
		version.setText(AppModule.getVersionName());

		// Kept in a field because setLandmark rewrites this label each time the presenter calls
		// it.
		m_tvVersionSection = (TextView)view.findViewById(R.id.setting_section_version);

		return view;
	}

	/**
	 * The body is empty because the title is fixed in onCreateView, so calls to this from the
	 * presenter have no effect on this screen.
	 */
	@Override
	public void setTitleBar(String title, @DrawableRes int back, boolean isImageVisible, @DrawableRes int toolImage,
							int tool, boolean displayLabel) {
	}

	/**
	 *	ランドマークの有無を設定する
	 *	@param isAdd		ランドマークの有無
	 */
	@Override
	public void setLandmark( final boolean isAdd )
	{
		// The label is rebuilt from the resource on every call, so repeated calls never stack
		// suffixes. For example, true gives the text plus "*", and a later false gives the plain
		// text again.
		String strVer = AppModule.getStr( R.string.text_version );
		if (isAdd) {
			strVer += "*";
		}
		m_tvVersionSection.setText(strVer);
	}

	/**
	 * ログ保存系の情報表示
	 * @param isSaveLog		ログ保存の有無
	 * @param maxLog		ログファイルの最大数
	 * @param fileCount		ログファイル数
	 * @param fileSizeAll	ログファイルの合計サイズ
	 */
	@Override
	public void updateSettingInfo(boolean isSaveLog, int maxLog, int fileCount, double fileSizeAll) {
		// This is the root returned by onCreateView, so this callback only works once that view
		// exists.
		View view = getView();

		((SwitchCompat) view.findViewById(R.id.save_log_switch)).setChecked(isSaveLog);

		TextView txtCount = view.findViewById(R.id.log_file_count);
		// fileCount and maxLog are passed as format arguments in that order, so the placeholders
		// in log_file_num must take them in the same order.
		txtCount.setText(getResources().getString(R.string.log_file_num, fileCount, maxLog));

		TextView txtSize = view.findViewById(R.id.log_file_size);
		// fileSizeAll is a double, so its placeholder in log_file_total_size must be a
		// floating-point conversion. An integer conversion such as %d would throw
		// IllegalFormatConversionException.
		txtSize.setText(getResources().getString(R.string.log_file_total_size, fileSizeAll, 10));
	}

	@Override
	public void onClick(View v) {
		// Every row and switch registered in onCreateView ends up here, and only the tapped view
		// is passed on.
		m_presenter.onCellTapped(v);
	}


	// Private Field  ---------------------------------------------------------
	private TextView m_tvVersionSection;		//バージョン表記項目

}
