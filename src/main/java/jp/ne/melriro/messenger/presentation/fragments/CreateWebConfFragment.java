/*
 * Builds the web conference creation screen: a header with only a back arrow, three spinners for
 * type, sampling and encryption whose adapters CreateWebConfPresenter fills, and an enter button
 * that hands the three selected positions to the presenter. The presenter decides which of the
 * three rows are shown by calling setViewItem back on this fragment. Selected positions are
 * written to the bundle in onSaveInstanceState and reapplied in onCreateView when the fragment is
 * recreated. Each spinner logs selections made by the user. Its focusable flag acts as a one-shot
 * marker, so the first selection callback after setup is skipped.
 */
package jp.ne.melriro.messenger.presentation.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.bases.BaseFragment;
import jp.ne.melriro.messenger.presentation.presenter.CreateWebConfPresenter;
import jp.ne.melriro.messenger.presentation.presenter.MainActivityPresenter;

/**
 * Show web conference creation settings.
 */
public class CreateWebConfFragment extends BaseFragment<CreateWebConfPresenter, MainActivityPresenter> implements CreateWebConfPresenter.ViewOperator {
    private final static String TAG    = "CreateWebConfFragment";
    private final static boolean LOG   = true;

    private Spinner  m_spType;
    private Spinner  m_spSampling;
    private Spinner  m_spEncrypt;
    private View     m_vType;
    private View     m_vSampling;
    private View     m_vEncrypt;

    @Override
    protected CreateWebConfPresenter createPresenter() {
        // The presenter receives this fragment as its ViewOperator, so its visibility decisions
        // arrive through setViewItem below.
        return new CreateWebConfPresenter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the returned view is not attached to the container here.
        View view = inflater.inflate(R.layout.fragment_create_web_conf, null);

        View header = view.findViewById(R.id.action_bar);
        ((TextView) header.findViewById(R.id.action_bar_title)).setText(R.string.title_create_mtg);
        header.findViewById(R.id.action_bar_image).setVisibility(View.GONE);
        // INVISIBLE keeps the tool image's space in the header, while the GONE views take no
        // space.
        header.findViewById(R.id.action_bar_tool_img).setVisibility(View.INVISIBLE);
        header.findViewById(R.id.action_bar_tool_btn).setVisibility(View.GONE);
        header.findViewById(R.id.action_bar_back).setVisibility(View.VISIBLE);
        header.findViewById(R.id.action_bar_back).setOnClickListener((v) -> {
            LogUtil.writeLog(Constants.LOG_LEVEL.INF, getString(R.string.log_web_conf_back_btn_tapped), false);
            // The tap is logged first and then handed to the presenter, which carries out the back
            // navigation.
            m_presenter.onBackBtnTapped(v);
        });

        m_vType     = view.findViewById(R.id.web_conf_type);
        m_spType    = (Spinner) view.findViewById(R.id.web_conf_type_spinner);
        m_vSampling = view.findViewById(R.id.web_conf_sampling);
        m_spSampling= (Spinner) view.findViewById(R.id.web_conf_sampling_spinner);
        m_vEncrypt  = view.findViewById(R.id.web_conf_encrypt);
        m_spEncrypt = (Spinner) view.findViewById(R.id.web_conf_encrypt_spinner);
        // Adapters are attached before any saved position is restored further down, so the
        // restored indices refer to the presenter's item lists.
        m_presenter.setAdapter(m_spType, m_spSampling, m_spEncrypt);

        Button btn = (Button) view.findViewById(R.id.web_conf_enter_button);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, getString(R.string.log_web_conf_ok_btn_tapped), false); 
                // Only positions are sent and the presenter maps them to settings. A spinner with
                // no selection reports -1 (AdapterView.INVALID_POSITION).
                m_presenter.onClickEnter(view, m_spType.getSelectedItemPosition(),
                                               m_spSampling.getSelectedItemPosition(),
                                               m_spEncrypt.getSelectedItemPosition());
            }

        });

        // The bundle is non-null only when the fragment is being recreated. getInt yields 0 for a
        // missing key, so an absent value selects the first item.
        if (null != savedInstanceState) {
            int type = savedInstanceState.getInt("select_type");
            m_spType.setSelection(type);
            int sampling = savedInstanceState.getInt("select_sampling");
            m_spSampling.setSelection(sampling);
            int encrypt = savedInstanceState.getInt("select_encrypt");
            m_spEncrypt.setSelection(encrypt);
        }
        // Not focusable until the first (initial) selection event, so that event is not logged
        m_spType.setFocusable(false);
        m_spSampling.setFocusable(false);
        m_spEncrypt.setFocusable(false);

        // The first callback after setup only flips the spinner to focusable and returns. For
        // example, a restored type of 2 produces one unlogged call at position 2, and the next
        // user pick is logged.
        m_spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if(false == m_spType.isFocusable()) {
                    m_spType.setFocusable(true);
                    return;
                }
                // The position is turned into log text by LogUtil.getRoomTypeLogMsg rather than
                // read from the adapter.
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, getString(R.string.log_selected_room_type, LogUtil.getRoomTypeLogMsg(position)), false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView){

            }
        });

        m_spSampling.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if(false == m_spSampling.isFocusable()) {
                    m_spSampling.setFocusable(true);
                    return;
                }
                // Unlike the other two spinners, the adapter item itself is formatted into the log
                // message, not a mapped position.
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, getString(R.string.log_selected_sampling_rate, adapterView.getAdapter().getItem(position)), false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        m_spEncrypt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if(false == m_spEncrypt.isFocusable()) {
                    m_spEncrypt.setFocusable(true);
                    return;
                }
                // Same skip-first pattern as the type spinner. The position is translated by
                // LogUtil.getEncryptionLevelLogMsg.
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, getString(R.string.log_selected_encryption_level, LogUtil.getEncryptionLevelLogMsg(position)), false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreateView, or the restored selections fall
        // back to position 0.
        outState.putInt("select_type", m_spType.getSelectedItemPosition());
        outState.putInt("select_sampling", m_spSampling.getSelectedItemPosition());
        outState.putInt("select_encrypt", m_spEncrypt.getSelectedItemPosition());

        super.onSaveInstanceState(outState);
    }

    /**
     * Each flag hides or shows both the row's label view and its spinner together. GONE collapses
     * the row so the remaining rows close up.
     */
    @Override
    public void setViewItem(boolean isViewType, boolean isViewSampling, boolean isViewEncrypt) {
        m_vType.setVisibility(isViewType? View.VISIBLE : View.GONE);
        m_spType.setVisibility(isViewType? View.VISIBLE : View.GONE);
        m_vSampling.setVisibility(isViewSampling? View.VISIBLE : View.GONE);
        m_spSampling.setVisibility(isViewSampling? View.VISIBLE : View.GONE);
        m_vEncrypt.setVisibility(isViewEncrypt? View.VISIBLE : View.GONE);
        m_spEncrypt.setVisibility(isViewEncrypt? View.VISIBLE : View.GONE);
    }

    /**
     * Left empty because the header is fully configured in onCreateView.
     */
    @Override
    public void setTitleBar(String title, int image, boolean isBack, int toolImage, int toolText, boolean isToolEnabled) {

    }

}
