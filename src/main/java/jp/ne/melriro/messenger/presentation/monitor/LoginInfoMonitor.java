/*
 * Holds one LoginInfo in a final public field, fixed at construction, passed as one object.
 */
package jp.ne.melriro.messenger.presentation.monitor;

import jp.ne.melriro.messenger.domain.entities.LoginInfo;

public class LoginInfoMonitor {
    public final LoginInfo loginInfo;

    public LoginInfoMonitor(LoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }
}
