/*
 * An InputFilter that rejects a whole insertion when PresenceUtils.isEmoji returns true for the
 * inserted text.
 */
package jp.ne.melriro.messenger.presentation.widget;

import android.text.InputFilter;
import android.text.Spanned;

import jp.ne.melriro.messenger.domain.utils.PresenceUtils;

/**
 * Refuses input that holds emoji (as PresenceUtils.isEmoji judges it).
 */
public class NoEmojiFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Returning "" discards the entire range start..end, not just some characters; null
        // accepts the insertion as typed.
        if (PresenceUtils.isEmoji(source.subSequence(start, end).toString())) {
            return "";
        }
        return null;
    }
}
