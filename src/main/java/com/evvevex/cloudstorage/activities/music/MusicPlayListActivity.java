/*
 * Shows the media player manager's current playback queue as a tappable list, with the mini player
 * panel below it. When the screen is created and the manager's queue is null or empty, the
 * recently played list is read from the database and handed to the manager first. The adapter
 * reads the manager's list on every call instead of keeping its own copy, so the rows always
 * follow whatever list the manager holds. Tapping a row asks the manager to play that index.
 */
package com.evvevex.cloudstorage.activities.music;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.db.MusicRecentlyDBHelper;
import com.evvevex.cloudstorage.interfaces.IShowActivity;
import com.evvevex.cloudstorage.managers.MediaPlayerManager;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.view.MiniPlayerView;
import com.evvevex.cloudstorage.view.adapter.MusicListViewAdapter;
import com.mellelia.xlistview.library.XListView;

import java.util.List;

public class MusicPlayListActivity extends IShowActivity implements View.OnClickListener{
    private SysApp app;
    private Context mContext;
    private MiniPlayerView miniPlayer;
    private XListView pullView;
    private MusicListViewAdapter diskAdapter;
    private MediaPlayerManager musicPlay;
    private TextView tvTitle;
    private ImageView ivBack;
    private int songListFlag = 0;
    /** 遮罩layout Linear */
    private LinearLayout rootLayout;
    /**空布局**/
    private ImageView pullbg;
    
    private final String T = "MusicPlayListActivity";
    /**自定义歌单类型**/
    private String songListType = null;
	/**
	 * 初始化参数
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_song_list_activity);
		app = (SysApp) getApplication();
		mContext = this;
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.music_play_list_title);
		musicPlay = MediaPlayerManager.getInstance();
		rootLayout = (LinearLayout) findViewById(R.id.root_layout);
		miniPlayer = (MiniPlayerView) findViewById(R.id.mini_player_panel_linear);
		pullbg = (ImageView) findViewById(R.id.pullbg);
		pullView = (XListView) findViewById(R.id.list_view);
		// Pull-to-refresh is turned off because the rows come straight from the in-memory queue.
		pullView.setPullRefreshEnable(false);
		ivBack = (ImageView) findViewById(R.id.btn_back);
		ivBack.setOnClickListener(this);
		// The queue is only filled when it is null or empty, so a queue already playing is never
		// replaced by the database list.
		if(musicPlay.getMediaList() == null || musicPlay.getMediaList().size() == 0){
			MusicRecentlyDBHelper musicRecently = new MusicRecentlyDBHelper(MusicPlayListActivity.this);
			List<FileBean> lists=musicRecently.getAllMusicPlayList();
			musicPlay.setMediaList(lists);
		}
		pullView.setAdapter(new ListAdapter(this));
		pullView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
                    // the list view's header occupies position 0
                    position = position-1;
                    musicPlay.play(position);
            }
	    });
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Playback may have changed on another screen, so the mini player is redrawn each time
		// this screen comes back to the front.
		miniPlayer.RefreshView();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void addMaskLayer() {
		// Makes the root layout visible when the mask is requested.
		rootLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPostExecuteTask(Bundle bundle) {
	}


	class ListAdapter extends BaseAdapter{
		private Context context;
		public ListAdapter(Context context){
			this.context = context;
		}
		@Override
		public int getCount() {
			// A null queue counts as zero rows, so getView is never asked to read from a null
			// list.
			return musicPlay.getMediaList()!=null?musicPlay.getMediaList().size():0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			// Each call inflates and fills a new row view.
			View inflate = LayoutInflater.from(context).inflate(R.layout.music_playlist_listview_item, null);
			holder.icon = (ImageView) inflate.findViewById(R.id.music_local_item_icon);
			holder.title = (TextView) inflate.findViewById(R.id.music_local_item_title);
			holder.singer = (TextView) inflate.findViewById(R.id.music_local_item_singer);
			FileBean filebean = musicPlay.getMediaList().get(position);
			// Songs with media metadata show the music name and singer. Other files show the file
			// name, with the file size formatted into a byte unit as the second line.
			String title = filebean.hasMediaBean()?filebean.getMediaBean().getMusicName():filebean.getFileName();
			String singer = filebean.hasMediaBean()?filebean.getMediaBean().getSingerName():StringUtil.getSuitByteUnit(filebean.getFileSize());
			holder.title.setText(title);
			holder.singer.setText(singer);
			
			return inflate;
		}
		class ViewHolder{
			public TextView title;
			public TextView singer;
			public ImageView icon;
		}
	}
}
