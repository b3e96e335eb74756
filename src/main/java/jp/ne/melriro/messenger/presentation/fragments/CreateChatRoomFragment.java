package jp.ne.melriro.messenger.presentation.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.bases.BaseFragment;
import jp.ne.melriro.messenger.presentation.presenter.CreateChatRoomPresenter;
import jp.ne.melriro.messenger.presentation.presenter.MainActivityPresenter;

/**
 * Also acts as the SearchView's query listener, registered in setupSearchView.
 */
public class CreateChatRoomFragment extends BaseFragment<CreateChatRoomPresenter, MainActivityPresenter>
                                    implements CreateChatRoomPresenter.ViewOperator, SearchView.OnQueryTextListener {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_create_chat_room, null);

        // タイトルバーの設定
        View tmpBar = v.findViewById(R.id.action_bar);
        // ***********************************左側
        // 戻る
        ((TextView)tmpBar.findViewById(R.id.action_bar_title)).setText(R.string.title_create_chat);
        tmpBar.findViewById(R.id.action_bar_back).setVisibility(View.VISIBLE);
        // The back tap is logged, then the presenter decides what back does, which may depend on
        // the current mode.
        tmpBar.findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_chat_room_back_btn_tapped), false);
                m_presenter.onTappedBackBtn(v);
            }
        });

        // ***********************************中央
        tmpBar.findViewById(R.id.action_bar_image).setVisibility(View.GONE);

        // ***********************************右側(非表示)
        tmpBar.findViewById(R.id.action_bar_tool_img).setVisibility(View.GONE);
        // The right side of the bar is hidden in two ways: the image with GONE and the button with
        // INVISIBLE.
        tmpBar.findViewById(R.id.action_bar_tool_btn).setVisibility(View.INVISIBLE);


        // ***********************************選択メンバー一覧の表示
        View addMemberBtn = v.findViewById(R.id.chat_room_member_image);

        // チャットルーム名入力
        TextView errorMessage = (TextView)v.findViewById(R.id.chat_room_name_alert);
        // Starts hidden; showChatRoomNameError makes it visible when the presenter rejects a name.
        errorMessage.setVisibility(View.GONE);

        // 追加ボタンイベント
        addMemberBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add-member control asks the presenter to start member selection, which the
                // presenter drives through switchDispMode.
                m_presenter.onClickMemberAdd(v);
            }
        });

        // Declared final so the enter button's anonymous listener can capture it.
        final EditText editChatRoomName = (EditText)v.findViewById(R.id.chat_room_name_edit);
        View btnEnter = v.findViewById(R.id.edit_chat_room_enter);
        // The presenter checks the name on enter and reports problems back through
        // showChatRoomNameError or hideChatRoomNameError.
        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 決定チェック
                m_presenter.onClickEnter(view, editChatRoomName);
            }
        });

        // ************* SearchView の動作設定 *************
        setupSearchView(v);

        return v;
    }

    // ************* SearchView関連 *************
    private void setupSearchView(View v) {
        // SearchViewの設定
        Button cancelBtn = (Button)v.findViewById(R.id.cancelButton);
        // SearchViewの初期化の準備
        SearchView searchView = (SearchView)v.findViewById(R.id.search_member);
        // デフォルトで開いた状態にする
        searchView.setIconifiedByDefault(false);

        // リスナーの登録
        searchView.setOnQueryTextListener(this);

        // 送信ボタンを無効にする
        searchView.setSubmitButtonEnabled(false);
        // 空文字の時に表示されるヒントテキスト
        searchView.setQueryHint(AppModule.getStr(R.string.hint_search_member));

        // 文字列のみの検索
        // SearchViewのIDを取得
        int autoSearch_id = searchView.getContext().getResources().getIdentifier("app:id/search_src_text", null, null);
        // IDからAutoCompleteTextViewのインスタンスを取得
        AutoCompleteTextView autoSearch_textView = (AutoCompleteTextView) searchView.findViewById(autoSearch_id);
        // The SearchView's first child is the layout that holds its search bar.
        LinearLayout linSearchBar = (LinearLayout)searchView.getChildAt(0);
        // Walks the SearchView's internal layout by child positions 2, then 1, then 0 to reach its
        // query text field. This holds only while the widget keeps that nesting.
        AutoCompleteTextView autoSearchTextView = (AutoCompleteTextView)((LinearLayout)((LinearLayout)linSearchBar.getChildAt(2)).getChildAt(1)).getChildAt(0);
        // The size is given in pixels from getDimensionPixelSize, so it is applied without being
        // scaled a second time.
        autoSearchTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.normal_text_s));

        // The presenter receives the SearchView and cancel button only after the listener, submit
        // setting and hint are in place.
        m_presenter.initForSearch(searchView, cancelBtn);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView; the submit button is already
        // turned off above.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every edit goes to the presenter to filter members, including the emptied query sent
        // when switchDispMode clears the search.
        m_presenter.showSearchMember(newText);
        // False leaves any default suggestion handling to the SearchView.
        return false;
    }

    /*
    // ***** CreateChatRoomPresenter.ViewOperator
     */
    @Override
    public void showChatRoomNameError(String strError) {
        // getView is null before the view exists and after it is destroyed; in that case the error
        // is silently dropped.
        View v = getView();
        if (v != null) {
            TextView errorMessage = (TextView) v.findViewById(R.id.chat_room_name_alert);
            errorMessage.setText(strError);
            errorMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideChatRoomNameError() {
        View v = getView();
        if (v != null) {
            View errorMessage = v.findViewById(R.id.chat_room_name_alert);
            errorMessage.setVisibility(View.GONE);
        }

    }

    /**
     * Only 0 and 1 are handled; any other value leaves the screen as it is.
     */
    @Override
    public void switchDispMode(int nMode) {

        // ViewがNullの時は処理しない
        if(getView() == null) {
            // Guards all the getView lookups below, which would otherwise dereference null.
            return;
        }

        // For example, 0 hides the member picker, restores the create-chat title and shows the
        // name panel. 1 first clears the search, then hides the name panel and shows the picker
        // under the select-member title.
        if(0 == nMode) {

            // メンバー選択画面を非表示
            getView().findViewById(R.id.edit_chat_room_select_member).setVisibility(View.GONE);

            // タイトル
            ((TextView) getView().findViewById(R.id.action_bar_title)).setText(R.string.title_create_chat);

            // チャットルーム名入力画面を表示
            getView().findViewById(R.id.chat_room_edit).setVisibility(View.VISIBLE);
        }
        else if (1 == nMode) {

            // IDを消す
            ((SearchView)(getView().findViewById(R.id.search_member))).setQuery("", true);

            // チャットルーム名入力画面を非表示
            getView().findViewById(R.id.chat_room_edit).setVisibility(View.GONE);

            // タイトル
            ((TextView) getView().findViewById(R.id.action_bar_title)).setText(R.string.title_select_member);

            // メンバー選択画面を表示
            getView().findViewById(R.id.edit_chat_room_select_member).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected CreateChatRoomPresenter createPresenter() {
        // Builds the presenter with this fragment as its ViewOperator.
        return new CreateChatRoomPresenter(this);
    }

    /**
     * タイトルバーの設定（背景、左、中央、右）
     */
    @Override
    public void setTitleBar(String strBig, int imgLeft, boolean visLeft, int strRightNine, int strRightNormal, boolean visRight) {

    }

}
