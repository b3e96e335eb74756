/*
 * Holds one MessageListInfo in a final public field, set once by the constructor and passed as one
 * object.
 */
package jp.ne.melriro.messenger.presentation.monitor;

import jp.ne.melriro.messenger.domain.entities.MessageListInfo;

public class MessageListInfoMonitor {
    public final MessageListInfo messageListInfo;

    public MessageListInfoMonitor(MessageListInfo messageListInfo) {
        this.messageListInfo = messageListInfo;
    }
}
