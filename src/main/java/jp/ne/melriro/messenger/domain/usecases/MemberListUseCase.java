/*
 * Builds and maintains the sectioned data behind the member list screen: a list of section headers
 * and a parallel list of cell rows, with fixed profile, request and group headers first and one
 * extra section per group while the group header is expanded. Constructing it or calling
 * updateMemberListInfo rebuilds both lists from a MemberListInfo, while the narrower update
 * methods patch single row groups and then push the current lists to the registered listener.
 * Click and expand events from the view come back in here, are resolved against MemberListInfo and
 * logged, and become listener calls such as opening menus or dialogs.
 */
package jp.ne.melriro.messenger.domain.usecases;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.ne.quademex.MemberListView.CellItem;
import jp.ne.quademex.MemberListView.SectionItem;
import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.domain.entities.GroupListInfo;
import jp.ne.melriro.messenger.domain.entities.MemberInfo;
import jp.ne.melriro.messenger.domain.entities.MemberListInfo;
import jp.ne.melriro.messenger.domain.entities.RequestInfo;
import jp.ne.melriro.messenger.domain.entities.UserInfo;
import jp.ne.melriro.messenger.domain.utils.LayoutUtils;
import jp.ne.melriro.messenger.domain.utils.LogUtil;

public class MemberListUseCase {

    private static final String TAG = MemberListUseCase.class.getSimpleName();
    private static final boolean LOG = true;

    /**
     * Positions in both sections and cells: 0 profile, 1 requests, 2 the group header, and from 3
     * on one entry per group; for example, two groups with the header expanded give five sections
     * and five cell lists.
     */
    enum INDEX {
        PROFILE(0),
        REQUEST(1),
        GROUP(2),
        GROUP_SEC_START(3)
        ;

        private final int index;
        INDEX(int i) {
            index = i;
        }

        public int getInt() {
            return index;
        }
    }

    /**
     * Receives view updates and navigation requests; it is null until setUpdateListener is called,
     * and while null update() and the expand notice do nothing.
     */
    private MemberListViewUpdateListener listener;

    private MemberListInfo memberListInfo;

    /**
     * Kept index-aligned: cells.get(i) holds the rows shown under sections.get(i), so any change
     * that adds or removes group sections must do the same to the cell lists.
     */
    private List<SectionItem> sections;
    private List<List<CellItem>> cells;

    /**
     * Decide whether each group member row carries the prohibit and delete button labels; they are
     * set only in the constructor.
     */
    private boolean isShowLeftTool = false;
    private boolean isShowRightTool = false;

    /**
     * Sections are built before cells; with a null MemberListInfo both lists stay empty.
     */
    public MemberListUseCase(MemberListInfo memberListInfo, boolean isShowLeftTool, boolean isShowRightTool) {
        this.memberListInfo = memberListInfo;
        this.isShowLeftTool = isShowLeftTool;
        this.isShowRightTool = isShowRightTool;

        initSectionList();

        initCellList();
    }

    public MemberListInfo getMemberListInfo() {
        return memberListInfo;
    }
    public List<SectionItem> getSections() {
        return sections;
    }

    public List<List<CellItem>> getCells() {
        return cells;
    }

    /**
     * Replaces the whole model, rebuilds both lists from scratch, then notifies the listener once.
     */
    public void updateMemberListInfo(MemberListInfo memberListInfo) {
        this.memberListInfo = memberListInfo;

        updateSectionList();

        updateCellList();

        update();
    }

    /**
     * Edits the existing profile cell in place, or adds it if the profile row group is empty, and
     * does not notify the listener.
     */
    public void updateUserInfo(UserInfo userInfo) {
        this.memberListInfo.setUserInfo(userInfo);

        // An empty profile group means the lists were built without user info, so the row is
        // created here, including its comment.
        if (cells.get(INDEX.PROFILE.getInt()).isEmpty()) {
            cells.get(INDEX.PROFILE.getInt()).add(new CellItem(userInfo.getId(), userInfo.getName(),
                    LayoutUtils.getStatusResource(userInfo.getStatus()), userInfo.getComment()));
            return;
        }
        // Only the name and status icon are refreshed on an existing row, and the listener is not
        // notified.
        cells.get(INDEX.PROFILE.getInt()).get(0).setItemName(userInfo.getName());
        cells.get(INDEX.PROFILE.getInt()).get(0).setResourceId(LayoutUtils.getStatusResource(userInfo.getStatus()));
    }

    /**
     * Stores the profile expansion flag and pushes the current lists unchanged.
     */
    public void updateUserInfo(boolean isUserExpanded) {
        this.memberListInfo.setUserExpanded(isUserExpanded);

        update();
    }

    public void updateRequests(List<RequestInfo> requestList) {
        this.memberListInfo.setRequestList(requestList);
        // The request row group is replaced wholesale; a null list gives an empty group.
        cells.set(INDEX.REQUEST.getInt(),createRequestCell(requestList));

        update();
    }

    public void updateRequests(boolean isRequestExpanded) {
        this.memberListInfo.setRequestExpanded(isRequestExpanded);
        update();
    }

    /**
     * Drops every per-group section and cell list past GROUP_SEC_START and rebuilds them from the
     * new list only while the group header is expanded, so a collapsed header leaves exactly the
     * three fixed entries. Needs the three fixed sections to exist, which holds once the lists
     * were built from a non-null MemberListInfo.
     */
    public void updateMemberList(List<GroupListInfo> memberList) {
        this.memberListInfo.setMemberList(memberList);

        sections.subList(INDEX.GROUP_SEC_START.getInt(), sections.size()).clear();

        if (this.memberListInfo.isMemberExpanded()) {
            addGroupSections(this.memberListInfo.getMemberList());
        }

        // Guarded so a cell list with three or fewer entries is left as is.
        if (cells.size() > INDEX.GROUP_SEC_START.getInt()) {
            cells.subList(INDEX.GROUP_SEC_START.getInt(), cells.size()).clear();
        }

        if (this.memberListInfo.isMemberExpanded()) {
            addGroupCells(this.memberListInfo.getMemberList());
        }

        update();
    }

    public void updateMemberList(boolean isMemberExpanded) {
        this.memberListInfo.setMemberExpanded(isMemberExpanded);

        // Reuses the current group list so the same rebuild runs with the new flag.
        updateMemberList(this.memberListInfo.getMemberList());
    }

    public void onCellClick(CellItem cellItem) {
        // Checks run in a fixed order: the profile id wins, then pending requests, then group
        // members; an id that matches none of them is ignored.
        if (memberListInfo.getUserInfo() != null && cellItem.getItemId().equals(memberListInfo.getUserInfo().getId())) {
            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_selected_profile), false);
            listener.showUserInfo();
        } else if (memberListInfo.existsRequest(cellItem.getItemId())) {
            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_selected_request, cellItem.getItemId()), false);
            listener.showRequestMenu(cellItem.getItemId(), cellItem.getItemName());
        } else if (memberListInfo.existsMember(cellItem.getItemId())) {
            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_selected_member, cellItem.getItemId()), false);
            listener.showMemberMenu(cellItem.getItemId());
        }
    }

    public void onOptionButtonClick(View view, int layoutType, CellItem cellItem) {
        // Layout type 0 opens the prohibit dialog and 1 the delete dialog, passing the row view
        // along; any other value does nothing.
        if (layoutType == 0) {
            listener.showProhibitDialog(cellItem.getItemId());
        } else if (layoutType == 1) {
            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_delete_member), false);
            listener.showDeleteDialog(cellItem.getItemId(), view);
        }
    }

    public void onChangeExpand(boolean isExpanded, SectionItem sectionItem) {
        // Sections are told apart by their display text, compared against the localized header
        // strings, so a group whose name equals one of those headers is handled as that header.
        // Each branch logs only when the flag actually changes, but sets it either way.
        if (AppModule.getStr(R.string.section_profile).equals(sectionItem.getItemName())) {
            if (memberListInfo.isUserExpanded() != isExpanded) {
                LogUtil.writeLog(Constants.LOG_LEVEL.INF,
                        AppModule.getStr(R.string.log_section_button_tapped,
                                AppModule.getStr(R.string.log_value_profile), isExpanded ? AppModule.getStr(R.string.log_value_expand) : AppModule.getStr(R.string.log_value_contract)), false);
            }
            memberListInfo.setUserExpanded(isExpanded);
        } else if (AppModule.getStr(R.string.section_request).equals(sectionItem.getItemName())) {
            if(memberListInfo.isRequestExpanded() != isExpanded){
                LogUtil.writeLog(Constants.LOG_LEVEL.INF,
                        AppModule.getStr(R.string.log_section_button_tapped,
                                AppModule.getStr(R.string.log_value_request), isExpanded ? AppModule.getStr(R.string.log_value_expand) : AppModule.getStr(R.string.log_value_contract)), false);
            }
            memberListInfo.setRequestExpanded(isExpanded);
        } else if (AppModule.getStr(R.string.section_group).equals(sectionItem.getItemName())) {
            if (memberListInfo.isMemberExpanded() != isExpanded) {
                LogUtil.writeLog(Constants.LOG_LEVEL.INF,
                        AppModule.getStr(R.string.log_section_button_tapped,
                                AppModule.getStr(R.string.log_value_group), isExpanded ? AppModule.getStr(R.string.log_value_expand) : AppModule.getStr(R.string.log_value_contract)), false);
            }
            memberListInfo.setMemberExpanded(isExpanded);

            // Rebuilds the group sections to match the new flag, then sends each group section's
            // stored expanded state to the listener by its index, starting at GROUP_SEC_START.
            updateMemberList(memberListInfo.getMemberList());
            for (SectionItem section: sections) {
                if (sections.indexOf(section) >= INDEX.GROUP_SEC_START.getInt()) {
                    listener.setExpand(sections.indexOf(section), section.isExpanded());
                }
            }
        } else {
            // Any other name is treated as a group; only the first group with that name is
            // updated, and no rows are rebuilt here.
            for (GroupListInfo group : memberListInfo.getMemberList()) {
                if (group.getGroupName().equals(sectionItem.getItemName())) {
                    if (group.isExpand() != isExpanded) {
                        LogUtil.writeLog(Constants.LOG_LEVEL.INF,
                                AppModule.getStr(R.string.log_section_button_tapped,
                                        group.getGroupName(), isExpanded ? AppModule.getStr(R.string.log_value_expand) : AppModule.getStr(R.string.log_value_contract)), false);
                    }
                    group.setExpand(isExpanded);
                    break;
                }
            }
        }

        // Reports the possibly changed MemberListInfo for every branch, including names that
        // matched nothing.
        if (listener != null) {
            listener.updateExpand(memberListInfo);
        }
    }

    public void setUpdateListener(MemberListViewUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Hands the live list objects held by this class to the listener.
     */
    private void update() {
        if (this.listener != null) {
            this.listener.updateView(sections, cells);
        }
    }

    private void initSectionList() {
        sections = new ArrayList<>();

        updateSectionList();
    }

    private void updateSectionList() {
        // With no model there is nothing to show, so the existing list is kept untouched.
        if (memberListInfo == null) {
            return;
        }

        this.sections.clear();

        this.sections.add(new SectionItem(AppModule.getStr(R.string.section_profile), true, memberListInfo.isUserExpanded(), false));
        this.sections.add(new SectionItem(AppModule.getStr(R.string.section_request), true, memberListInfo.isRequestExpanded(), false));
        this.sections.add(new SectionItem(AppModule.getStr(R.string.section_group), true, memberListInfo.isMemberExpanded(), false));
        if (this.memberListInfo.isMemberExpanded()) {
            addGroupSections(memberListInfo.getMemberList());
        }
    }

    private void initCellList() {
        cells = new ArrayList<>();

        updateCellList();
    }

    private void updateCellList() {
        if (this.memberListInfo == null) {
            return;
        }

        this.cells.clear();

        List<CellItem> profList = new ArrayList<>();
        if (this.memberListInfo.getUserInfo() != null) {
            profList.add(
                new CellItem(
                    this.memberListInfo.getUserInfo().getId(),
                    this.memberListInfo.getUserInfo().getName(),
                    LayoutUtils.getStatusResource(this.memberListInfo.getUserInfo().getStatus()),
                    this.memberListInfo.getUserInfo().getComment()
                )
            );
        }
        this.cells.add(profList);
        List<CellItem> reqList = createRequestCell(this.memberListInfo.getRequestList());
        this.cells.add(reqList);
        // Empty row group for the group header section, which has no rows of its own; it keeps
        // per-group lists starting at index 3.
        this.cells.add(new ArrayList<>());

        if (this.memberListInfo.isMemberExpanded()) {
            addGroupCells(memberListInfo.getMemberList());
        }
    }

    private List<CellItem> createRequestCell(List<RequestInfo> requestInfoList){
        // A null request list yields an empty row group, so the REQUEST slot always holds a list.
        if (requestInfoList == null) {
            requestInfoList = new ArrayList<>();
        }

        List<CellItem> reqCellList = new ArrayList<>();
        for (int i = 0; i < requestInfoList.size(); i++) {
            reqCellList.add(
                    new CellItem(
                            requestInfoList.get(i).getUserId(),
                            requestInfoList.get(i).getName()
                    )
            );
        }
        return reqCellList;
    }

    private void addGroupSections(List<GroupListInfo> groupListInfoList) {
        for (GroupListInfo groupListInfo :groupListInfoList) {
            sections.add(new SectionItem(groupListInfo.getGroupName(),
                    true, groupListInfo.isExpand(), true));
        }
    }

    /**
     * Appends one cell list per group in list order, matching the order addGroupSections adds
     * their headers; each member row gets button labels only when the matching tool flag is set,
     * while both button colors are always passed.
     */
    private void addGroupCells(List<GroupListInfo> groupListInfoList) {
        for (int i = 0; i < groupListInfoList.size(); i++) {
            List<CellItem> groupCellList = new ArrayList<>();
            for (MemberInfo memberInfo :groupListInfoList.get(i).getMember()) {
                CellItem cell = new CellItem(
                        memberInfo.getUserInfo().getId(),
                        memberInfo.getUserInfo().getName(),
                        LayoutUtils.getStatusResource(memberInfo.getUserInfo().getStatus()),
                        memberInfo.getUserInfo().getComment(),
                        isShowLeftTool ? AppModule.getStr(R.string.button_prohibit) : null,
                        AppModule.getColorCode(R.color.button_member_prohibit),
                        isShowRightTool ? AppModule.getStr(R.string.button_delete) : null,
                        AppModule.getColorCode(R.color.button_member_delete)
                );

                groupCellList.add(cell);
            }

            cells.add(groupCellList);
        }
    }

    /**
     * Callbacks the view side implements; every notification from this class goes through it.
     */
    public interface MemberListViewUpdateListener {
        void updateExpand(MemberListInfo newMemberListInfo);
        void showUserInfo();
        void showRequestMenu(String memberId, String memberName);
        void showMemberMenu(String memberId);
        void updateView(List<SectionItem> newSections, List<List<CellItem>> newCells);
        void setExpand(int sectionIndex, boolean isExpand);
        void showProhibitDialog(String memberId);
        void showDeleteDialog(String memberId, View view);
    }

}
