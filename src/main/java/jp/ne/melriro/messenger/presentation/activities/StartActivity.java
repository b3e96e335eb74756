/*
 * Startup activity that hosts a main container, a sub container shown inside a PopupView, and a
 * splash container; StartPresenter drives it through the ViewOperator callbacks. Screens are
 * swapped with fragment transactions, and the tag of whichever fragment sits in a container, read
 * by getActiveFragment, decides how the back key, closeSubContent and state saving behave. Closing
 * the sub screen hides the popup, removes its fragment and reports the removed tag to the
 * presenter through onCloseContent. Progress, list dialogs and action sheets are shown on the
 * presenter's request.
 */
package jp.ne.melriro.messenger.presentation.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.baoyz.actionsheet.ActionSheet;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.bases.BaseActivity;
import jp.ne.melriro.messenger.presentation.fragments.SplashFragment;
import jp.ne.melriro.messenger.presentation.presenter.StartPresenter;
import jp.ne.melriro.messenger.presentation.views.PopupView;

/**
 * Messenger startup screen
 */
public class StartActivity extends BaseActivity<StartPresenter> implements StartPresenter.ViewOperator {

    private static final String TAG = StartActivity.class.toString();
    private static final boolean LOG = true;

    /**
     * Content view inflated from layout_sub and placed inside m_subWindow.
     */
    private View m_subContent;
    private PopupView m_subWindow;

    private Dialog m_listDialog;
    private ActionSheet.Builder m_actionSheet;

    private BaseActivity.PermissionCallBack m_permissionCallBack;

    @Override
    protected StartPresenter createPresenter() {
        return new StartPresenter(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Suppresses the entry animation; finish does the same for the exit.
        overridePendingTransition(0, 0);
        // Phones are locked to portrait, while tablets keep free rotation.
        if (!AppModule.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_start);

        // initialize sub window
        m_subContent = getLayoutInflater().inflate(R.layout.layout_sub, null);
        m_subContent.findViewById(R.id.no_content_image).setVisibility(View.GONE);
        m_subWindow = (PopupView) findViewById(R.id.layout_sub);
        m_subWindow.setContent(m_subContent);
        m_subWindow.setMode(202);
        // The progress overlay stays hidden until showProgressBar is called.
        findViewById(R.id.progress_view).setVisibility(View.INVISIBLE);

        // On re-creation the popup is shown again only if a non-empty sub tag was saved.
        if (null != savedInstanceState) {
            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_restart_start_activity), false);
            // restore states
            // set active content
            String subScreenTag = savedInstanceState.getString("sub_content");
            if (!TextUtils.isEmpty(subScreenTag)) {
                m_subWindow.show(false);
            }
        }
        // The base class onCreate runs only after the layout and popup have been set up.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the tags of the active fragments, or an empty string when a container is empty.
        savedInstanceState.putString("main_content", getActiveFragment(0));
        savedInstanceState.putString("sub_content", getActiveFragment(1));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open sub screen first and otherwise finishes the activity; returning true
        // consumes the key in both cases.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_back_key_tapped), false);
            if (!TextUtils.isEmpty(getActiveFragment(1))) {
                closeSubScreen(true);
            } else {
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void showProgressBar() {
        View progressView = findViewById(R.id.progress_view);
        progressView.setVisibility(View.VISIBLE);
        progressView.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        progressView.findViewById(R.id.completed_view).setVisibility(View.INVISIBLE);
    }

    @Override
    public void hideProgressBar(boolean forSucceed) {
        // Does nothing when the overlay is not visible.
        if(findViewById(R.id.progress_view).getVisibility() == View.VISIBLE) {
            findViewById(R.id.progress_view).findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
            // 成功の場合
            if (forSucceed) {
                findViewById(R.id.progress_view).findViewById(R.id.completed_view).setVisibility(View.VISIBLE);
                // Color.alpha(0) evaluates to 0, a fully transparent colour, so only the
                // completion view stays visible.
                findViewById(R.id.progress_view).setBackgroundColor(Color.alpha(0));
                // Posted to the main looper, so after 1000 ms the completion view and the overlay
                // are hidden on the UI thread.
                new Handler(Looper.getMainLooper()).postDelayed(() ->
                {
                    findViewById(R.id.progress_view).findViewById(R.id.completed_view).setVisibility(View.INVISIBLE);
                    findViewById(R.id.progress_view).setVisibility(View.INVISIBLE);
                }, 1000);
            } else {
                findViewById(R.id.progress_view).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void switchActivity(String activityName, Intent intent) {
        // A null intent leaves this screen in place; otherwise the new activity starts and this
        // one finishes.
        if (null != intent) {
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void switchSplash(boolean isShow) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (isShow) {
            findViewById(R.id.splash).setVisibility(View.VISIBLE);
            // Each show replaces the container with a new SplashFragment.
            transaction.replace(R.id.splash, new SplashFragment()).commit();
        } else {
            findViewById(R.id.splash).setVisibility(View.GONE);
            // Removal is attempted only when a fragment is actually in the splash container.
            if (null != getSupportFragmentManager().findFragmentById(R.id.splash)) {
                transaction.remove(getSupportFragmentManager().findFragmentById(R.id.splash)).commit();
            }
        }

    }

    /* Called by Presenter. Displays new screen in main screen. */
    @Override
    public void switchMainContent(Fragment fragment, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content, fragment, tag);
        transaction.commit();
    }

    /* Called by Presenter. Displays new screen in sub screen. */
    @Override
    public void switchSubContent(Fragment fragment, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.sub_content, fragment, tag);
        transaction.commit();
        // commit() is scheduled rather than run at once, so the tag read here is still the one
        // being replaced; the argument is true only when the sub container was empty before this
        // call.
        m_subWindow.show(TextUtils.isEmpty(getActiveFragment(1)));
    }

    @Override
    public void closeSubContent(String callerTag) {
        // A null caller always closes the sub screen; otherwise only the fragment currently in the
        // sub container can close it, so a replaced fragment cannot close its successor.
        if ((callerTag == null) || (callerTag.equals(getActiveFragment(1)))) {
            closeSubScreen(true);
        }
    }

    @Override
    public void showDialog(String title, String[] items, int selectedItemIndex, boolean cancelable, DialogInterface.OnClickListener callback) {
        // A destroyed activity can no longer host a dialog window.
        if (isDestroyed()) {
            return;
        }
        // Keeps at most one list dialog open by dismissing the previous one.
        if ((null != m_listDialog) && (m_listDialog.isShowing())) {
            m_listDialog.dismiss();
            m_listDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (null != title) {
            builder.setTitle(title);
        }
        builder.setSingleChoiceItems(items, selectedItemIndex, callback);
        // The cancel button has no listener, so it only dismisses the dialog.
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setCancelable(cancelable);

        m_listDialog = builder.create();
        m_listDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results go to the base class first and then to the presenter.
        m_presenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void showActionSheet(String cancelTitle, String[] buttonTitles, ActionSheet.ActionSheetListener onClickListener) {
        // The builder is reused until the sheet is dismissed, when onDismiss clears it so the next
        // call builds a fresh one.
        if(null == m_actionSheet) {
            m_actionSheet = ActionSheet.createBuilder(StartActivity.this, getSupportFragmentManager());
        }
        m_actionSheet.setCancelButtonTitle(R.string.button_cancel);
        m_actionSheet.setCancelableOnTouchOutside(true);
        m_actionSheet.setOtherButtonTitles(buttonTitles);
        m_actionSheet.setListener(new ActionSheet.ActionSheetListener() {
            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                // Cleared before the caller's listener runs, so a sheet opened from that listener
                // gets a new builder.
                m_actionSheet = null;
                onClickListener.onDismiss(actionSheet, isCancel);
            }
            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                onClickListener.onOtherButtonClick(actionSheet, index);
            }
        });
        m_actionSheet.show();
    }

    /* Returns the tag of screen in target content (0: main, 1: sub, 2: right). */
    private String getActiveFragment(int content) {
        String tag = null;
        FragmentManager manager = getSupportFragmentManager();

        Fragment activeFragment = null;
        // Any index other than 0, 1 or 2 finds no fragment, so it returns an empty string.
        switch (content) {
            case 0:
                activeFragment = manager.findFragmentById(R.id.main_content);
                break;
            case 1:
                activeFragment = manager.findFragmentById(R.id.sub_content);
                break;
            case 2:
                activeFragment = manager.findFragmentById(R.id.right_content);
                break;
        }
        if (null != activeFragment) {
            tag = activeFragment.getTag();
        } else {
            tag = "";
        }
        return tag;
    }

    /* Closes and clears sub screen. */
    private void closeSubScreen(boolean immediately) {
        // m_subWindow is null before onCreate has set it up, in which case nothing is closed.
        if (null != m_subWindow) {
            m_subWindow.hide(immediately);
            deleteSubScreenFragment();
        }
    }

    private void deleteSubScreenFragment() {
        // Does nothing when the sub container is empty.
        if (!TextUtils.isEmpty(getActiveFragment(1))) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            String fragmentName = getActiveFragment(1);
            // Looks the fragment up by the same tag, so this relies on that tag naming the
            // fragment in the sub container.
            transaction.remove(getSupportFragmentManager().findFragmentByTag(fragmentName));
            transaction.commit();
            // The presenter is told which screen was closed right after the removal is committed.
            m_presenter.onCloseContent(fragmentName);
        }
    }
}
