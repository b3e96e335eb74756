/*
 * Base fragment that gives each lifecycle callback to its own presenter. The callbacks that build
 * the fragment call super first, and those that tear it down call the presenter first. The
 * presenter is created in onAttach and gets its starting data through loadBundleData before its
 * onCreate hook. Separately, the hosting BaseActivity hands over its presenter through
 * setActivityPresenter so that the fragment presenter can reach activity-level operations.
 */
package jp.ne.melriro.messenger.presentation.bases;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * A is the activity presenter type and is passed through unchanged to the fragment presenter.
 */
public abstract class BaseFragment<P extends BaseFragmentPresenter, A> extends Fragment implements BaseFragmentPresenter.ViewOperator {
    @SuppressWarnings("unused")
    private static final String TAG = BaseFragment.class.getSimpleName();
    @SuppressWarnings("unused")
    private static final boolean LOG = false;
    protected P m_presenter = null;

    protected abstract P createPresenter();

    /**
     * Creates the presenter if none exists yet, so the activity can hand over its presenter even
     * when no presenter has been created.
     */
    public void setActivityPresenter(A activityPresenter) {
        if (this.m_presenter == null) {
            this.m_presenter = this.createPresenter();
        }
        this.m_presenter.setActivityPresenter(activityPresenter);
    }

    //region [- Override -]
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A new presenter is created on every attach, replacing any earlier instance.
        this.m_presenter = this.createPresenter();
        this.m_presenter.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the arguments, so after recreation the presenter
        // reloads from the state its own onSaveInstanceState wrote; with neither bundle,
        // loadBundleData is not called.
        if (savedInstanceState != null) {
            this.m_presenter.loadBundleData(savedInstanceState);
        } else if (getArguments() != null) {
            this.m_presenter.loadBundleData(this.getArguments());
        }
        this.m_presenter.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.m_presenter.onCreateView(inflater, container, savedInstanceState);
        // Returns whatever the base Fragment returns, so a subclass that needs a layout must
        // override this method.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.m_presenter.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.m_presenter.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.m_presenter.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.m_presenter.onResume();
    }

    @Override
    public void onPause() {
        // From pause onward the presenter runs before super, the reverse of the startup callbacks
        // above.
        this.m_presenter.onPause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        this.m_presenter.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        this.m_presenter.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        this.m_presenter.onDestroyView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        this.m_presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        this.m_presenter.onDetach();
        super.onDetach();
    }
    //endregion
}
