/*
 * Shows the list of saved logs, with the list adapter supplied by LogListPresenter and an empty
 * placeholder when there are none. In normal mode the header shows an overflow icon only while
 * logs are being saved. Select mode swaps it for a text tool button and a bottom bar with delete
 * and share. The overflow icon passes this fragment to the presenter as the ActionSheet listener,
 * so sheet choices come back through onOtherButtonClick. showLogData and hideLogData overlay one
 * log's contents and swap the header title. Each update method returns early when getView() is
 * null.
 */
package jp.ne.melriro.messenger.presentation.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;

import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.presentation.bases.BaseFragment;
import jp.ne.melriro.messenger.presentation.presenter.LogListPresenter;
import jp.ne.melriro.messenger.presentation.presenter.MainActivityPresenter;

/**
 * Show list of logs.
 */
public class LogListFragment extends BaseFragment<LogListPresenter, MainActivityPresenter> implements LogListPresenter.ViewOperator, ActionSheet.ActionSheetListener {
    private final static String TAG    = "LogListFragment";
    private final static boolean LOG   = true;

    @Override
    protected LogListPresenter createPresenter() {
        return new LogListPresenter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_list, null);

        View actionBar = view.findViewById(R.id.action_bar);
        ((TextView) actionBar.findViewById(R.id.action_bar_title)).setText(R.string.title_log_list);
        View back = actionBar.findViewById(R.id.action_bar_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener((v) -> {
            m_presenter.onBackBtnTapped();
        });
        ((ImageView) view.findViewById(R.id.action_bar_tool_img)).setImageResource(R.drawable.ic_more_vert);
        ((ImageView) view.findViewById(R.id.action_bar_tool_img)).setOnClickListener((v) -> {
            // This fragment is passed as the ActionSheet listener, so its onDismiss and
            // onOtherButtonClick receive the sheet's events.
            m_presenter.onToolIconTapped(this);
        });
        view.findViewById(R.id.action_bar_tool_btn).setOnClickListener((v) -> {
            // The button's current label is passed, and that label is set through changeToolBtn.
            m_presenter.onToolBtnTapped(((Button)v).getText().toString());
        });
        ((Button) view.findViewById(R.id.action_bar_tool_btn)).setTextColor(getResources().getColor(R.color.action_bar_text));

        ((ImageView) view.findViewById(R.id.tool1)).setImageResource(R.drawable.ic_delete);
        ((ImageView) view.findViewById(R.id.tool1)).setOnClickListener((v) -> {
            m_presenter.onDeleteBtnTapped();
        });
        ((ImageView) view.findViewById(R.id.tool2)).setImageResource(R.drawable.ic_share);
        ((ImageView) view.findViewById(R.id.tool2)).setOnClickListener((v) -> {
            m_presenter.onShareBtnTapped();
        });

        ((ListView)view.findViewById(R.id.log_list_llv)).setEmptyView(view.findViewById(R.id.log_list_nothing));
        // The empty view is set before binding, so the placeholder shows whenever the adapter has
        // no rows.
        m_presenter.setLogListAdapter((ListView)view.findViewById(R.id.log_list_llv));

        return view;
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel){
        Logger.d(TAG, "ActionSheet onDismiss");
    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        Logger.d(TAG, "ActionSheet onClick index = " + index);
        // The tapped sheet item's index is forwarded unchanged, and the presenter maps it to an
        // action.
        m_presenter.onActionSeatTaped(index);
    }

    @Override
    public void showLogData(String logDate, String logData) {
        // getView() is null before onCreateView returns or after the view is destroyed, so
        // presenter calls at those times are ignored.
        View v = getView();
        if(null == v) {
            return;
        }
        // The header title is replaced by the log's date. hideLogData restores the list title.
        v.findViewById(R.id.log_area).setVisibility(View.VISIBLE);
        ((TextView)v.findViewById(R.id.action_bar_title)).setText(logDate);
        ((TextView)v.findViewById(R.id.log_data)).setText(logData);
    }

    @Override
    public void hideLogData() {
        View v = getView();
        if(null == v) {
            return;
        }
        v.findViewById(R.id.log_area).setVisibility(View.GONE);
        ((TextView)v.findViewById(R.id.action_bar_title)).setText(R.string.title_log_list);
    }

    @Override
    public void changeNormalMode(boolean isLogSaving) {
        View v = getView();
        if(null == v) {
            return;
        }
        // The overflow icon appears only while logs are being saved. The select-mode controls are
        // hidden.
        v.findViewById(R.id.action_bar_tool_img).setVisibility((isLogSaving)? View.VISIBLE : View.GONE);
        v.findViewById(R.id.action_bar_tool_btn).setVisibility(View.GONE);
        v.findViewById(R.id.bottom_bar).setVisibility(View.GONE);
    }

    @Override
    public void changeSelectMode() {
        View v = getView();
        if(null == v) {
            return;
        }
        v.findViewById(R.id.action_bar_tool_img).setVisibility(View.GONE);
        // The opposite of normal mode: the icon is removed and the text button and bottom bar are
        // shown.
        v.findViewById(R.id.action_bar_tool_btn).setVisibility(View.VISIBLE);
        v.findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
    }

    @Override
    public void changeToolBtn(int select_num) {
        View v = getView();
        if(null == v) {
            return;
        }
        ((Button)v.findViewById(R.id.action_bar_tool_btn)).setText(select_num);
    }

    /**
     * Left empty; the header is configured in onCreateView and the mode-change methods.
     */
    @Override
    public void setTitleBar(String title, int image, boolean isBack, int toolImage, int toolText, boolean isToolEnabled) {

    }
}
