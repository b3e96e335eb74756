/*
 * Shows the talk member screen: it builds a fixed action bar with only a title and a back button,
 * and caches the member list and the no-selection text. It leaves filling the list to
 * TalkMemberPresenter. Once onCreateView has found the views, onViewCreated hands the ListView to
 * the presenter. The presenter then calls back through ViewOperator, for example
 * changeDispNoMember, to show or hide the no-selection text. Back taps go straight to the
 * presenter.
 */
package jp.ne.melriro.messenger.presentation.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.presentation.bases.BaseFragment;
import jp.ne.melriro.messenger.presentation.presenter.MainActivityPresenter;
import jp.ne.melriro.messenger.presentation.presenter.TalkMemberPresenter;

public class TalkMemberFragment extends BaseFragment<TalkMemberPresenter, MainActivityPresenter> implements TalkMemberPresenter.ViewOperator {

    private static final boolean LOG = true;
    private static final String TAG = TalkMemberFragment.class.getSimpleName();

    private TextView m_tvNoSelectionMember;
    private ListView m_lvMemberList;

    @Override
    protected TalkMemberPresenter createPresenter() {
        // Passes this fragment as the presenter's ViewOperator, so presenter calls land in
        // changeDispNoMember and setTitleBar below.
        return new TalkMemberPresenter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_talk_member, null);
        View actionBar = view.findViewById(R.id.action_bar);
        ((TextView) actionBar.findViewById(R.id.action_bar_title)).setText(R.string.title_chat_member);
        ((ImageView) actionBar.findViewById(R.id.action_bar_image)).setVisibility(View.GONE);
        ((ImageView) actionBar.findViewById(R.id.action_bar_tool_img)).setVisibility(View.INVISIBLE);
        ((TextView) actionBar.findViewById(R.id.action_bar_tool_btn)).setVisibility(View.GONE);
        actionBar.findViewById(R.id.action_bar_back).setVisibility(View.VISIBLE);
        actionBar.findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_presenter.onTappedBackBtn(v);
            }
        });

        m_tvNoSelectionMember = (TextView)view.findViewById(R.id.select_member_nothing);
        m_lvMemberList = (ListView)view.findViewById(R.id.chat_member_list);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Must run here rather than earlier because m_lvMemberList is only assigned in
        // onCreateView, so an earlier call would pass null.
        m_presenter.setAdapter(m_lvMemberList);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setTitleBar(String title, int title_icon, boolean title_visibility, int tool_icon, int tool_icon_visibility, boolean back_visibility) {

    }

    @Override
    public void changeDispNoMember(boolean disp) {
        // true shows the no-selection message; false hides it with GONE so it takes no layout
        // space.
        if (disp) {
            m_tvNoSelectionMember.setVisibility(View.VISIBLE);
        } else {
            m_tvNoSelectionMember.setVisibility(View.GONE);
        }
    }
}
