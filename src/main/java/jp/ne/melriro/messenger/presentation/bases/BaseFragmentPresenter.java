/*
 * Base presenter for fragments: it holds the fragment's view operator, given at construction, and
 * the activity presenter, set later through setActivityPresenter. It offers empty lifecycle hooks,
 * which BaseFragment calls in the matching callbacks. It also provides a multi-click helper: a
 * per-view counter triggers onContinuousClick once a view has been clicked a set number of times.
 * Subclasses must implement loadBundleData, which receives either the saved state or the fragment
 * arguments.
 */
package jp.ne.melriro.messenger.presentation.bases;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.baoyz.actionsheet.ActionSheet;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseFragmentPresenter<V extends BaseFragmentPresenter.ViewOperator, A> {
    @SuppressWarnings("unused")
    private static final String TAG = BaseFragmentPresenter.class.getSimpleName();
    @SuppressWarnings("unused")
    private static final boolean LOG = false;
    public V m_viewOperator = null;
    /**
     * Null until the hosting BaseActivity calls setActivityPresenter, so hooks that run earlier
     * cannot use it.
     */
    public A m_activityPresenter = null;

    /**
     * Click counts keyed by view id; the map is created on first use, and views that share an id
     * share one count.
     */
    private HashMap<Integer, Integer> m_counters = null;

    public BaseFragmentPresenter(V v) {
        this.m_viewOperator = v;
    }

    //region [- Override -]
    protected void onAttach(Context context) {
    }

    public void setActivityPresenter(A activityPresenter) {
        this.m_activityPresenter = activityPresenter;
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
    }

    protected void onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    }

    protected void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    }

    protected void onActivityCreated(@Nullable Bundle savedInstanceState) {
    }

    protected void onStart() {
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    protected void onSaveInstanceState(Bundle outState) {
    }

    protected void onStop() {
    }

    protected void onDestroyView() {
    }

    protected void onDestroy() {
    }

    protected void onDetach() {
    }
    //endregion

    //region [- ViewOperator -]

    /**
     * 連続クリックの設定を行います。
     *
     * @param v            連続クリック設定するViewのインスタンス
     * @param clickCounter 連続クリックとして検出するクリックの回数
     *                     <br>2以上を設定した場合は、その回数に達した場合に最後のクリックイベントを実行する
     */
    public void setContinuousClick(int clickCounter, View v) {
        // The map is created even when v is null, but a null view registers nothing.
        if (m_counters == null) {
            m_counters = new HashMap<>();
        }
        if (v != null) {
            // Registering a view resets its count to 0 and replaces any click listener it already
            // had.
            m_counters.put(v.getId(), 0);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View viewTarget) {
                    // The entry exists because registration stored 0 for this id before setting
                    // the listener.
                    int counter = m_counters.get(viewTarget.getId()) + 1;
                    // Example with clickCounter 3: the first two clicks store 1 and 2, and the
                    // third reaches 3, calls onContinuousClick and resets to 0; a clickCounter of
                    // 1 or less fires on every click. Counts are never reset by elapsed time.
                    if (counter >= clickCounter) {
                        onContinuousClick(viewTarget);
                        m_counters.put(viewTarget.getId(), 0);
                    } else {
                        m_counters.put(viewTarget.getId(), counter);
                    }
                }
            });
        }
    }

    /**
     * Empty by default; subclasses override it to act when a registered view reaches its click
     * count.
     */
    protected void onContinuousClick(View view) {
    }
    //endregion

    //region [- abstract -]
    public abstract void loadBundleData(Bundle bundle);
    //endregion

    public interface ViewOperator {
        /**
         * The title bar setup that each fragment view must provide: title, back icon and its
         * visibility, and menu icon, label and visibility.
         */
        void setTitleBar(String title, int backIconId, boolean showBackButton, int menuIconId, int menuLabelId, boolean isShowMenuButton);
    }

    /**
     * Activity-level operations that a fragment presenter reaches through m_activityPresenter once
     * the hosting activity has set it.
     */
    public interface ActivityPresenter {
        void showKeyboard(View v);

        void hideKeyboard(View v);

        void showBasicToast(String message);

        void showBasicAlert(String message);

        void saveClipboard(String lbl, String content);

        /**
         * 別画面に遷移する
         *
         * @param tag 画面遷移先特定タグ
         */
        void switchScreen(String tag);

        /**
         * 画面をクローズする
         *
         * @param closingTag クローズする画面のタグ
         */
        void closeScreen(String closingTag);

        void showAlertDialog(String title, String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener);

        void showActionSheet(String title, String[] items, ActionSheet.ActionSheetListener listener);

        void showProgressBar();

        void hideProgressBar(boolean shouldCallFinish);

        /**
         * 指定したパーミッションのリクエストを行う
         *
         * @param permissions 許可が必要なパーミッションの配列
         * @param requestCode コールバックの特定に使用する値
         * @param callBack    コールバックの呼び出し先
         */
        void requestPermission(ArrayList<String> permissions, int requestCode, BaseActivity.PermissionCallBack callBack);
    }
}
