/*
 * Shows the help page in a WebView, whose setup and loading are handed to HelpPresenter once the
 * view exists. A hidden error panel is shown with a message through showError and removed through
 * hideError. Its retry button, like the back arrow, reports straight to the presenter.
 */
package jp.ne.melriro.messenger.presentation.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.presentation.bases.BaseFragment;
import jp.ne.melriro.messenger.presentation.presenter.HelpPresenter;
import jp.ne.melriro.messenger.presentation.presenter.StartActivityPresenter;

/**
 * Show Help page.
 */
public class HelpFragment extends BaseFragment<HelpPresenter, StartActivityPresenter> implements HelpPresenter.ViewOperator {
    private static final String TAG    = "HelpFragment";
    private static final boolean LOG   = true;

    private View m_errorView;

    @Override
    protected HelpPresenter createPresenter() {
        return new HelpPresenter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, null);

        View actionBar = view.findViewById(R.id.action_bar);
        ((TextView) actionBar.findViewById(R.id.action_bar_title)).setText(R.string.title_help);
        ((ImageView) actionBar.findViewById(R.id.action_bar_image)).setVisibility(View.GONE);
        ((ImageView) actionBar.findViewById(R.id.action_bar_tool_img)).setVisibility(View.INVISIBLE);
        ((TextView) actionBar.findViewById(R.id.action_bar_tool_btn)).setVisibility(View.GONE);
        actionBar.findViewById(R.id.action_bar_back).setVisibility(View.VISIBLE);
        ((ImageView) actionBar.findViewById(R.id.action_bar_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_presenter.onBackBtnTapped(view);
            }
        });

        Button btRetry = (Button)view.findViewById(R.id.retry_button);
        btRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_presenter.onRetryTapped(view);
            }
        });

        m_errorView = view.findViewById(R.id.error_view);
        // The error panel starts hidden and appears only when the presenter calls showError.
        m_errorView.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        WebView webView = (WebView) view.findViewById(R.id.web_view);
        // Runs before super.onViewCreated. m_errorView is already set by onCreateView, so
        // showError can be called during WebView setup.
        m_presenter.initializeWebView(webView);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void showError(String msg) {
        // The panel is made visible before its message text is set. Both are undone only by
        // hideError, which leaves the old text in place.
        m_errorView.setVisibility(View.VISIBLE);
        TextView etStatus = (TextView)m_errorView.findViewById(R.id.error_text);
        etStatus.setText(msg);
    }

    @Override
    public void hideError() {
        m_errorView.setVisibility(View.GONE);
    }

    @Override
    public void setTitleBar(String title, int image, boolean isBack, int toolImage, int toolText, boolean isToolEnabled) {

    }

}
