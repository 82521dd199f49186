/*
 * Backs a single-choice friend picker: each row shows a member's nickname and head image, and only
 * the row at selectRadio has its checkbox image marked selected. onClickCheckBox toggles that one
 * choice and keeps memberCheck, returned by getCheckMember, in step with it. setData and clear
 * both reset the choice to none (-1 and null) before redrawing.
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
import com.evvevex.cloudstorage.bean.MyFriendMemberBean;
import com.evvevex.cloudstorage.utils.ImageUtils;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.util.LinkedList;
import java.util.List;

public class SearchFriendAdapter extends BaseAdapter {

	private CommonLog log = LogFactory.createLog("SearchFriendAdapter");
	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * Starts empty; setData swaps in the caller's list reference, so a later clear empties that
	 * same caller list.
	 */
	private List<MyFriendMemberBean> members = new LinkedList<MyFriendMemberBean>();

	private MyFriendMemberBean memberCheck;
	public SearchFriendAdapter(Context ctx) {
		this.mContext = ctx;
		inflater = LayoutInflater.from(mContext);
	}

	public void setData(List<MyFriendMemberBean> members) {
		this.selectRadio = -1;
		this.memberCheck = null;
		this.members = members;
		notifyDataSetChanged();
	}

	public void clear() {
		if (members != null) {
			members.clear();
		}
		selectRadio = -1;
		memberCheck = null;
		notifyDataSetChanged();
	}

	public MyFriendMemberBean getCheckMember() {
		return memberCheck;
	}
	@Override
	public int getCount() {
		return members.size();
	}

	@Override
	public Object getItem(int position) {
		return members.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int positon, View convertView, ViewGroup parent) {
		Holder mHolder;
		MyFriendMemberBean member = members.get(positon);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.search_friend_item, null);
			mHolder = new Holder();
			mHolder.name = (TextView) convertView.findViewById(R.id.friend_name);
			mHolder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
			mHolder.friend_img = (ImageView) convertView.findViewById(R.id.friend_img);
			convertView.setTag(mHolder);
		} else {
			mHolder = (Holder) convertView.getTag();
		}

		mHolder.name.setText(member.getNickname());
		
		// 设置radioButton
		if (selectRadio == positon) {

			// The selected state is set on every bind, so a recycled row never keeps another row's
			// mark.
			mHolder.checkbox.setSelected(true);
		} else {
			mHolder.checkbox.setSelected(false);
		}
		ImageUtils.setHeadImg(member.getFigure(), mHolder.friend_img);
		convertView.setBackgroundResource(R.drawable.xml_listview_item_bg);
		return convertView;
	}
	
	/**
	 * Index of the chosen row, or -1 when none is chosen; it always changes together with
	 * memberCheck.
	 */
	private int selectRadio = -1;

	/**
	 * Clicking the chosen row again clears it: choosing 2 and then 2 again returns -1. Any other
	 * position moves the choice there and must be a valid index into members. Returns the new
	 * index.
	 */
	public int onClickCheckBox(int position) {
		if (selectRadio == position) {
			selectRadio = -1;
			memberCheck = null;
		} else {
			selectRadio = position;
			memberCheck = members.get(position);
		}
		notifyDataSetChanged();
		return selectRadio;
	}

	private class Holder {

		private TextView name;
		private ImageView checkbox;
		private ImageView friend_img;
	}
}
