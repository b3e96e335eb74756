/*
 * Holds one TalkRoomInfo in a final public field, set once by the constructor and passed as one
 * object.
 */
package jp.ne.melriro.messenger.presentation.monitor;

import jp.ne.melriro.messenger.domain.entities.TalkRoomInfo;

public class TalkRoomInfoMonitor {
    public final TalkRoomInfo talkRoomInfo;

    public TalkRoomInfoMonitor(TalkRoomInfo talkRoomInfo) {
        this.talkRoomInfo = talkRoomInfo;
    }
}
