/*
 * Holds one SettingInfo in a final public field, set once by the constructor and passed as one
 * object.
 */
package jp.ne.melriro.messenger.presentation.monitor;

import jp.ne.melriro.messenger.domain.entities.SettingInfo;

public class SettingInfoMonitor {
    public final SettingInfo settingInfo;

    public SettingInfoMonitor(SettingInfo settingInfo) {
        this.settingInfo = settingInfo;
    }
}
