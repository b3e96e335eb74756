/*
 * Keeps a working copy of an address-book member list so a screen can edit one selected group:
 * which members belong to it, and a pending new name. The constructor stores the clone, builds a
 * group-member adapter for a ListView and an all-members adapter for a SelectionListView, then
 * applies the starting mode. Selecting or cancelling an item in the selection list moves that
 * member into the selected group or back to the default group in the working copy. updateList
 * merges fresher user data and drops vanished members, and getNewMemberList returns a further copy
 * with the pending name applied.
 */
package jp.ne.melriro.messenger.domain.usecases;

import android.content.Context;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.ne.quademex.SelectionListView.CellItem;
import jp.ne.quademex.SelectionListView.SelectionListAdapter;
import jp.ne.quademex.SelectionListView.SelectionListView;
import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.domain.entities.GroupListInfo;
import jp.ne.melriro.messenger.domain.entities.MemberInfo;
import jp.ne.melriro.messenger.domain.entities.MemberListInfo;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.adapter.GroupMemberAdapter;
import jp.ne.melriro.messenger.presentation.adapter.SelectMemberAdapter;

public class EditGroupUseCase {
	private static final String TAG = EditGroupUseCase.class.getSimpleName();
	private static final boolean LOG = true;

    public interface UpdateListener {
        public void updateGroupMemberList(List<String> list);
        public void updateSelectMemberList(List<CellItem> list);
     }

	private String selectGroup;
	private GroupMemberAdapter groupMemberAdapter;
	private List<MemberInfo> groupMemberList;
	private SelectMemberAdapter selectMemberAdapter;
	private MemberListInfo memberListInfo;
	private UpdateListener updateListener;
	private String newGroupName;
	
	public EditGroupUseCase(Context context, int mode, MemberListInfo listInfo, String selectGroup, UpdateListener listener){
        this.updateListener = listener;
        // All later edits, including moves made by the selection listener, go through the clone
        // stored here, and results are read back from it.
        this.memberListInfo = listInfo.clone();
        this.selectGroup = selectGroup;
        this.newGroupName = null;
        // initAdapter must run before changeMode, because changeMode calls methods on both
        // adapters and they are only created there.
        initAdapter(context);
        changeMode(mode);
 	}

//================================
//モード変更
//================================
	public void changeMode(int mode){
		// Mode 1 refreshes the group-member view; any other value reloads the selectable list with
		// every member.
		if(mode == 1){
			groupMemberList = memberListInfo.getMemberList(selectGroup);
			groupMemberAdapter.notifyDataSetChanged();
		} else {
			selectMemberAdapter.updateList(memberListInfo.getAllMember());
		}
	}

	public void setSelectGroup(String group){
		selectGroup = group;
		// The selection listener reads selectGroup when an event fires, so after this call moves
		// go into the new group; both adapters are reloaded so their contents match it.
		groupMemberList = memberListInfo.getMemberList(selectGroup);
		groupMemberAdapter.updateList(groupMemberList);
		selectMemberAdapter.updateList(memberListInfo.getAllMember());
	}
	
	public String getSelectGroup(){
		return (selectGroup);
	}

    public GroupListInfo getSelectGroupInfo(){
		return (memberListInfo.getGroupListInfo(selectGroup));
	}

	public List<GroupListInfo> getNewMemberList(){
        // Cloning again keeps the pending name out of the working copy, so this can be called
        // repeatedly; if the selected group is not found the name is simply not applied.
        MemberListInfo newInfo = memberListInfo.clone();
        GroupListInfo groupListInfo = newInfo.getGroupListInfo(selectGroup);
        if(groupListInfo != null){
            groupListInfo.updateGroupName(newGroupName);
        }
        return (newInfo.getMemberList());
	}
	
	public void deleteGroup(){
		// Only the working copy changes here; neither adapter is refreshed.
		memberListInfo.deleteGroup(selectGroup);
	}
	
//================================
//アダプター
//================================
	public void setGroupMemberAdapter(ListView listView){
		listView.setAdapter(groupMemberAdapter);
	}

	public void setSelectMemberAdapter(SelectionListView listView){
		listView.setAdapter(selectMemberAdapter);
	}

	public void setNewList(){
		// Reloads the group-member view from the working copy, for example after selection events
		// have moved members.
		groupMemberAdapter.updateList(memberListInfo.getMemberList(selectGroup));
	}

	public void updateList(int mode, MemberListInfo newListInfo){
		//-----------------------
		//メンバーの情報更新
		//-----------------------
		List<GroupListInfo> groupListInfos = memberListInfo.getMemberList();
		// For each group, keeps only members whose user ID appears in newListInfo, replacing their
		// user info with the newer one. Example: a group holding IDs A and B, with new data
		// holding A and C, ends up holding only A with updated info; B is dropped and C is not
		// added.
		for(GroupListInfo listInfo : groupListInfos){
			List<MemberInfo> mList = new ArrayList<>();
			for(MemberInfo user : listInfo.getMember()){
				boolean del = true;
				for(MemberInfo newInfo : newListInfo.getAllMember()){
					if(user.getUserInfo().getId().equals(newInfo.getUserInfo().getId())){
						user.setUserInfo(newInfo.getUserInfo());
						del = false;
						// The first ID match wins, so with duplicate IDs in the new data only the
						// earliest entry's info is used.
						break;
					}
				}
				if(!del) mList.add(user);
			}
			listInfo.setMember(mList);
		}
		groupMemberAdapter.updateList(groupMemberList);
		selectMemberAdapter.updateList(memberListInfo.getAllMember());
	}
	
	public void setNewGroupName(String name){
		 // Stored only; the name takes effect when getNewMemberList builds its result.
		 newGroupName = name;
	}
	
	public String getNewGroupName(){
		return (newGroupName);
	}
//================================
//内部処理
//================================

	private void initAdapter(Context context){
		GroupListInfo groupListInfo = memberListInfo.getGroupListInfo(selectGroup);
		// If the selected group does not exist, an empty list stands in so later adapter updates
		// do not receive null.
		if(groupListInfo == null){
			groupMemberList = new ArrayList<>();
		} else {
			groupMemberList = groupListInfo.getNormalMemberList();
		}
		groupMemberAdapter = new GroupMemberAdapter(context, memberListInfo.getMemberList(selectGroup));
		selectMemberAdapter = new SelectMemberAdapter(context, memberListInfo.getAllMember(),
                memberListInfo.getMemberList(selectGroup), -1, 1);

		selectMemberAdapter.setItemClickListener(new SelectionListAdapter.ItemClickListener<MemberInfo>() {
			@Override
			public void onItemSelected(MemberInfo listItem) {
				Logger.d(TAG, "onItemSelected " + listItem.getUserInfo().getName());
				LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_added_member, listItem.getUserInfo().getId()), false);
				// Moves the member from whatever group it currently has into the selected group,
				// after logging the member's ID.
				memberListInfo.moveGroupMember(listItem.getGroup(), selectGroup, listItem);
			}

			@Override
			public void onItemCanceled(MemberInfo listItem) {
				Logger.d(TAG, "onItemCanceled " + listItem.getUserInfo().getName());
				LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_remove_member, listItem.getUserInfo().getId()), false);
				// Cancelling sends the member to the default group, not back to the group it came
				// from.
				memberListInfo.moveGroupMember(selectGroup, memberListInfo.getDefaultGroupName(), listItem);
			}
		});
	}

}
