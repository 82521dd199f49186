/*
 * Shows local music tracks that the user can check for selection, switching between a full list
 * and a non-backup list. The constructor starts a GetMusicsTask with the activity. Both lists
 * start empty and are replaced through updateBeans. nowBeans refers to whichever list is shown,
 * and getView's click handlers, selectAll and the list switches change the checked flag on those
 * shared beans. Check changes from clicks and selectAll are reported to the activity through
 * updateSelectNum.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.PassMusicActivity;
import com.evvevex.cloudstorage.bean.MusicShowBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.tasks.GetMusicsTask;

import java.util.ArrayList;
import java.util.Locale;

public class MusicListAdapter extends BaseAdapter {
	private PassMusicActivity myCon;
	private ArrayList<MusicShowBean> allMusicBeans = new ArrayList<MusicShowBean>();
	private ArrayList<MusicShowBean> noBackMusicBeans = new ArrayList<MusicShowBean>();
	private LayoutInflater li;
	/**
	 * Points at allMusicBeans or noBackMusicBeans itself, not a copy, so check flags set through
	 * it change the beans held in that list.
	 */
	private ArrayList<MusicShowBean> nowBeans;
	private GetMusicsTask getMusicTask;

	public MusicListAdapter(PassMusicActivity con) {
		this.myCon = con;
		li = LayoutInflater.from(con);
		nowBeans = new ArrayList<MusicShowBean>();
		getMusicTask = new GetMusicsTask(con);
		// Below API 14 the task uses plain execute(); from 14 on it runs on the executor supplied
		// by SysApp with an empty argument array.
		if (Build.VERSION.SDK_INT < 14) {
			getMusicTask.execute();
		} else {
			getMusicTask.executeOnExecutor(SysApp.getExecutorNum(),new String[] {});
		}
	}
	/**
	 * 获取本机的所有音乐
	 */
	public void getAllData() {
		// Switching lists clears every check on the newly shown list but does not call
		// notifyDataSetChanged, so refreshing the view is left to the caller.
		nowBeans = allMusicBeans;
		for (MusicShowBean mb : nowBeans) {
			mb.setChecked(false);
		}
	}

	@Override
	public int getCount() {
		return nowBeans == null ? 0 : nowBeans.size();
	}

	@Override
	public Object getItem(int position) {
		return nowBeans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	public ArrayList<MusicShowBean> getMusicBeans(){
		return nowBeans;
	}
	/**
	 * 获取本机的非备份文件
	 */
	public void getNoBackData() {
		nowBeans = noBackMusicBeans;
		for (MusicShowBean mb : nowBeans) {
			mb.setChecked(false);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final MusicShowBean mb = nowBeans.get(position);
		final SurfaceHolder surfaceHolder;
		// A newly inflated row caches its child views in a SurfaceHolder stored as the view tag; a
		// recycled row reads them back instead of searching again.
		if (convertView == null) {
			surfaceHolder = new SurfaceHolder();
			convertView = li.inflate(R.layout.music_list_top_item, null);
			surfaceHolder.ivIcon = (ImageView) convertView
					.findViewById(R.id.iv_music_icon);
			surfaceHolder.llChar = (LinearLayout) convertView
					.findViewById(R.id.ll_char);
			surfaceHolder.tvChar = (TextView) convertView
					.findViewById(R.id.tv_char);
			surfaceHolder.videoTitle = (TextView) convertView
					.findViewById(R.id.musictitle);
			surfaceHolder.videoArtist = (TextView) convertView
					.findViewById(R.id.musicartist);
			surfaceHolder.ivCheck = (ImageView) convertView
					.findViewById(R.id.iv_check);
			convertView.setTag(surfaceHolder);
		} else {
			surfaceHolder = (SurfaceHolder) convertView.getTag();
		}
		boolean isTopBean = mb.isTopBean();
		// Only beans flagged as top show the letter header, upper-cased, e.g. a first char of 'a'
		// is shown as "A".
		if (isTopBean) {
			surfaceHolder.llChar.setVisibility(View.VISIBLE);
			String firstWord = mb.getFirstChar() + "";
			surfaceHolder.tvChar.setText(firstWord.toUpperCase(Locale.CHINA));
		} else {
			surfaceHolder.llChar.setVisibility(View.GONE);
		}
		if (mb.isChecked()) {
			surfaceHolder.ivCheck.setVisibility(View.VISIBLE);
		} else {
			surfaceHolder.ivCheck.setVisibility(View.GONE);
		}
		surfaceHolder.videoTitle.setText(mb.getFilename());
		surfaceHolder.videoArtist.setText(mb.getPeople());

		// The default icon is set first so a recycled row does not keep the previous track's cover
		// when this bean has no image path.
		surfaceHolder.ivIcon.setImageResource(R.drawable.img_music);
		String imgStr = mb.getStrBitmapPath();
		if (imgStr != null) {
			Bitmap iconBitmap = BitmapFactory.decodeFile(imgStr);
			surfaceHolder.ivIcon.setImageBitmap(iconBitmap);
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle reads the check icon's visibility rather than the bean, then writes
				// the matching flag to the bean at this position.
				if (surfaceHolder.ivCheck.getVisibility() == View.GONE) {
					surfaceHolder.ivCheck.setVisibility(View.VISIBLE);
					nowBeans.get(position).setChecked(true);
				} else {
					surfaceHolder.ivCheck.setVisibility(View.GONE);
					nowBeans.get(position).setChecked(false);
				}
				myCon.updateSelectNum();
			}
		});

		return convertView;
	}

	public void selectAll(boolean b) {
		if (b) {
			for (MusicShowBean mb : nowBeans) {
				mb.setChecked(true);
			}
		} else {
			for (MusicShowBean mb : nowBeans) {
				mb.setChecked(false);
			}
		}
		myCon.updateSelectNum();
		// Redraws every visible row so the check icons match the flags just set.
		this.notifyDataSetChanged();
	}

	@SuppressLint("DefaultLocale")
	public String toTime(int time) {

		// Converts milliseconds to mm:ss and drops hours, e.g. 3723000 gives minute 62 and second
		// 3, then minute becomes 2, so "02:03".
		int minute = time / 1000 / 60;
		int second = time / 1000 % 60;
		minute %= 60;
		return String.format("%02d:%02d", minute, second);
	}
	public void updateBeans(ArrayList<MusicShowBean> allBeans,ArrayList<MusicShowBean> noBackBeans){
		this.allMusicBeans=allBeans;
		this.noBackMusicBeans=noBackBeans;
		// After new lists arrive the non-backup list is shown with nothing checked; no
		// notifyDataSetChanged is called here.
		getNoBackData();
	}

	static class SurfaceHolder {
		ImageView ivIcon;
		LinearLayout llChar;
		TextView tvChar;
		TextView videoTitle;
		TextView videoArtist;
		ImageView ivCheck;
	}
}
