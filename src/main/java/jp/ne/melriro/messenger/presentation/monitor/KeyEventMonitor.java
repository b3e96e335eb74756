/*
 * Carries a KeyEvent in a public field that the constructor sets and callers may reassign.
 */
package jp.ne.melriro.messenger.presentation.monitor;

import android.view.KeyEvent;

public class KeyEventMonitor {
    public KeyEvent keyEvent = null;

    public KeyEventMonitor(KeyEvent event) {
        this.keyEvent = event;
    }
}
