/*
 * Turns the talk rooms of a MessageListInfo into MessageListView cells once, at construction, and
 * exposes them through a getter. Direct-message rooms get a member status icon and are always
 * enabled, while all other rooms get no status icon and are enabled only when stored login data
 * marks chat rooms as not disabled.
 */
package jp.ne.melriro.messenger.domain.usecases;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.ne.quademex.MessageListView.CellItem;
import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.repository.RepositoryManager;
import jp.ne.melriro.messenger.domain.entities.MessageListInfo;
import jp.ne.melriro.messenger.domain.entities.TalkRoomInfo;
import jp.ne.melriro.messenger.domain.utils.LayoutUtils;

public class MessageListUseCase {

    private static final String TAG = MessageListUseCase.class.getSimpleName();
    private static final boolean LOG = true;


    private List<TalkRoomInfo> messageList;
    private List<CellItem> messageListCells;

    public MessageListUseCase(MessageListInfo info){
        this.messageList = info.getTalkRoomList();

        init();
    }

    private void init() {
        messageListCells = new ArrayList<>();
        boolean chatroomDisabled = false;
        RepositoryManager repositoryManager = new RepositoryManager(AppModule.getContext(), null);
        Map<String,String> relatedData = repositoryManager.loadRelatedLoginData();
        // When login data exists, any value other than exactly "N" under
        // PRESENCE_CHATROOM_DISABLE, including a missing key, disables group rooms; without login
        // data the default false keeps them enabled.
        if(relatedData != null) {
            //個別チャットは常に有効
            //グループチャットは無効設定が"N"以外なら無効
            chatroomDisabled = !"N".equals(relatedData.get("PRESENCE_CHATROOM_DISABLE"));
        }
        // A null room list leaves the cell list empty rather than failing.
        if (messageList != null) {
            for (int i = 0; i < messageList.size(); i++) {
                TalkRoomInfo info = messageList.get(i);
                if (info.getType() == TalkRoomInfo.DIRECT_MSG) {
                    // Direct rooms pass no request key, type code 0, the member status icon, and
                    // true as the last argument so they stay enabled.
                    messageListCells.add(new CellItem(
                                info.getId(), null, 0, info.getTitle(),
                                    LayoutUtils.getMessageIconResource(info.getType()),
                                    LayoutUtils.getStatusResource(info.getMemberStatus()),
                                    info.getLatestMessage(),
                                    "", AppModule.getStr(R.string.button_delete),
                                    info.getConfirmedCount(),
                                    info.isVisible() ? View.VISIBLE : View.GONE,
                                    true
                            )
                    );
                } else {
                    // Other rooms pass their request key, type code 1, -1 in place of a status
                    // icon, and the inverted disable flag.
                    messageListCells.add(new CellItem(
                            info.getId(), info.getReqKey(), 1, info.getTitle(),
                            LayoutUtils.getMessageIconResource(info.getType()),
                            -1,
                            info.getLatestMessage(),
                            "", AppModule.getStr(R.string.button_delete),
                            info.getConfirmedCount(),
                            info.isVisible() ? View.VISIBLE : View.GONE,
                            !chatroomDisabled
                            )
                    );
                }
            }
        }
    }

    public List<CellItem> getMessageListCells(){
        return messageListCells;
    }

}
