/*
 * Runs the messenger's single main screen. It has a bottom navigation bar, a main content area
 * with back-stack history, and a slide-in sub window. It also has a right pane used only on
 * two-pane layouts, an info popup, and overlays for splash, progress, network error, list dialogs
 * and action sheets. MainPresenter drives the screen through the ViewOperator methods, which
 * mostly hand off to private helpers that run FragmentManager transactions against fixed container
 * ids. The tag of the fragment in each container, read back through getActiveFragment and
 * getActiveScreen, records what is shown, and closing the sub or right pane reports the removed
 * tag to the presenter through onCloseContent.
 */
package jp.ne.melriro.messenger.presentation.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.transition.TransitionSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.baoyz.actionsheet.ActionSheet;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.data.notification.LocalNotification;
import jp.ne.melriro.messenger.domain.entities.SettingInfo;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.bases.BaseActivity;
import jp.ne.melriro.messenger.presentation.fragments.SplashFragment;
import jp.ne.melriro.messenger.presentation.monitor.KeyEventMonitor;
import jp.ne.melriro.messenger.presentation.presenter.MainPresenter;
import jp.ne.melriro.messenger.presentation.views.PopupView;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends BaseActivity<MainPresenter> implements MainPresenter.ViewOperator {
    private static final boolean LOG = true;
    public static final String TAG = "MainActivity";
    /**
     * バック押下により終了しようとする疑問チェックのためのフラグ
     * trueの場合、終了してもよい
     */
    private boolean m_readyToFinish = false;
    /**
     * Dialog クラス
     */
    private Dialog m_listDialog;
    /**
     * 通信エラー表示用
     */
    private Snackbar m_networkErrorBar;

    private TransitionSet m_screenTransition;
    /**
     * The inflated layout_sub view becomes the sub window's content; its no_content_image is
     * hidden once at creation.
     */
    private View m_subContent;

    /**
     * ポップアップエリア
     */
    private PopupView m_popupInfo;
    /**
     * Reused builder for the action sheet. It is set to null when a sheet is dismissed and rebuilt
     * on demand in showActionSheet, so each sheet opened after a dismissal starts from a new
     * builder.
     */
    private ActionSheet.Builder m_actionSheet;

    /**
     * サイドメニューのタグ
     */
    private String m_subScreenTag;

    /**
     * 右画面のタグ
     */
    private String m_rightScreenTag;

    /**
     * サイドメニュー
     */
    private PopupView m_subWindow;

    /**
     * プログレス表示用
     */
    private final Handler m_progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the progress overlay's own background while the completion state shows a transparent
     * one. showProgressBar puts it back and clears the field, so it is non-null only between a
     * completed hide and the next show.
     */
    private Drawable m_progressBackground;

    /**
     * The presenter receives this activity as its ViewOperator, so every switch and close call
     * below comes back from it.
     */
    @Override
    protected MainPresenter createPresenter() {
        return new MainPresenter(this);
    }

    /**
     * All views, listeners and restored tags are set up before super.onCreate, which runs last.
     * Fragments that reattach after a restart reach onAttachFragment, and that method needs
     * m_subWindow, m_popupInfo and the saved tags already in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!AppModule.isTablet()) {
            // スマホは縦固定
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_main);
        // アニメーションなし
        overridePendingTransition(0, 0);

        // メインメニュー
        BottomNavigationView navigation = findViewById(R.id.main_navigation);
        // ナビゲーションアイテムをタップした時の処理
        navigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // The presenter's return value decides whether the tapped item is shown as
                        // selected. This listener also fires when changeMainNavigation calls
                        // setSelectedItemId.
                        return m_presenter.onMainMenuItemSelected(item.getItemId());
                    }
                });

        // メインメニューバッジ
        // メニューアイテムの view にバッジを追加
        for (int i = 0; i < ((BottomNavigationMenuView) navigation.getChildAt(0)).getChildCount(); i++) {
            // One badge view is added to each item view under the navigation's first child, the
            // menu view. setMainMenuBadge later finds notification_badge_text inside these item
            // views, so items without a badge are skipped there.
            View badge = LayoutInflater.from(this).inflate(R.layout.layout_navigation_menu_badge, null);
            ((BottomNavigationItemView) ((BottomNavigationMenuView) navigation.getChildAt(0)).getChildAt(i)).addView(badge);
        }

        // サイドメニュー
        m_subContent = getLayoutInflater().inflate(R.layout.layout_sub, null);
        m_subContent.findViewById(R.id.no_content_image).setVisibility(View.INVISIBLE);
        m_subWindow = findViewById(R.id.layout_sub);
        m_subWindow.setContent(m_subContent);
        m_subWindow.setMode(202);
        // Any hide of the sub window, by back key, close call or the window itself, removes the
        // sub fragment, so the fragment's lifetime follows the window's visibility.
        m_subWindow.setPopupWindowListener(new PopupView.PopupWindowListener() {
            @Override
            public void onChangeWindowVisible(boolean show) {
                if (!show) {
                    deleteSubScreenFragment();
                }
            }
        });
        // The sub window starts hidden without animation; changeSubContent shows it again when
        // content arrives.
        m_subWindow.hide(false);
        // バックグラウンドから復帰した場合
        if (savedInstanceState != null) {
            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_restart_main_activity), false);
            // The tags read under these keys stay set only until onAttachFragment matches them
            // against reattaching fragments and clears them.
            m_subScreenTag = savedInstanceState.getString("sub_content");
            m_rightScreenTag = savedInstanceState.getString("right_content");
        }

        // ポップアップエリア
        m_popupInfo = findViewById(R.id.popup_info);
        m_popupInfo.setMode(201);
        // As with the sub window, hiding the popup removes the fragment hosted in its container
        // with id 4.
        m_popupInfo.setPopupWindowListener(new PopupView.PopupWindowListener() {
            @Override
            public void onChangeWindowVisible(boolean show) {
                if (!show) {
                    deletePopupFragment();
                }
            }
        });

        // プログレスバー
        findViewById(R.id.progress_view).setVisibility(View.INVISIBLE);

        // アクションシート
        m_actionSheet = ActionSheet.createBuilder(this, getSupportFragmentManager());

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment != null) {
            // ペイン関係のフラグメント処理
            String subScreenTag = m_subScreenTag;
            String rightScreenTag = m_rightScreenTag;
            String fTag = fragment.getTag();

            // On a two-pane layout, a restored chat, member, invite or web_meeting sub fragment is
            // removed once the attaching fragment carries the saved tag. Any other saved tag, or
            // any tag on a single pane, makes the sub window reappear without animation, and the
            // tag is cleared on the first attach. Example: single pane with saved tag
            // "message_chat", where the first fragment to attach shows the window whatever its own
            // tag is.
            if (!TextUtils.isEmpty(subScreenTag)) {
                // 1画面の場合すべてsubとして扱う
                if (AppModule.hasTwoPanes()
                        && (subScreenTag.equals("message_chat")
                        || subScreenTag.equals("message_member")
                        || subScreenTag.equals("message_invite")
                        || subScreenTag.equals("web_meeting"))) {
                    if (subScreenTag.equals(fTag)) {
                        // 復元されたサブ画面のフラグメントを削除
                        deleteSubScreenFragment();
                        m_subScreenTag = null;
                    }

                } else {
                    m_subWindow.show(false);
                    m_subScreenTag = null;
                }
            }

            // 右画面
            if (!TextUtils.isEmpty(rightScreenTag) && !AppModule.hasTwoPanes()) {
                if (rightScreenTag.equals(fTag)) {
                    closeRightWindow(false);
                    m_rightScreenTag = null;
                }
            }
        }

        super.onAttachFragment(fragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.d(TAG, "onKeyDown 呼ばれた keyCode = " + keyCode);
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_back_key_tapped), false);
        // ハードウェアキー処理
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // BackKeyEvent
            String sub = getActiveFragment(1);
            String right = getActiveFragment(2);
            if (m_subWindow.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(sub)) {
                // サブ画面が表示されている
                Logger.d(TAG, "onKeyDown Sub出てる tag = " + sub);
                switch (sub) {
                    case "web_meeting":
                    case "message_invite":
                    case "message_member":
                    case "edit_group":
                        // サブ画面内遷移のある画面はBackKeyでも閉じない。画面内でのBack動作を優先
                        Logger.d(TAG, "onKeyDown sub画面内遷移があるので return false");
                        // Returning false without calling super leaves the pane open and the
                        // activity running. The fragment can still react to the key through the
                        // KeyEventMonitor event that dispatchKeyEvent posted before this method
                        // ran.
                        return false;
                    default:
                        Logger.d(TAG, "onKeyDown 画面内遷移ないので 派生画面閉じる");
                        closeSubWindow(true);
                        return true;
                }

            } else if (m_popupInfo.getVisibility() == View.VISIBLE) {
                // 情報ポップアップ出てる
                Logger.d(TAG, "onKeyDown ポップアップ出てるので閉じる");
                m_popupInfo.hide(true);
                return true;

            } else if (!TextUtils.isEmpty(getActiveFragment(2)) && !TextUtils.isEmpty(right)) {
                // 2ペイン時の右画面が表示されている場合
                Logger.d(TAG, "onKeyDown Right出てる tag = " + right);
                // This list is shorter than the sub-pane list: an edit_group fragment in the right
                // pane is closed by back, while in the sub window it is kept.
                switch (right) {
                    // サブ画面内遷移のある画面はBackKeyでも閉じない。画面内でのBack動作を優先させたい
                    case "web_meeting":
                    case "message_invite":
                    case "message_member":
                        Logger.d(TAG, "onKeyDown right画面内遷移があるので return false");
                        return false;
                    default:
                        Logger.d(TAG, "onKeyDown 画面内遷移ないので 右画面閉じる");
                        closeRightWindow(true);
                        return true;
                }

            } else if (!TextUtils.isEmpty(getActiveFragment(0))) {
                // メイン画面の履歴あるかどうか
                int stack = getSupportFragmentManager().getBackStackEntryCount();
                // Only a history of two or more entries is stepped back; with one entry the exit
                // prompt below applies.
                if (stack > 1) {
                    // メイン画面表示履歴があれば一つ戻す
                    Logger.d(TAG, "onKeyDown メインを一つ前に戻す");
                    FragmentManager manager = getSupportFragmentManager();
                    // Example with entries A, B, C (stack 3): index 1 is B. popBackStack by name
                    // with POP_BACK_STACK_INCLUSIVE removes B and everything above it, leaving A.
                    // The tab for B is then selected, which runs the navigation listener and so
                    // the presenter.
                    FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(stack - 2);
                    manager.popBackStack(entry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    changeMainNavigation(entry.getName());
                    return true;

                } else {
                    // 履歴もないなら終了するか問う
                    if (!m_readyToFinish) {
                        Logger.d(TAG, "onKeyDown 2回押したら終わっちゃうよ？");
                        Toast.makeText(this,
                                AppModule.getStr(R.string.info_back_key_tapped, AppModule.getStr(R.string.app_name)),
                                Toast.LENGTH_SHORT).show();

                        // The first press only arms the flag and shows the toast. A second press
                        // within 3000 ms reaches finish(); after that delay the flag drops and the
                        // next press asks again.
                        m_readyToFinish = true;
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // 3秒後に質問フラグを解除
                            m_readyToFinish = false;
                        }, 3000);
                        return true;
                    } else {
                        Logger.d(TAG, "onKeyDown 2回押されたのでfinish");
                        finish();
                    }
                }
            }
        }

        // Keys other than back, and back presses that fall through every case above, get the
        // default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Every key event, both down and up, goes to the default EventBus before normal dispatch, so
     * subscribers see it before onKeyDown runs.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // キーボードからのEventをバス
        EventBus.getDefault().post(new KeyEventMonitor(event));

        return super.dispatchKeyEvent(event);
    }

    /**
     * コンテンツ権限リクエスト結果
     *
     * @param requestCode  リクエストコード
     * @param permissions  リクエストした権限
     * @param grantResults 権限リクエスト結果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // コンテンツの権限リクエストの結果を処理
        m_presenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * ログイン画面への切り替え
     *
     * @param intent 遷移先インテント
     * @param bundle アニメーションデータ
     */
    @Override
    public void switchLoginActivity(Intent intent, Bundle bundle) {
        // A destroyed activity must not start another one or finish again, so the call is ignored.
        if (isDestroyed()) {
            return;
        }

        // The bundle carries the launch options for an animated switch; null means a plain start.
        // The main screen then finishes so it does not stay behind the login screen.
        if (bundle == null) {
            // 遷移
            startActivity(intent);
        } else {
            // アニメーション付きの遷移
            startActivity(intent, bundle);
        }

        // 現在の画面 finish
        finish();
    }

    @Override
    public void switchSplash(boolean show) {
        // The splash is never added to the back stack, so the back key cannot return to it.
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // スプラッシュ画面
        if (show) {
            findViewById(R.id.splash).setVisibility(View.VISIBLE);
            // Each show puts a new SplashFragment in place of whatever the splash container held.
            transaction.replace(R.id.splash, new SplashFragment()).commit();

        } else {
            findViewById(R.id.splash).setVisibility(View.GONE);
            // The remove runs only when a splash fragment is present, so hiding twice is harmless.
            if (manager.findFragmentById(R.id.splash) != null) {
                transaction.remove(manager.findFragmentById(R.id.splash)).commit();
            }
        }
    }

    @Override
    public void switchMainContent(Fragment fragment, String tag) {
        changeMainContent(fragment, tag);
    }

    @Override
    public void switchMainNavigation(String tag) {
        changeMainNavigation(tag);
    }

    @Override
    public void switchSubContent(Fragment fragment, String tag) {
        changeSubContent(fragment, tag);
    }

    /**
     * 右画面切替（1画面の場合はSubとして出す）
     *
     * @param fragment    遷移先フラグメント
     * @param tag         遷移先フラグメントタグ
     * @param closeSyncly 未使用
     */
    @Override
    public void switchRightContent(Fragment fragment, String tag, boolean closeSyncly) {
        // On two panes the fragment goes to right_content and any open sub window is closed with
        // animation. On one pane it becomes sub content, which is why closeRightContent also
        // accepts tags found in sub_content.
        if (AppModule.hasTwoPanes()) {
            // 2画面の場合
            changeRightContent(fragment, tag);

            // サブコンテンツがでてるなら閉じる
            closeSubWindow(true);

        } else {
            // 1画面の場合、sub画面として
            changeSubContent(fragment, tag);
        }
    }

    /**
     * サイドコンテンツ消去
     *
     * @param nextTag next tab tag(null : all clear)
     */
    @Override
    public void closeSubContent(String nextTag) {
        // getActiveScreen returns the container id of the fragment with nextTag, or -1. The sub
        // window closes only when that fragment is in sub_content. Example: "message_chat" sitting
        // in right_content leaves the sub window open.
        if (nextTag == null || R.id.sub_content == getActiveScreen(nextTag)) {
            // すべて削除、またはタグのフラグメントがサブにある場合サブを消す
            closeSubWindow(true);
        }
    }

    /**
     * 右側コンテンツ削除
     * 2面の場合は右画面、1面の場合はサブ画面を閉じる
     *
     * @param nextTag 削除Frag
     */
    @Override
    public void closeRightContent(String nextTag) {
        // Both containers are accepted because single-pane layouts show right content in the sub
        // window. On two panes, a tag found in sub_content still closes the right pane, not the
        // sub window.
        if (nextTag == null
                || R.id.right_content == getActiveScreen(nextTag)
                || R.id.sub_content == getActiveScreen(nextTag)) {
            // すべて削除、もしくはtagのいずれかが有効な場合は画面を閉じる
            if (AppModule.hasTwoPanes()) {
                // 2画面の場合
                closeRightWindow(true);

            } else {
                // 1画面の場合
                closeSubWindow(true);
            }
        }
    }

    /**
     * fragment すべて破棄
     */
    @Override
    public void clearAllFragment() {
        // Only the fragments are removed, each in its own transaction when its container is
        // filled. Window visibility, the main back stack and the presenter's onCloseContent
        // callback are left as they are.
        FragmentManager manager = getSupportFragmentManager();

        if (manager.findFragmentById(R.id.main_content) != null) {
            manager.beginTransaction().remove(manager.findFragmentById(R.id.main_content)).commit();
        }

        if (manager.findFragmentById(R.id.sub_content) != null) {
            manager.beginTransaction().remove(manager.findFragmentById(R.id.sub_content)).commit();
        }

        if (manager.findFragmentById(R.id.right_content) != null) {
            manager.beginTransaction().remove(manager.findFragmentById(R.id.right_content)).commit();
        }
    }

    /**
     * 情報ポップアップ表示
     */
    @Override
    public void showPopupInfo(String modalTag, View info) {
        // A null modalTag always shows the popup. Otherwise the popup shows only while a fragment
        // with that tag is still attached somewhere, so a request from a screen that has already
        // gone is dropped.
        if (modalTag == null || getActiveScreen(modalTag) != -1) {
            m_popupInfo.setMode(201);
            m_popupInfo.setContent(info);
            m_popupInfo.show(true);
        }
    }

    @Override
    public void showPopupInfo(String modalTag, Fragment fragment) {
        if (modalTag == null || getActiveScreen(modalTag) != -1) {
            LinearLayout layout = new LinearLayout(this);
            // The id 4 must match the id deletePopupFragment looks up; the popup's fragment is
            // found only through this container.
            layout.setId(4);

            // ポップアップ表示
            m_popupInfo.setMode(201);
            // The container goes into the popup before the commit so that it is in the view
            // hierarchy when the asynchronous transaction executes.
            m_popupInfo.setContent(layout);
            m_popupInfo.show(true);

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(layout.getId(), fragment, modalTag);
            // 履歴に残さない
            transaction.commit();
        }
    }

    /**
     * 情報ポップアップ非表示
     */
    @Override
    public void hidePopupInfo(String modalTag) {
        // Same gate as showing: a non-null tag whose fragment is no longer attached leaves the
        // popup as it is.
        if (modalTag == null || getActiveScreen(modalTag) != -1) {
            deletePopupFragment();
            m_popupInfo.hide(true);
        }
    }

    /**
     * アクションシート表示
     *
     * @param modalTag     モーダルタグ
     * @param otherButtons ボタンに表示するアイテム
     * @param listener     イベント処理ハンドラ
     */
    @Override
    public void showActionSheet(String modalTag, String[] otherButtons, ActionSheet.ActionSheetListener listener) {
        if (modalTag == null || getActiveScreen(modalTag) != -1) {
            // A null builder means the previous sheet was dismissed, so a new one is made bound to
            // the support fragment manager.
            if (m_actionSheet == null) {
                m_actionSheet = ActionSheet.createBuilder(this, getSupportFragmentManager());
            }

            m_actionSheet.setCancelButtonTitle(R.string.button_cancel);
            m_actionSheet.setCancelableOnTouchOutside(true);
            m_actionSheet.setOtherButtonTitles(otherButtons);
            // アクションシート終了処理（消えた時）を先制する
            m_actionSheet.setListener(
                    new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                            // The field is cleared before the caller's onDismiss runs, so a sheet
                            // opened from inside that callback gets a new builder instead of the
                            // finished one.
                            m_actionSheet = null;
                            listener.onDismiss(actionSheet, isCancel);
                        }

                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            listener.onOtherButtonClick(actionSheet, index);
                        }
                    });

            // 表示
            m_actionSheet.show();
        }
    }

    /**
     * ネットワークエラー表示
     */
    @Override
    public void showNetworkError() {
        Logger.d(TAG, "showNetworkError");
        FrameLayout layout = findViewById(R.id.main_content);

        // Only one bar is tracked. A bar still on screen is dismissed before a new one replaces it
        // in the field, so the action below always dismisses the current one.
        if (m_networkErrorBar != null && m_networkErrorBar.isShown()) {
            // 既に表示中の場合、一度消して新たに表示。表示内容一緒だけど
            m_networkErrorBar.dismiss();
        }

        // The bar is anchored on main_content with LENGTH_INDEFINITE, so it stays until its
        // action, hideNetworkError or the next showNetworkError dismisses it.
        m_networkErrorBar = Snackbar.make(layout, AppModule.getStr(R.string.error_no_connected),
                Snackbar.LENGTH_INDEFINITE);
        m_networkErrorBar.setAction("\u00d7", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_networkErrorBar.dismiss();
            }
        });
        m_networkErrorBar.setActionTextColor(AppModule.getColorCode(android.R.color.white));
        m_networkErrorBar.show();
    }

    /**
     * ネットワークエラー非表示
     */
    @Override
    public void hideNetworkError() {
        if (m_networkErrorBar != null && m_networkErrorBar.isShown()) {
            m_networkErrorBar.dismiss();
        }
    }

    @Override
    public void showDialog(String title, String[] items, int selectedPos,
                           boolean cancelable, DialogInterface.OnClickListener listener) {
        if (isDestroyed()) {
            return;
        }

        // Only one list dialog is kept; an open one is dismissed before the new one is built.
        if (m_listDialog != null && m_listDialog.isShowing()) {
            m_listDialog.dismiss();
            m_listDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null) {
            builder.setTitle(title);
        }

        // selectedPos is the pre-checked item, and -1 leaves none checked. A tap goes straight to
        // the caller's listener, and the cancel button only closes the dialog.
        builder.setSingleChoiceItems(items, selectedPos, listener);
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setCancelable(cancelable);
        m_listDialog = builder.create();
        m_listDialog.show();
    }

    /**
     * メインメニューバッジセット
     *
     * @param menuId メニューID
     * @param count  カウント
     */
    @Override
    public void setMainMenuBadge(int menuId, int count) {
        BottomNavigationView navigation = findViewById(R.id.main_navigation);
        if (navigation == null) return;

        // メニュー
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) navigation.getChildAt(0);
        if (menuView == null) return;

        // メニューアイテム取得
        BottomNavigationItemView itemView = null;
        // Menu ids map to item views by position: member 0, message 1, other 2. The order must
        // match the menu resource, and any other id leaves the badges untouched.
        switch (menuId) {
            case R.id.navigation_message:
                itemView = (BottomNavigationItemView) menuView.getChildAt(1);
                break;

            case R.id.navigation_member:
                itemView = (BottomNavigationItemView) menuView.getChildAt(0);
                break;

            case R.id.navigation_other:
                itemView = (BottomNavigationItemView) menuView.getChildAt(2);
                break;

            default:
                // 該当なし
                return;
        }

        if (itemView == null) return;

        if (itemView.findViewById(R.id.notification_badge_text) == null) return;

        // Counts above 99 show "99+", 1 to 99 show the number, and zero or negative counts hide
        // the badge while keeping its space. Example: 150 shows "99+", 7 shows "7".
        if (count > 99) {
            (itemView.findViewById(R.id.notification_badge_text)).setVisibility(View.VISIBLE);
            ((TextView) itemView.findViewById(R.id.notification_badge_text)).setText("99+");

        } else if (count > 0) {
            (itemView.findViewById(R.id.notification_badge_text)).setVisibility(View.VISIBLE);
            ((TextView) itemView.findViewById(R.id.notification_badge_text)).setText(String.valueOf(count));

        } else {
            (itemView.findViewById(R.id.notification_badge_text)).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * プログレスバー表示
     */
    @Override
    public void showProgressBar() {
        View progress = findViewById(R.id.progress_view);
        // This cancels a pending one-second hide from an earlier completed hideProgressBar, which
        // would otherwise hide this new progress.
        m_progressHandler.removeCallbacksAndMessages(null);
        // This restores the background that the completion state swapped for a transparent one.
        if (m_progressBackground != null) {
            progress.setBackground(m_progressBackground);
            m_progressBackground = null;
        }
        progress.setVisibility(View.VISIBLE);
        progress.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        progress.findViewById(R.id.completed_view).setVisibility(View.INVISIBLE);
    }

    /**
     * プログレスバー非表示
     */
    @Override
    public void hideProgressBar(boolean complete) {
        // Nothing happens when the overlay is already hidden, so a pending completion timer is not
        // restarted.
        if (findViewById(R.id.progress_view).getVisibility() == View.VISIBLE) {
            // 表示中
            findViewById(R.id.progress_view).findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);

            if (complete) {
                // 完了表示
                findViewById(R.id.progress_view).findViewById(R.id.completed_view).setVisibility(View.VISIBLE);
                // The background is saved only when no earlier one is held, so two completions in
                // a row keep the original instead of the transparent one. Color.alpha(0) is 0,
                // giving a fully transparent drawable.
                if (m_progressBackground == null) {
                    m_progressBackground = findViewById(R.id.progress_view).getBackground();
                }
                findViewById(R.id.progress_view).setBackground(new ColorDrawable(Color.alpha(0)));

                // The delayed hide is posted on m_progressHandler so that showProgressBar can
                // cancel it.
                m_progressHandler.postDelayed(
                        () -> {
                            // 1秒後にアイコン非表示
                            findViewById(R.id.progress_view).findViewById(R.id.completed_view).setVisibility(View.INVISIBLE);
                            findViewById(R.id.progress_view).setVisibility(View.INVISIBLE);
                        },
                        1000);
            } else {
                // 非表示
                findViewById(R.id.progress_view).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 通知表示
     */
    @Override
    public void showNotification(String title, String message, String subText, String ticker,
                                 String channelId, Intent intent, SettingInfo setting) {

        // A time-based request code gives each notification its own PendingIntent, so its extras
        // are kept for notifications already posted.
        PendingIntent pending = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // A new LocalNotification is made for each call; this activity keeps no notification state
        // of its own.
        LocalNotification notification = new LocalNotification(this);
        notification.showNotification(title, message, subText, ticker, channelId, pending, setting);
    }

    /**
     * 通知消去
     */
    @Override
    public void deleteNotification(String message) {
        // Removal is keyed by the message string passed through to LocalNotification.
        LocalNotification notification = new LocalNotification(this);
        notification.deleteNotification(message);
    }

    /**
     * 通知消去（すべて）
     */
    @Override
    public void deleteAllNotification() {
        LocalNotification notification = new LocalNotification(this);
        notification.deleteAllNotification();
    }

    /**
     * 他アプリ切り替え
     * 起動できない場合はエラーダイアログを表示
     */
    @Override
    public void startOtherApp(String appName, Intent intent) {
        if (isDestroyed()) {
            return;
        }

        // An ActivityNotFoundException means no installed app handles the intent. It is logged,
        // and an alert naming appName is shown instead.
        try {
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_launch_app), false);
            showAlertDialog(null, AppModule.getStr(R.string.error_no_collabo_app, appName),
                    AppModule.getStr(R.string.button_ok),
                    null,
                    null,
                    null,
                    false,
                    false);
        }
    }

    @Override
    public void startSystemService(Intent intent) {
        startService(intent);
    }

    @Override
    public void setReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Registration is skipped unless both receiver and filter are non-null.
        if (receiver != null && filter != null) {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void unsetReceiver(BroadcastReceiver receiver) {
        // A null receiver is ignored; a non-null one goes straight to unregisterReceiver.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * メインエリア画面切替
     */
    private void changeMainContent(Fragment fragment, String tag) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // 履歴を追加
        transaction.replace(R.id.main_content, fragment, tag);
        // Every main switch pushes an entry named by its tag, even for a repeated tag. onKeyDown
        // relies on these names to pop history and to reselect the matching tab.
        transaction.addToBackStack(tag);

        transaction.commit();
    }

    /**
     * メインメニュータブ切替
     */
    private void changeMainNavigation(String tag) {
        // Unknown tags keep the member tab as the default. Selecting the item also runs the
        // navigation listener and so the presenter.
        int itemId = R.id.navigation_member;
        switch (tag) {
            case "member_list":
                itemId = R.id.navigation_member;
                break;
            case "message_list":
                itemId = R.id.navigation_message;
                break;
            case "others":
                itemId = R.id.navigation_other;
                break;
        }

        ((BottomNavigationView) findViewById(R.id.main_navigation)).setSelectedItemId(itemId);
    }

    /**
     * サブコンテンツ画面切替
     */
    private void changeSubContent(Fragment fragment, String tag) {
        // The window animates in only when sub_content is empty; replacing an existing sub
        // fragment shows it without animation. Sub content never enters the back stack, since
        // onKeyDown closes it directly.
        m_subWindow.show(TextUtils.isEmpty(getActiveFragment(1)));
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // フラグメント切替
        transaction.replace(R.id.sub_content, fragment, tag);
        transaction.commit();
    }

    /**
     * サイドコンテンツ消去
     */
    private void closeSubWindow(boolean animation) {
        // The fragment is deleted even when the window was already hidden, so a fragment left in
        // sub_content is still removed.
        if (m_subWindow.getVisibility() == View.VISIBLE) {
            m_subWindow.hide(animation);
        }

        deleteSubScreenFragment();
    }

    /**
     * Sub画面Fragment削除
     */
    private void deleteSubScreenFragment() {
        // The fragment is found by the tag of whatever sits in sub_content. After the commit the
        // presenter is told that tag was closed on pane 1.
        if (getActiveFragment(1) != null) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            String tag = getActiveFragment(1);
            // サブコンテンツ画面終了
            transaction.remove(manager.findFragmentByTag(tag));
            transaction.commit();

            m_presenter.onCloseContent(tag, 1);
        }
    }

    /**
     * 右画面切替
     */
    private void changeRightContent(Fragment fragment, String tag) {
        // Right content is never added to the back stack; it is closed through closeRightWindow.
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // フラグメント切替
        transaction.replace(R.id.right_content, fragment, tag);
        transaction.commit();
    }

    /**
     * 右側コンテンツ削除
     */
    private void closeRightWindow(boolean animation) {
        String tag = getActiveFragment(2);
        // An empty right pane does nothing. Otherwise the fragment is removed and the presenter is
        // told that tag was closed on pane 2.
        if (!TextUtils.isEmpty(tag)) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(manager.findFragmentByTag(getActiveFragment(2)));
            transaction.commit();

            m_presenter.onCloseContent(tag, 2);
        }
    }

    /**
     * ポップアップFragment削除
     */
    private void deletePopupFragment() {
        FragmentManager manager = getSupportFragmentManager();
        // The id 4 is the container that showPopupInfo creates, so only popup fragments are
        // removed here.
        if (manager.findFragmentById(4) != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(manager.findFragmentById(4));
            transaction.commit();
        }
    }

    /**
     * 現在表示されているTagを取得
     *
     * @param pane : 取得画面位置（0:メイン 1:サブ 2:右）
     * @return tag
     */
    private String getActiveFragment(int pane) {
        // pane 0 is main, 1 is sub and 2 is right; any other value returns null. An occupied
        // container whose fragment has no tag also returns null, so callers cannot tell it from an
        // empty one.
        FragmentManager manager = getSupportFragmentManager();
        String tag = null;
        Fragment fragment = null;

        switch (pane) {
            case 0:
                // メイン画面のみ
                fragment = manager.findFragmentById(R.id.main_content);
                break;

            case 1:
                // サブ
                fragment = manager.findFragmentById(R.id.sub_content);
                break;

            case 2:
                // 2画面の場合のみ発動
                fragment = manager.findFragmentById(R.id.right_content);
                break;
        }

        if (fragment != null) {
            tag = fragment.getTag();
        }

        return tag;
    }

    /**
     * 現在表示されているフラグメント画面IDを取得
     *
     * @param tag フラグメントタグ
     * @return 画面ID　なければ -1
     */
    private int getActiveScreen(String tag) {
        // A fragment found by tag reports the id of the container it was added to, so the result
        // can be compared with R.id.sub_content or R.id.right_content. Example: a tag hosted in
        // right_content returns R.id.right_content; an unknown tag returns -1.
        FragmentManager manager = getSupportFragmentManager();

        int screenId = -1;
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment != null) {
            screenId = fragment.getId();
        }

        return screenId;
    }
}
