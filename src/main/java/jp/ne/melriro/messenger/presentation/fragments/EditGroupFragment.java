/*
 * Runs the group editing flow in one layout with three panels: group selection, group editing and
 * member selection. switchDispMode shows one panel at a time and first gives the presenter the
 * list widget to bind for that mode. Back, delete tool, member add and enter taps go to
 * EditGroupPresenter, and the last two pass along the current group name text. The group name and
 * alert text are written to the bundle on save, and onCreateView puts a non-empty saved name back
 * into the name field. Error feedback for the name is shown and cleared by the presenter through
 * showGroupNameError and hideGroupNameError.
 */
package jp.ne.melriro.messenger.presentation.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import jp.ne.quademex.SelectionListView.SelectionListView;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.presentation.bases.BaseFragment;
import jp.ne.melriro.messenger.presentation.presenter.EditGroupPresenter;
import jp.ne.melriro.messenger.presentation.presenter.MainActivityPresenter;

/**
 * Show create or edit group.
 */
public class EditGroupFragment extends BaseFragment<EditGroupPresenter, MainActivityPresenter> implements EditGroupPresenter.ViewOperator {
    private final static String TAG    = "EditGroupFragment";
    private final static boolean LOG   = true;

    private View    m_actionBar;
    private View    m_selectGroupView;
    private View    m_editGroupView;
    private View    m_selectMemberView;

    @Override
    protected EditGroupPresenter createPresenter() {
        return new EditGroupPresenter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_group, null);

        m_actionBar = view.findViewById(R.id.action_bar);
        ((TextView) m_actionBar.findViewById(R.id.action_bar_title)).setText(R.string.title_select_group);
        ((ImageView) m_actionBar.findViewById(R.id.action_bar_image)).setVisibility(View.GONE);
        ((ImageView) m_actionBar.findViewById(R.id.action_bar_tool_img)).setVisibility(View.GONE);
        // The delete tool button starts INVISIBLE. setTitleTool shows it only in edit mode (mode
        // 1).
        m_actionBar.findViewById(R.id.action_bar_tool_btn).setVisibility(View.INVISIBLE);
        ((Button) (m_actionBar.findViewById(R.id.action_bar_tool_btn))).setText(R.string.button_delete);
        m_actionBar.findViewById(R.id.action_bar_tool_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The presenter decides what the tool, labelled delete, acts on in the current
                // mode.
                m_presenter.onToolTapped(v);
            }
        });
        m_actionBar.findViewById(R.id.action_bar_back).setVisibility(View.VISIBLE);
        m_actionBar.findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_presenter.onBackBtnTapped(v);
            }
        });

        m_selectGroupView = view.findViewById(R.id.edit_group_select_group);

        m_editGroupView = view.findViewById(R.id.group_edit_group_edit);
        // The name alert stays hidden until the presenter reports an error through
        // showGroupNameError.
        m_editGroupView.findViewById(R.id.group_name_alert).setVisibility(View.GONE);
        m_editGroupView.findViewById(R.id.group_member_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is read from the field at tap time, so the presenter receives whatever
                // has been typed before leaving the edit panel.
                m_presenter.onClickMemberAdd(v, ((EditText) (m_editGroupView.findViewById(R.id.group_name_edit))).getText().toString());
            }
        });

        ((Button) (m_editGroupView.findViewById(R.id.edit_group_enter))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same name lookup as the member-add tap, sent to the presenter's enter handler
                // for validation or saving.
                m_presenter.onClickEnter(v, ((EditText) (m_editGroupView.findViewById(R.id.group_name_edit))).getText().toString());
            }
        });

        m_selectMemberView = view.findViewById(R.id.edit_group_select_member);

        if (null != savedInstanceState) {
            String group_name = savedInstanceState.getString("input_group");
            // isEmpty covers both null and "", so a missing key or blank name leaves the field
            // untouched.
            if (!TextUtils.isEmpty(group_name)) {
                ((TextView) m_editGroupView.findViewById(R.id.group_name_edit)).setText(group_name);
            }
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The field is looked up again, and the null check skips saving when the view is not
        // found.
        if (null != m_editGroupView.findViewById(R.id.group_name_edit)) {
            bundle.putString("input_group", ((AppCompatEditText) m_editGroupView.findViewById(R.id.group_name_edit)).getText().toString());
        }

        if (null != m_editGroupView.findViewById(R.id.group_name_alert)) {
            bundle.putString("input_error", ((TextView) m_editGroupView.findViewById(R.id.group_name_alert)).getText().toString());
        }

        super.onSaveInstanceState(bundle);
    }

    @Override
    public void switchDispMode(int mode) {
        // Modes are 0 for group selection, 1 for editing and 2 for member selection. Any other
        // value changes nothing.
        if (mode == 0) {
            //--- set adapter for selection
            m_presenter.setSelectGroupAdapter((SelectionListView) m_selectGroupView.findViewById(R.id.edit_group_select_list));

            m_selectGroupView.setVisibility(View.VISIBLE);
            m_editGroupView.setVisibility(View.GONE);
            m_selectMemberView.setVisibility(View.GONE);
            ((TextView) m_actionBar.findViewById(R.id.action_bar_title)).setText(R.string.title_select_group);
            // The delete tool is hidden while choosing a group.
            setTitleTool(false);
        } else if (mode == 1) {
            //--- set adapter for group members
            m_presenter.setGroupMemberAdapter((ListView) m_editGroupView.findViewById(R.id.group_member_list));

            m_selectGroupView.setVisibility(View.GONE);
            m_editGroupView.setVisibility(View.VISIBLE);
            // The presenter receives the name field only after the edit panel is made visible, so
            // it can fill or read it in this mode.
            m_presenter.setEditGroupView((EditText) m_editGroupView.findViewById(R.id.group_name_edit));
            m_selectMemberView.setVisibility(View.GONE);
            ((TextView) m_actionBar.findViewById(R.id.action_bar_title)).setText(R.string.title_edit_group);
            setTitleTool(true);
            // Clears any alert left from an earlier edit session whenever the edit panel is
            // entered.
            hideGroupNameError();
        } else if (mode == 2){
            //--- set adapter for selection
            m_presenter.setSelectMemberAdapter((SelectionListView) (m_selectMemberView));

            m_selectGroupView.setVisibility(View.GONE);
            m_editGroupView.setVisibility(View.GONE);
            m_selectMemberView.setVisibility(View.VISIBLE);
            ((TextView) m_actionBar.findViewById(R.id.action_bar_title)).setText(R.string.title_select_member);
            setTitleTool(false);
        }
    }

    @Override
    public void changeDispNoGroup(boolean isDisp) {
        // Toggles the "no groups" placeholder inside the selection panel. The presenter calls this
        // when its group list is or is not empty.
        if(true == isDisp) {
            m_selectGroupView.findViewById(R.id.group_list_nothing).setVisibility(View.VISIBLE);
        } else {
            m_selectGroupView.findViewById(R.id.group_list_nothing).setVisibility(View.GONE);
        }
    }

    @Override
    public void showGroupNameError(String msg) {
        ((TextView) m_editGroupView.findViewById(R.id.group_name_alert)).setText(msg);
        m_editGroupView.findViewById(R.id.group_name_alert).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideGroupNameError() {
        ((TextView) m_editGroupView.findViewById(R.id.group_name_alert)).setText("");
        // The text is cleared as well as hidden, so a later save writes an empty "input_error".
        m_editGroupView.findViewById(R.id.group_name_alert).setVisibility(View.GONE);
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space, so the header layout does not shift
     * between modes.
     */
    private void setTitleTool(boolean is_visible) {
        if (is_visible) {
            ((TextView) m_actionBar.findViewById(R.id.action_bar_tool_btn)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) m_actionBar.findViewById(R.id.action_bar_tool_btn)).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Left empty; the header title and tool state are managed by switchDispMode and setTitleTool
     * instead.
     */
    @Override
    public void setTitleBar(String title, int image, boolean isBack, int toolImage, int toolText, boolean isToolEnabled) {

    }

}
