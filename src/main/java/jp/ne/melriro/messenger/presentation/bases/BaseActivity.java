/*
 * Base activity for the messenger screens: it creates a presenter through the subclass's
 * createPresenter and forwards each activity lifecycle callback to it, mostly before calling
 * super. It implements the dialog, toast, keyboard, permission and clipboard operations of
 * BaseActivityPresenter.ViewOperator so that presenters can drive the UI. It keeps two pieces of
 * shared state. One is the last seen screen orientation, carried across recreation in the saved
 * bundle so that onResume can log a rotation. The other is at most one tracked dialog, dismissed
 * in onDestroy. When a BaseFragment attaches, this activity's presenter is passed to it.
 */
package jp.ne.melriro.messenger.presentation.bases;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.domain.utils.PermissionUtils;

public abstract class BaseActivity<P extends BaseActivityPresenter> extends AppCompatActivity implements BaseActivityPresenter.ViewOperator {
    private static final String TAG = BaseActivity.class.getSimpleName();
    @SuppressWarnings("unused")
    private static final boolean LOG = false;
    /**
     * The one dialog shown with isSingleDialog set; it is replaced by the next single dialog and
     * dismissed in onDestroy, while non-single dialogs are never stored here.
     */
    private Dialog m_dialog = null;
    // -1: orientation not yet determined
    private int m_orientation = -1;
    /**
     * Set in onCreate and used by every lifecycle override, so no override may run before onCreate
     * has assigned it.
     */
    protected P m_presenter = null;

    //region [- Override -]
    @CallSuper
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        LogUtil.init();
        // Created before super.onCreate because fragments restored during super.onCreate reach
        // onAttachFragment, which dereferences m_presenter.
        this.m_presenter = this.createPresenter();
        super.onCreate(savedInstanceState);
        // 画面の向きを保存
        if (this.m_orientation == -1) {
            this.m_orientation = this.getResources().getConfiguration().orientation;
        }
        // On recreation the saved orientation replaces the current one, so the value from before a
        // rotation survives until onResume compares it.
        if (savedInstanceState != null) {
            int orientation = savedInstanceState.getInt("orientation", -1);
            if (orientation != -1) {
                this.m_orientation = orientation;
            }
        }
        // Runs after super.onCreate, so the presenter sees an activity whose restored fragments
        // already exist.
        this.m_presenter.onCreate(this.getIntent(), savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        this.m_presenter.onNewIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        this.m_presenter.onStart();
        super.onStart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        this.m_presenter.onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        this.m_presenter.onPostCreate(savedInstanceState, persistentState);
        super.onPostCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onResume() {
        // 画面の向きを判定
        if (this.m_orientation != this.getResources().getConfiguration().orientation) {
            this.m_orientation = this.getResources().getConfiguration().orientation;
            LogUtil.writeLog(Constants.LOG_LEVEL.INF, getString(R.string.log_device_rotate,
                    getString(this.m_orientation == Configuration.ORIENTATION_PORTRAIT ? R.string.log_value_portrait : R.string.log_value_landscape)), false);
        }
        // Logged on every resume, including the first one, so it marks each return to the
        // foreground; onPause logs the matching background entry.
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, getString(R.string.log_app_foreground, getString(R.string.app_name)), false);
        this.m_presenter.onResume();
        super.onResume();
    }

    @CallSuper
    @Override
    protected void onResumeFragments() {
        this.m_presenter.onResumeFragments();
        super.onResumeFragments();
    }

    @Override
    protected void onPause() {
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, getString(R.string.log_app_background, getString(R.string.app_name)), false);
        this.m_presenter.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        this.m_presenter.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dismissing the tracked dialog before the window goes away keeps it from outliving the
        // activity.
        if (this.m_dialog != null) {
            this.m_dialog.dismiss();
            this.m_dialog = null;
        }
        this.m_presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate; the key must match the one used there.
        outState.putInt("orientation", this.m_orientation);
        this.m_presenter.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        this.m_presenter.onAttachFragment(fragment);
        // Only BaseFragment subclasses receive the activity presenter; other fragments are only
        // reported to the presenter.
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).setActivityPresenter(this.m_presenter);
        }
        super.onAttachFragment(fragment);
    }
    //endregion

    //region [- ViewOperator -]
    @Override
    public void showAlertDialog(final String title, final String message, final String positiveBtnLbl, final DialogInterface.OnClickListener positiveListener, final String negativeBtnLbl,
                                final DialogInterface.OnClickListener negativeListener, final boolean isSingleDialog, final boolean isNotCancelable) {
        // Shows nothing once the activity is destroyed, because a dialog needs a live window.
        if (this.isDestroyed()) {
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        if (title != null) {
            alertDialog.setTitle(title);
        }
        alertDialog.setMessage(message);
        if (positiveBtnLbl != null) {
            alertDialog.setPositiveButton(positiveBtnLbl, positiveListener);
        }
        if (negativeBtnLbl != null) {
            alertDialog.setNegativeButton(negativeBtnLbl, negativeListener);
        }
        // The flag is inverted, so passing isNotCancelable true makes back and outside taps leave
        // the dialog open.
        alertDialog.setCancelable(!isNotCancelable);
        // A single dialog first dismisses any earlier single dialog, so at most one is tracked at
        // a time.
        if (isSingleDialog) {
            if (this.m_dialog != null) {
                m_dialog.dismiss();
                m_dialog = null;
            }
            this.m_dialog = alertDialog.create();
            this.m_dialog.show();
        } else {
            AlertDialog dialog = alertDialog.create();
            dialog.show();
        }
    }

    @Override
    public void showToast(String message, int duration) {
        // Below API 23 a short Toast is used; otherwise a Snackbar is anchored to
        // R.id.main_content, so every subclass layout must contain a FrameLayout with that id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } else {
            FrameLayout frameLayout = (FrameLayout) this.findViewById(R.id.main_content);
            Snackbar.make(frameLayout, message, Snackbar.LENGTH_SHORT).show();
        }
    }


    @Override
    public void showKeyboard(final View view) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    @Override
    public void hideKeyboard(final View view) {
        // With a null view the window token comes from the currently focused view; any exception,
        // such as when nothing has focus, is logged and not thrown.
        try {
            if (null == view) {
                ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            } else {
                ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }
    }

    @Override
    public void requestPermission(ArrayList<String> permissions, int requestCode, PermissionCallBack callBack) {
        // An empty list returns at once, with no system request and no callback.
        if (permissions.size() <= 0) {
            return;
        }

        ArrayList<String> request = new ArrayList<>();
        ArrayList<String> reject = new ArrayList<>();
        for (int i = 0; i < permissions.size(); i++) {
            // Permissions already granted are skipped, and the rest are split by the rationale
            // check into a system request or a rationale callback.
            if (!PermissionUtils.check(this, permissions.get(i))) {
                // パーミッションを持ってない場合
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, permissions.get(i))) {
                    request.add(permissions.get(i));
                } else {
                    reject.add(permissions.get(i));
                }
            }
        }
        if (request.size() > 0) {
            // Example: CAMERA granted, RECORD_AUDIO missing with no rationale and READ_CONTACTS
            // missing with a rationale gives one system request for RECORD_AUDIO only.
            ActivityCompat.requestPermissions(this, request.toArray(new String[request.size()]), requestCode);
        }
        // Each permission that needs a rationale gets its own callback carrying the same
        // requestCode; this method never calls onChangeApproved.
        if (reject.size() > 0 && callBack != null) {
            for (String permission : reject) {
                callBack.onShouldShowRequestPermissionRationale(requestCode, permission);
            }
        }
    }

    @Override
    public void saveClipboard(String lbl, String content) {
        ClipboardManager manager = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(lbl, content);
        manager.setPrimaryClip(clipData);
    }
    //endregion

    //region [- abstract・interface -]
    protected abstract P createPresenter();

    /**
     * Callback for requestPermission: the requestCode comes back as callbackCode so that a caller
     * can tell its requests apart.
     */
    public interface PermissionCallBack {
        void onShouldShowRequestPermissionRationale(int callbackCode, String permission);

        void onChangeApproved(int callbackCode, String permission, boolean approved);
    }
    //endregion
}
