/*
 * Feeds an animated expandable list with friend groups and their members, and tracks which members
 * and groups the user has checked. Each group bean carries a check mode that drives selection.
 * Tapping a group's icon toggles that mode and refreshes the list, and getGroupView then pushes
 * the mode down to every member while keeping memberCheck in step. onClickCheckBox, called from
 * outside, toggles one member and marks its group as partly checked. Tapping a member's avatar
 * opens the activity that browses that member's shared files.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.BrowseFriendShareFilesActivity;
import com.evvevex.cloudstorage.bean.MyFriendGroupBean;
import com.evvevex.cloudstorage.bean.MyFriendMemberBean;
import com.evvevex.cloudstorage.utils.ImageUtils;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.AnimatedExpandableListView;

import java.util.ArrayList;
import java.util.List;

public class MyFriendsManagerAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
	private LayoutInflater inflater;
	private List<MyFriendGroupBean> groups = new ArrayList<MyFriendGroupBean>();
	private Context mContext;
	/**
	 * Members checked either one by one or through a fully checked group; duplicates are kept out
	 * by contains checks before each add.
	 */
	private List<MyFriendMemberBean> memberCheck = new ArrayList<MyFriendMemberBean>();
	/**
	 * Groups whose icon was toggled into mode 1001; a group leaves this list only when its icon is
	 * toggled back.
	 */
	private List<MyFriendGroupBean> groupCheck = new ArrayList<MyFriendGroupBean>();
	private onGroupCheckBoxListener l;
	private CommonLog log = LogFactory.createLog("MyFriendsManagerAdapter");

    public MyFriendsManagerAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		mContext = context;
	}

	/**
	 * Copies the given beans into the adapter's own list and empties both selection lists, but
	 * leaves each bean's own selected flag and group mode as they were.
	 */
	public void setFriendGroupData(List<MyFriendGroupBean> groups) {
		this.groups.clear();
		memberCheck.clear();
		groupCheck.clear();
		this.groups.addAll(groups);
		notifyDataSetChanged();
	}

	public void clearData() {
		this.groups.clear();
	}

	/**
	 * Returns the live list rather than a copy, so later taps keep changing what the caller holds.
	 */
	public List<MyFriendMemberBean> getSelectMember() {
		return memberCheck;
	}

	public List<MyFriendGroupBean> getSelectGroup() {
		return groupCheck;
	}

	@Override
	public MyFriendMemberBean getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getMemberList().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getRealChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolder holder;
		// The views are reused through the holder stored as the tag, so every field set below must
		// be set on each bind, not only when the row is first inflated.
		final MyFriendMemberBean member = getChild(groupPosition, childPosition);
		if (convertView == null) {
			holder = new ChildHolder();
			convertView = inflater.inflate(R.layout.my_friends_manager_child_item, parent, false);
			holder.name = (TextView) convertView.findViewById(R.id.friends_name);
			holder.account = (TextView) convertView.findViewById(R.id.friends_account);
			holder.cb = (ImageView) convertView.findViewById(R.id.checkBox);
			holder.user_img = (ImageView) convertView.findViewById(R.id.user_img);
			holder.ic_blocked = (ImageView) convertView.findViewById(R.id.ic_blocked);
			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}

		// A new listener is attached on every bind so that it captures this row's current
		// positions, and it looks the member up again when the click happens.
		holder.user_img.setOnClickListener(new View.OnClickListener()

		{   @Override
			 public void onClick (View v){
				log.i("groupPosition:"+groupPosition+"  childPosition:"+childPosition);
				lookFriendsShares(getChild(groupPosition, childPosition));
			}
		});
		// 1003: group is only partly checked
		if (!member.isSelected()) {
			// Whenever an unselected member is drawn, its group drops to mode 1003, so a group in
			// mode 1002 whose members are shown ends up as 1003 and getGroupView stops clearing
			// its members.
			member.getGroup().setGroupChickMode(1003);
		}
		holder.cb.setSelected(member.isSelected());
		holder.name.setText(member.getNickname());
		holder.account.setText(member.getUserName());
		if (member.getBlocked()) {
			holder.ic_blocked.setVisibility(View.VISIBLE);
		} else {
			holder.ic_blocked.setVisibility(View.INVISIBLE);
		}
		ImageUtils.setHeadImg(member.getFigure(), holder.user_img);

		return convertView;
	}

	/**
	 * Toggles one member. On deselect, a group in mode 1001 is lowered to 1003; otherwise the next
	 * getGroupView would run its select-all loop and re-check this member. On select, the group is
	 * set to 1003 even if every member is now checked, so the group icon stays unselected.
	 */
	public void onClickCheckBox(int groupPosition, int childPosition) {
		MyFriendMemberBean child = getChild(groupPosition, childPosition);
		if (child.isSelected()) {
			child.setIsSelected(false);
			memberCheck.remove(child);
			if (child.getGroup().getGroupChickMode() == 1001) {
				child.getGroup().setGroupChickMode(1003);
			}
			groups.get(groupPosition).getMemberList().set(childPosition, child);
		} else {
			child.getGroup().setGroupChickMode(1003);
			child.setIsSelected(true);
			if (!memberCheck.contains(child)) {
				memberCheck.add(child);
			}
			groups.get(groupPosition).getMemberList().set(childPosition, child);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getRealChildrenCount(int groupPosition) {
		// Returns 0 when there are no groups or the group has no member list, so an empty group
		// shows no children.
		if (groups == null || groups.size() == 0 || groups.get(groupPosition).getMemberList() == null) {
			return 0;
		}
		return groups.get(groupPosition).getMemberList().size();
	}

	@Override
	public MyFriendGroupBean getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups == null ? 0 : groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		final MyFriendGroupBean group = getGroup(groupPosition);
		// A new view and holder are built on each call, and convertView is not reused.
		GroupHolder holder = new GroupHolder();
		View view = inflater.inflate(R.layout.my_friends_manager_group_item, parent, false);
		holder.title = (TextView) view.findViewById(R.id.group_name);
		holder.iv_select = (ImageView) view.findViewById(R.id.ic_select);
		holder.iv_select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 1001: fully checked, 1002: unchecked
				MyFriendGroupBean mGroup = getGroup(groupPosition);
				// Any mode other than 1001, whether 1002 or 1003, becomes 1001, so a partly
				// checked group goes to fully checked on the next tap.
				if (mGroup.getGroupChickMode() == 1001) {
					mGroup.setGroupChickMode(1002);
					groupCheck.remove(mGroup);
					groups.set(groupPosition, mGroup);
				} else {
					mGroup.setGroupChickMode(1001);
					if (!groupCheck.contains(mGroup)) {
						groupCheck.add(mGroup);
					}
					groups.set(groupPosition, mGroup);
				}
				// The refresh makes getGroupView run again, and that call applies the new mode to
				// the group's members.
				notifyDataSetChanged();
			}
		});
		holder.title.setText(group.getGroupName());
		// The icon shows as selected only for mode 1001, so partly checked and unchecked groups
		// look the same.
		holder.iv_select.setSelected(group.getGroupChickMode() == 1001);
		if (group.getMemberList() != null && group.getMemberList().size() > 0) {
			// Example: a group of 3 members in mode 1001 sets all 3 as selected and adds any of
			// them not already in memberCheck. Mode 1002 clears all 3. Mode 1003 leaves each
			// member as it is.
			if (group.getGroupChickMode() == 1001) {
				int groupLength = group.getMemberList().size();
				for (int i = 0; i < groupLength; i++) {
					MyFriendMemberBean child = group.getMemberList().get(i);
					child.setIsSelected(true);
					groups.get(groupPosition).getMemberList().set(i, child);
					if (!memberCheck.contains(child)) {
						memberCheck.add(child);
					}
				}
			} else if (group.getGroupChickMode() == 1002) {
				int groupLength = group.getMemberList().size();
				for (int i = 0; i < groupLength; i++) {
					MyFriendMemberBean child = group.getMemberList().get(i);
					child.setIsSelected(false);
					groups.get(groupPosition).getMemberList().set(i, child);
					if (memberCheck.contains(child)) {
						memberCheck.remove(child);
					}
				}
			}
			// Fires on every bind of a group that has members, whatever its mode, so the listener
			// runs on each list refresh and not only after a tap.
			if (l != null) {
				l.onGroupCheckBox();
			}
		}

		return view;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private static class GroupHolder {
		TextView title;
		ImageView iv_select;
	}

	private static class ChildHolder {
		TextView name;
		TextView account;
		ImageView cb;
		ImageView user_img;
		ImageView ic_blocked;
	}
	/**
	 * Passes the member's id under the "userid" extra and starts the activity from the adapter's
	 * context.
	 */
	private void lookFriendsShares(MyFriendMemberBean mbr){
		Intent i = new Intent(this.mContext, BrowseFriendShareFilesActivity.class);
		i.putExtra("userid", mbr.getMemberId());
		mContext.startActivity(i);
	}
	public interface onGroupCheckBoxListener {
		void onGroupCheckBox();
	}

	/**
	 * Holds one listener at a time; a later call replaces it, and null stops the callbacks.
	 */
	public void setOnGroupCheckBoxListener(onGroupCheckBoxListener l) {
		this.l = l;
	}
}
