/*
 * Filters members by a whitespace-separated search string on one background HandlerThread, created
 * on first use. Each call cancels any search still waiting in the queue, then posts a new one,
 * delayed by two seconds when longSearch is set; the result reaches the callback on that
 * background thread. destroySearchUseCase stops the thread, after which the next search starts a
 * new one.
 */
package jp.ne.melriro.messenger.domain.usecases;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

import jp.ne.quademex.SearchListView.CellItem;
import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.domain.entities.MemberInfo;
import jp.ne.melriro.messenger.domain.entities.MemberListInfo;
import jp.ne.melriro.messenger.domain.utils.LayoutUtils;

public class SearchListUseCase {
    private static final String TAG = SearchListUseCase.class.getSimpleName();
    private static final boolean LOG = true;
    private Handler m_searchHandler;
    private final int MAX_SEARCH_WORDS = 32;

    public interface SearchMemberListCallback {
        void onSearchFinished(String filter, List<MemberInfo> matchedMembers);
    }
    private SearchMemberListCallback m_smlCallback;

    public SearchListUseCase(SearchMemberListCallback smlCallback) {
        m_smlCallback = smlCallback;
    }

    public void searchMemberList(final MemberListInfo memberListInfo, final String filter, boolean longSearch) {
        final List<MemberInfo> matchedMembers = new ArrayList<>();

        // Splitting on runs of whitespace means leading whitespace yields an empty first word, and
        // an empty word's pattern matches every name.
        String[] strArray = filter.split("\\s+");
        List<String> searchWords = Arrays.asList(strArray);

        //最大32単語で検索する。
        if (searchWords.size() > MAX_SEARCH_WORDS) {
            // Words past the 32nd are dropped before duplicates are removed; the LinkedHashSet
            // then keeps the first occurrence of each word in order.
            searchWords = searchWords.subList(0, MAX_SEARCH_WORDS);
        }
        //重複する単語をなくす。
        List<String> searchWordsNoDuplicate = new ArrayList<>(new LinkedHashSet<String>(searchWords));

        if (m_searchHandler == null) {
            HandlerThread searchThread = new HandlerThread("SearchThread");
            searchThread.start();
            m_searchHandler = new Handler(searchThread.getLooper());
        } else {
            // Only searches still waiting are removed; a search already running finishes and still
            // calls back.
            m_searchHandler.removeCallbacksAndMessages(null);
        }

        final List<String> finalSearchWords = searchWordsNoDuplicate;
        int delayTime = 0;
        if (longSearch) {
            delayTime = 2000;
        }
        // The posted task reads memberListInfo on the background thread and fills matchedMembers
        // there before handing it to the callback.
        m_searchHandler.postDelayed(() -> {
            for (MemberInfo lm : memberListInfo.getAllMember()) {
                String memberName = lm.getUserInfo().getName();
                String memberId = lm.getUserInfo().getId();

                for (String word : finalSearchWords) {
                    //入力したワード毎に ActiveID もしくは表示名と、前方一致、後方一致の検索。
                    //メンバリストにある ACTIVEID もしくは表示名と、完全一致でも検索する。
                    Pattern p = Pattern.compile(".*" + Pattern.quote(word) + ".*", Pattern.CASE_INSENSITIVE);
                    // Each word is a case-insensitive substring test against the display name or
                    // the id, and the first miss breaks out; a member is added only when the last
                    // word also matches, e.g. words [ta, ro] accept "Taro". The indexOf check
                    // gives each word's own position because duplicates were removed.
                    if (p.matcher(memberName).matches() || p.matcher(memberId).matches()) {
                        if (finalSearchWords.indexOf(word) == finalSearchWords.size() - 1) {                    //すべてのワードがマッチしたか確認。
                            matchedMembers.add(lm);
                        }
                    } else {
                        break;
                    }
                }
            }
            m_smlCallback.onSearchFinished(filter, matchedMembers);
        }, delayTime);
    }
    public void destroySearchUseCase() {
        if (null != m_searchHandler) {
            m_searchHandler.removeCallbacksAndMessages(null);
            // quitSafely lets messages already due finish before the looper stops; clearing the
            // field makes the next search create a fresh thread.
            m_searchHandler.getLooper().quitSafely();
            m_searchHandler = null;
        }
    }
    /**
     * Maps each member to one search row in the given order; the arguments after the comment are
     * the same for every row.
     */
    public List<CellItem> getCellItems(List<MemberInfo> memberInfo) {
        List<CellItem> cellItems = new ArrayList<>();
        for (MemberInfo info: memberInfo) {
            CellItem cell = new CellItem(
                info.getUserInfo().getId(),
                info.getUserInfo().getName(),
                LayoutUtils.getStatusResource(info.getUserInfo().getStatus()),
                info.getUserInfo().getComment(),
                null,
                AppModule.getStr(R.string.alert_menu_delete),
                0
            );
            cellItems.add(cell);
        }
        return cellItems;
    }
}
