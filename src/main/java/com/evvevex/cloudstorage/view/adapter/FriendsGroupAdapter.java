/*
 * A single-choice list of friend groups. setData takes the caller's list, removes groups whose id
 * is -1, and clears the selection. Tapping a row calls onClickCheckBox, which toggles the
 * selection. The selection is kept both as an index, used to draw the selected marker, and as a
 * bean, returned by getCheckGroup.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.MyFriendGroupBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FriendsGroupAdapter extends BaseAdapter {
	
	private Context mContext;
	private List<MyFriendGroupBean> group = new ArrayList<MyFriendGroupBean>();
	/**
	 * Starts as an empty bean, so getCheckGroup is non-null before the first setData and null
	 * after it until a row is picked.
	 */
	private MyFriendGroupBean checkGroup = new MyFriendGroupBean();
	/**
	 * -1 means no row is selected.
	 */
	private int selestPosition = -1;
	
	public FriendsGroupAdapter(Context mContext){
		this.mContext = mContext;
	}
	
	public void setData(List<MyFriendGroupBean> group){
		// Keeps the caller's list itself, so the removals below change it too. A null list throws
		// when iterating.
		this.group = group;
		selestPosition = -1;
		checkGroup = null;
		// Removing through the iterator avoids a ConcurrentModificationException while the list is
		// being walked.
		for (Iterator<MyFriendGroupBean> iterator = this.group.iterator(); iterator.hasNext();) {
			MyFriendGroupBean gb = iterator.next();
			if(gb.getGroupId() == -1){
				iterator.remove();
			}
		}
		notifyDataSetChanged();
	}
	/**
	 * 获取到当前选择的组
	 * */
	public MyFriendGroupBean getCheckGroup(){
		return checkGroup;
	}
	/**
	 * 获取分组数量
	 * */
	@Override
	public int getCount() {
		return group == null ? 0:group.size();
	}

	@Override
	public Object getItem(int position) {
		return group.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MyFriendGroupBean bean = group.get(position);
		final GroupHolder holder;
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.my_friends_manager_group_item, null);
			holder = new GroupHolder();
			holder.checkbox = (ImageView)convertView.findViewById(R.id.ic_select);
			holder.groupName = (TextView)convertView.findViewById(R.id.group_name);
			convertView.setTag(holder);
		}else{
			holder = (GroupHolder) convertView.getTag();
		}
		// The listener is set again on every bind so it captures this row's position and not a
		// recycled one.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickCheckBox(position);
			}
		});
		// The selected state on the ImageView lets its drawable show whether the row is checked.
		if(selestPosition == position){
			holder.checkbox.setSelected(true);
		}else{
			holder.checkbox.setSelected(false);
		}
		holder.groupName.setText(group.get(position).getGroupName());	
		return convertView;
	}
	
	 public void onClickCheckBox(int position) {  
        // Example: with row 2 selected, tapping 2 clears the selection to -1 and null, while
        // tapping 3 selects row 3 and its bean.
        if(position == selestPosition){
	        selestPosition = -1;
	        checkGroup = null;
	    }else{
	        selestPosition = position;
	        checkGroup = group.get(position);
	    }
        notifyDataSetChanged();
    } 
	 private class GroupHolder{
		 private ImageView checkbox;
		 private TextView groupName;
	 }
	
}
