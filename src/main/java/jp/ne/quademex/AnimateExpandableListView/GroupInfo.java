/*
 * Holds per-group fields: a first child position, animating and expanding flags, and a dummy
 * height that starts at -1.
 */
package jp.ne.quademex.AnimateExpandableListView;

public class GroupInfo {
    int firstChildPosition;
    // アニメーション中かどうか
    boolean animating = false;
    // 今からアニメーションがはじまるよー
    boolean expanding = false;
    // 非表示中のダミーの高さ
    int dummyHeight = -1;

}
