/*
 * loadBundleData must run before setAdapter, which reads m_talkRoomInfo. onSaveInstanceState
 * stores the room so recreation can load it again, and back closes the screen tagged
 * "message_member".
 */
package jp.ne.melriro.messenger.presentation.presenter;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.domain.entities.TalkRoomInfo;
import jp.ne.melriro.messenger.presentation.adapter.TalkMemberAdapter;
import jp.ne.melriro.messenger.presentation.bases.BaseFragmentPresenter;

/**
 * Presenter for the chat room member screen. It lists the members of the room given under
 * "message_info".
 */
public class TalkMemberPresenter extends BaseFragmentPresenter<TalkMemberPresenter.ViewOperator, MainActivityPresenter> {

    private static final boolean LOG = true;
    private static final String TAG = TalkMemberPresenter.class.getSimpleName();

    private TalkRoomInfo m_talkRoomInfo;
    private TalkMemberAdapter m_adapter;

    public TalkMemberPresenter(ViewOperator viewOperator) {
        super(viewOperator);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The key must match loadBundleData, which reads the saved state on recreation.
        outState.putSerializable("message_info", m_talkRoomInfo);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void loadBundleData(Bundle bundle) {
        m_talkRoomInfo = (TalkRoomInfo) bundle.getSerializable("message_info");
    }

    public void setAdapter(ListView listView) {
        if (LOG) Logger.d(TAG, "setAdapter member = " + m_talkRoomInfo.getMember().size());
        // The adapter and the empty-state flag both use getMember's list, so a room with no
        // members shows an empty list together with the no-member view.
        m_adapter = new TalkMemberAdapter(AppModule.getContext(), m_talkRoomInfo.getMember());
        listView.setAdapter(m_adapter);

        // メンバーがいない場合は該当の表示をする
        m_viewOperator.changeDispNoMember(m_talkRoomInfo.getMember().size() == 0);
    }

    public void onTappedBackBtn(View view) {
        m_activityPresenter.closeScreen("message_member");
    }

    public interface ViewOperator extends BaseFragmentPresenter.ViewOperator {
        void changeDispNoMember(boolean dispNoMember);
    }
}
