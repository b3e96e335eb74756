/*
 * Base presenter that pairs with BaseActivity: it holds the view operator it is constructed with
 * and offers empty lifecycle hooks, which the activity calls in the same callbacks. Subclasses
 * override only the hooks they need. As an abstract implementer of
 * BaseFragmentPresenter.ActivityPresenter, it leaves the fragment-facing operations to concrete
 * subclasses.
 */
package jp.ne.melriro.messenger.presentation.bases;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.baoyz.actionsheet.ActionSheet;

import java.util.ArrayList;

public abstract class BaseActivityPresenter<V extends BaseActivityPresenter.ViewOperator> implements BaseFragmentPresenter.ActivityPresenter {
    @SuppressWarnings("unused")
    private static final String TAG = BaseActivityPresenter.class.getSimpleName();
    @SuppressWarnings("unused")
    private static final boolean LOG = false;
    /**
     * The view that this presenter drives; it is set only by the constructor.
     */
    protected V m_viewOperator = null;

    /**
     * The view is passed in at construction, which BaseActivity.createPresenter performs during
     * onCreate.
     */
    public BaseActivityPresenter(V v) {
        this.m_viewOperator = v;
    }

    //region [- Override -]
    protected void onCreate(@Nullable Intent intent, @Nullable Bundle savedInstanceState) {
    }

    protected void onNewIntent(@Nullable Intent intent) {
    }

    protected void onStart() {
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    protected void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
    }

    protected void onResume() {
    }

    protected void onResumeFragments() {
    }

    protected void onPause() {
    }

    protected void onStop() {
    }

    protected void onDestroy() {
    }

    protected void onSaveInstanceState(Bundle outState) {
    }

    protected void onAttachFragment(Fragment fragment) {
    }
    //endregion

    public interface ViewOperator {
        void showAlertDialog(final String title, final String message, final String positiveBtnLbl, final DialogInterface.OnClickListener positiveListener, final String negativeBtnLbl,
                             final DialogInterface.OnClickListener negativeListener, final boolean isSingleDialog, final boolean isNotCancelable);

        void showToast(String message, int duration);

        /**
         * BaseActivity does not implement this operation, nor the two progress bar operations, so
         * each concrete activity must supply them.
         */
        void showActionSheet(final String title, final String[] items, final ActionSheet.ActionSheetListener listener);

        void showProgressBar();

        void hideProgressBar(boolean shouldCallFinish);

        void showKeyboard(final View view);

        void hideKeyboard(final View view);

        void requestPermission(ArrayList<String> permissions, int requestCode, BaseActivity.PermissionCallBack callBack);

        void saveClipboard(String lbl, String content);
    }
}
