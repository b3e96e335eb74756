/*
 * Event type for the @Subscribe onEvent handlers of the add presenters, carrying a MemberListInfo
 * in a final field.
 */
package jp.ne.melriro.messenger.presentation.monitor;

import jp.ne.melriro.messenger.domain.entities.MemberListInfo;

public class MemberListInfoMonitor {
    public final MemberListInfo memberListInfo;

    public MemberListInfoMonitor(MemberListInfo memberListInfo) {
        this.memberListInfo = memberListInfo;
    }
}
