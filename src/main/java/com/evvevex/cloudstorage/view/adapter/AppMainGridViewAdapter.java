package com.evvevex.cloudstorage.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;

/**
 * Tiles of the main screen's grid: each tile an icon over its name, given as resource ids in
 * matching order.
 */
public class AppMainGridViewAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private int[] icons;
	private int[] names;

	public AppMainGridViewAdapter(Context context, int[] icons, int[] names) {
		this.inflater = LayoutInflater.from(context);
		this.icons = icons;
		this.names = names;
	}

	@Override
	public int getCount() {
		return Math.min(icons.length, names.length);
	}

	/** The name's string resource id of the tile. */
	@Override
	public Integer getItem(int position) {
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.app_main_grid_item, parent, false);
		}
		ImageView icon = (ImageView) convertView.findViewById(R.id.grid_item_icon);
		TextView name = (TextView) convertView.findViewById(R.id.grid_item_name);
		icon.setImageResource(icons[position]);
		name.setText(names[position]);
		return convertView;
	}
}
