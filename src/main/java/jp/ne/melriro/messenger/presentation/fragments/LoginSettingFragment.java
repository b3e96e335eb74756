/*
 * Builds the connection-destination registration screen. It has one row each for ASP and INTRA,
 * plus an ENTRY row set up only when the ENTRY boolean resource is true. It also has a URL field,
 * handed to the presenter in onViewCreated, and a done button. Tapping a row that is not already
 * chosen logs the choice and calls the presenter's onCellChanged. The presenter answers through
 * showCheckMark, which selects and shows one check image and hides the others, and through
 * changeEnterState, which enables or disables the done button. The selected flag of each check
 * image serves as the record of the current choice.
 */
package jp.ne.melriro.messenger.presentation.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.bases.BaseFragment;
import jp.ne.melriro.messenger.presentation.presenter.LoginSettingPresenter;
import jp.ne.melriro.messenger.presentation.presenter.StartActivityPresenter;

/**
 * LoginSettingFragmentクラス,接続先登録用のFragmentを生成するためのクラス（接続先登録画面）
 *
 */
public class LoginSettingFragment extends BaseFragment<LoginSettingPresenter, StartActivityPresenter> implements LoginSettingPresenter.ViewOperator {

    // ログ出力フラグ
    private static final boolean LOG           				= true;
    // ログ用TAG
    private static final String  TAG           				= "LoginSettingFragment";

    /**
     * m_ivEntryCheck stays null unless the ENTRY row was set up, which is why showCheckMark checks
     * it for null in the ASP and INTRA branches.
     */
    private ImageView m_ivAspCheck;
    private ImageView m_ivEntryCheck;
    private ImageView m_ivIntraCheck;
    private Button    m_btEnter;

    /**
     * The action bar is set up directly in onCreateView, so this callback does nothing.
     */
    @Override
    public void setTitleBar(String title, int titleGravity, boolean imagePast, int tool_img, int tool_btn, boolean back_visible){}

    // LoginSettingPresenterを返却する
    @Override
    protected LoginSettingPresenter createPresenter() {
        return new LoginSettingPresenter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_login_setting, null);

        View vActionBar = view.findViewById( R.id.action_bar );
        TextView vTitle = vActionBar.findViewById( R.id.action_bar_title );
        vTitle.setText(R.string.title_login_setting);
        vActionBar.findViewById(R.id.action_bar_image).setVisibility(View.GONE);
        // INVISIBLE keeps the tool image's space in the bar, while the image and tool button
        // marked GONE take none.
        vActionBar.findViewById(R.id.action_bar_tool_img).setVisibility(View.INVISIBLE);
        vActionBar.findViewById(R.id.action_bar_tool_btn).setVisibility(View.GONE);
        vActionBar.findViewById(R.id.action_bar_back).setVisibility(View.VISIBLE);

        vActionBar.findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                // The tap is logged before the presenter handles the back navigation.
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_login_setting_back_btn_tapped), false);
                m_presenter.onBackBtnTapped(view);
            }
        } );

        // 「接続先（ASP）」を選択した場合の処理
        view.findViewById(R.id.service_cell_asp).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                // 既に「接続先（ASP）」を選択している場合は、処理をしない
                if( m_ivAspCheck.isSelected() ){
                    return;
                }
                // ログ出力
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_selected_asp), false);
                // 他の「接続先」をチェック無しにし、当該項目にのみチェック有とする
                m_presenter.onCellChanged(view);
            }
        } );
        // The image is looked up after its listener is attached, which is fine because the
        // listener reads it only when tapped.
        m_ivAspCheck = view.findViewById(R.id.asp_check);

        // 「ENTRY」を選択した場合の処理
        // ENTRYフラグが有効な場合のみ表示する
        if( AppModule.getBool(R.bool.ENTRY)){
            view.findViewById(R.id.service_cell_entry).setVisibility(View.VISIBLE);
            view.findViewById(R.id.service_cell_entry).setOnClickListener(new View.OnClickListener(){
                public void onClick(View view){
                    // 既に「ENTRY」を選択している場合は、処理をしない
                    if( m_ivEntryCheck.isSelected() ){
                        return;
                    }
                    // ログ出力
                    LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_selected_entry), false);
                    // 他の「接続先」をチェック無しにし、当該項目にのみチェック有とする
                    m_presenter.onCellChanged(view);
                }
            } );
            m_ivEntryCheck = view.findViewById(R.id.entry_check);
            view.findViewById(R.id.entry_line).setVisibility(View.VISIBLE);
        }

        // 「INTRA」を選択した場合の処理
        view.findViewById(R.id.service_cell_intra).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                // 既に、「INTRA」を選択している場合は、処理をしない
                if( m_ivIntraCheck.isSelected() ){
                    return;
                }
                // ログ出力
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_selected_intra), false);
                // 他の「接続先」をチェック無しにし、当該項目にのみチェック有とする
                m_presenter.onCellChanged(view);
            }
        } );
        m_ivIntraCheck = view.findViewById(R.id.intra_check);

        // 「完了」ボタンタップ時の処理
        m_btEnter = view.findViewById(R.id.login_set_enter);
        m_btEnter.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                m_presenter.onClickDone(view);
            }
        } );

        // 初期状態では「完了」ボタンを無効にする
        m_btEnter.setEnabled(false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EditText etUrl = view.findViewById(R.id.url_edit);

        // The presenter is given the URL field only after the view hierarchy exists.
        m_presenter.initialize(etUrl);
    }

    /**
     * 選択されたフィールドのチェックマークを入れ、不要なチェックマークを削除
     * @param id チェックマークのリソースID
     */
    @Override
    public void showCheckMark(int id){
        // Example: showCheckMark(R.id.intra_check) selects and shows the INTRA image, and hides
        // the ASP image and, if present, the ENTRY image; an unknown id changes nothing.
        if (id == R.id.asp_check) {
            m_ivAspCheck.setSelected(true);
            m_ivAspCheck.setVisibility(View.VISIBLE);
            if(m_ivEntryCheck != null){
                m_ivEntryCheck.setSelected(false);
                m_ivEntryCheck.setVisibility(View.GONE);
            }
            m_ivIntraCheck.setSelected(false);
            m_ivIntraCheck.setVisibility(View.GONE);
        } else if (id == R.id.entry_check) {
            m_ivAspCheck.setSelected(false);
            m_ivAspCheck.setVisibility(View.GONE);
            m_ivEntryCheck.setSelected(true);
            m_ivEntryCheck.setVisibility(View.VISIBLE);
            m_ivIntraCheck.setSelected(false);
            m_ivIntraCheck.setVisibility(View.GONE);
        } else if (id == R.id.intra_check) {
            m_ivAspCheck.setSelected(false);
            m_ivAspCheck.setVisibility(View.GONE);
            if(m_ivEntryCheck != null){
                m_ivEntryCheck.setSelected(false);
                m_ivEntryCheck.setVisibility(View.GONE);
            }
            m_ivIntraCheck.setSelected(true);
            m_ivIntraCheck.setVisibility(View.VISIBLE);
        }
    }

    /**
     * OKボタンの状態変更
     * @param bEnable boolean OKボタンの状態
     */
    @Override
    public void changeEnterState(boolean bEnable){

        // setEnabled is called only when the requested state differs from the current one.
        if(m_btEnter.isEnabled() != bEnable){
            m_btEnter.setEnabled(bEnable);
        }
    }

}
