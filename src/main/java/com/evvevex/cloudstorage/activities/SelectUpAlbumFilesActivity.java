/*
 * Hosts the album upload picker: a two-page ViewPager (albums not yet backed up, then all albums)
 * with a sliding cursor under two tab labels, plus a bottom bar showing the target upload folder.
 * The global mode in LocalAlbumsModeEnum is kept in step with the visible page whether the user
 * swipes or taps a tab. The fragment side registers a Handler through getHandler. This activity
 * forwards every click, the back key and the chosen upload path to that handler as messages, so
 * most actions are carried out there rather than here.
 */
package com.evvevex.cloudstorage.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseFragmentActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.enums.LocalAlbumsModeEnum;
import com.evvevex.cloudstorage.view.adapter.LocalAlbumContentPagerAdapter;

public class SelectUpAlbumFilesActivity extends BaseFragmentActivity implements View.OnClickListener
{
	// 顶部操作栏
	private RelativeLayout mTop_bar;

	private LinearLayout mLl_index_bar;

	private ImageView mAblum_back;

	private TextView mCloud_cancel;

	private TextView mSelect_num;

	private TextView mSelect_all;

	private Context mContext;

	private String folderID = "";

	// 滑动条 start
	private TextView mUnbackup_album;

	private TextView mAll_album;

	private ViewPager mViewPager;

	private LocalAlbumContentPagerAdapter mLocalAlbumContentPagerAdapter;

	private LinearLayout mLl_opeate_bar_top;

	private ImageView cursor;

	private LinearLayout linearLayoutTag;

	/**
	 * Page index the cursor currently sits under; the next animation starts from it.
	 */
	private int currIndex = 0;// 当前页卡编号
	
	/**
	 * Cached width of the tab label in pixels; 0 means it has not been measured yet.
	 */
	private int textViewW = 0 ;

	// 滑动条 end

	private TextView btnUp;

	// 页面最下方上传文件夹栏
	private LinearLayout mLl_oper_bar_bottom;

	private LinearLayout mLl_up_path;

	private TextView mTv_up_folder_name;

	private TextView mStart_up;

	private ImageView mBtn_album_opeate;

	private Handler fragmentHandler;

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 1001 is the request code used when opening MoveToNetActivity from the upload path bar.
		if (resultCode == Activity.RESULT_OK && requestCode == 1001)
		{
			// 更新上传路径的显示文字
			Message msg = new Message();
			// Message 1 carries the chosen folder path as its object, so the fragment can update
			// the shown upload path.
			msg.what = 1;
			msg.obj = data.getStringExtra("choose_path");
			fragmentHandler.sendMessage(msg);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_up_album_files_activity);
		// folderID is handed to the pager adapter in initPagerAdapter.
		folderID = getIntent().getStringExtra("folderID");
		mContext = this;
		bindViews();
		setListener();
		initPagerAdapter();
		// Runs after initPagerAdapter, so the left margin offset set here is applied after the
		// first moveCursor(0).
		initImageView();
	}

	/** 控件初始化 */
	private void bindViews()
	{
		// 上传文件夹备份
		// 备份UI
		mTop_bar = (RelativeLayout) findViewById(R.id.top_bar);
		mLl_index_bar = (LinearLayout) findViewById(R.id.ll_index_bar);
		mAblum_back = (ImageView) findViewById(R.id.ablum_back);
		mCloud_cancel = (TextView) findViewById(R.id.cloud_cancel);
		mSelect_num = (TextView) findViewById(R.id.select_num);
		mSelect_all = (TextView) findViewById(R.id.select_all);

		// 滑动相关
		mAll_album = (TextView) findViewById(R.id.all_album);
		mUnbackup_album = (TextView) findViewById(R.id.unbackup_album);
		mViewPager = (ViewPager) findViewById(R.id.vp_album);// 得到ViewPager的对象

		mLl_opeate_bar_top = (LinearLayout) findViewById(R.id.ll_opeate_bar_top);
		cursor = (ImageView) findViewById(R.id.cursor);
		linearLayoutTag = (LinearLayout) findViewById(R.id.tag);

		// 底部开启任务
		btnUp = (TextView) findViewById(R.id.start_up);
		mLl_oper_bar_bottom = (LinearLayout) findViewById(R.id.ll_oper_bar_bottom);
		mLl_up_path = (LinearLayout) findViewById(R.id.ll_up_path);
		// The label is then filled from SysApp.strAlbumUploadPath, the app-wide default, until a
		// folder is chosen.
		mTv_up_folder_name = (TextView) findViewById(R.id.tv_up_folder_name);

		// 默认为备份时的路径
		mTv_up_folder_name.setText(SysApp.strAlbumUploadPath);
	}

	/** 监听器设置 */
	private void setListener()
	{
		// 相册界面
		// 返回事件
		mAblum_back.setOnClickListener(this);
		// 取消事件
		mCloud_cancel.setOnClickListener(this);
		// 开始备份事件
		btnUp.setOnClickListener(this);
		// 备用地址的监听事件
		mLl_up_path.setOnClickListener(this);
		// 全选
		mSelect_all.setOnClickListener(this);
		// 未备份
		mUnbackup_album.setOnClickListener(this);
		// 全部备份
		mAll_album.setOnClickListener(this);

	}

	/** 初始化ViewPager adapter */
	private void initPagerAdapter()
	{
		// 滑动布局 (挂起的滑动线)
		mLocalAlbumContentPagerAdapter = new LocalAlbumContentPagerAdapter(getSupportFragmentManager(), this, folderID);
		mViewPager.setAdapter(mLocalAlbumContentPagerAdapter);// 绑定适配器
		// The page listener is attached only after setCurrentItem(0), so page 0's mode, cursor and
		// data load are set up by hand here and at the end of this method.
		LocalAlbumsModeEnum.setCurrentOperMode(LocalAlbumsModeEnum.NOT_BACKUP_ALBUMS);// 默认为未备份页面
		mViewPager.setCurrentItem(0);// 设置viewPager要加载那一屏
		moveCursor(0);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				moveCursor(position);
				// Swipes change the page without going through onClick, so the mode is updated
				// here as well: page 0 means not backed up, and any other page means all albums.
				mLocalAlbumContentPagerAdapter.setParams(position);
				if (position == 0)
				{
					LocalAlbumsModeEnum.setCurrentOperMode(LocalAlbumsModeEnum.NOT_BACKUP_ALBUMS);
				}
				else
				{
					LocalAlbumsModeEnum.setCurrentOperMode(LocalAlbumsModeEnum.ALL_ALBUMS);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}

		});
		mLocalAlbumContentPagerAdapter.setParams(0);// 第一次进来时加载数据
	}

	/**
	 * 注册Handler 用于在Activity和Fragment之间通信
	 * 
	 * @param handler
	 */
	public void getHandler(Handler handler)
	{
		// Must be called before any click or result arrives, since onClick and onActivityResult
		// send to this handler directly.
		fragmentHandler = handler;
	}

	@Override
	public void onClick(View v)
	{
		// Every click is first forwarded to the fragment's handler with the view id as what. Back,
		// cancel, select all and start upload have no case below and are acted on only there.
		Message msg = new Message();
		msg.what = v.getId();
		fragmentHandler.sendMessage(msg);
		switch (v.getId())
		{
		case R.id.ll_up_path:
			Intent mIntentToPathChoose = new Intent(SelectUpAlbumFilesActivity.this, MoveToNetActivity.class);
			startActivityForResult(mIntentToPathChoose, 1001);
			break;
		case R.id.unbackup_album:// 未备份
			LocalAlbumsModeEnum.setCurrentOperMode(LocalAlbumsModeEnum.NOT_BACKUP_ALBUMS);
			mViewPager.setCurrentItem(0);
			break;
		case R.id.all_album:
			LocalAlbumsModeEnum.setCurrentOperMode(LocalAlbumsModeEnum.ALL_ALBUMS);
			mViewPager.setCurrentItem(1);
			break;
		}
	}

	@Override
	public void onBackPressed()
	{
		// While a fragment handler is registered, back is delivered to it as an ablum_back message
		// and the activity is not finished here.
		if (fragmentHandler != null)
		{
			Message msg = new Message();
			msg.what = R.id.ablum_back;
			fragmentHandler.sendMessage(msg);
		}
		else
		{
			super.onBackPressed();
		}

	}

	/**
	 * 切换页卡并且伴随动画
	 * 
	 * @param arg0表示第几个页卡，也就是第几个Fragment。 从0开始计数
	 */
	private void moveCursor(int arg0)
	{
		// 获得未备份文件夹文本的框框
		if (textViewW == 0)
		{
			// Before the first layout pass the label width is still 0, so nothing is cached and
			// the width is read again on the next call.
			textViewW = mUnbackup_album.getWidth();
		}

		// Translates from the old page's slot to the new one; with a 360 px label, going from page
		// 0 to 1 moves the cursor from 0 to 360 px.
		Animation animation = new TranslateAnimation(textViewW * currIndex, textViewW * arg0, 0, 0);
		currIndex = arg0;
		animation.setFillAfter(true);// True:图片停在动画结束位置
		animation.setDuration(300);// 设置图标移动的速度
		cursor.startAnimation(animation);
		// 设置文本颜色
		setTextTitleSelectedColor(arg0);
		// Sizes the cursor to the label width; see setImageViewWidth.
		setImageViewWidth(textViewW);
	}

	/**
	 * 设置文本颜色
	 * 
	 * @param arg0
	 */
	private void setTextTitleSelectedColor(int arg0)
	{
		// 全部备份和未备份TextView
		for (int i = 0; i < 2; i++)
		{
			// Assumes the first two children of the tag layout are the tab labels, in page order.
			TextView mTextView = (TextView) linearLayoutTag.getChildAt(i);
			if (arg0 == i)
			{
				mTextView.setTextColor(0xFF50A4E3);
			}
			else
			{
				mTextView.setTextColor(0xFF969696);
			}
		}
	}

	/**
	 * 根据名称的长度来设置滑动线的长度
	 * 
	 * @param textViewWidth
	 *            获取选项名称的长度
	 */
	private void setImageViewWidth(int textViewWidth)
	{
		// The layout is only rewritten when the widths differ. Doing so also zeroes the left
		// margin set by initImageView, since the cursor then spans the whole label and the
		// translation supplies its position.
		if (textViewWidth != cursor.getWidth())
		{
			LinearLayout.LayoutParams laParams = (LinearLayout.LayoutParams) cursor.getLayoutParams();
			laParams.width = textViewWidth;
			laParams.leftMargin = 0;
			cursor.setLayoutParams(laParams);
		}

	}

	/**
	 * 初始化图片的位移像素
	 */
	private void initImageView()
	{
		// 获取图片资源
		int bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.navigation_line).getWidth();
		// 获取分辨率宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		// Centres the line bitmap in half the screen width: a 1080 px screen and a 120 px bitmap
		// give (540 - 120) / 2 = 210 px.
		int offset = (screenW / 2 - bmpW) / 2;// 计算偏移量
		LinearLayout.LayoutParams laParams = (LinearLayout.LayoutParams) cursor.getLayoutParams();
		laParams.leftMargin = offset;
		cursor.setLayoutParams(laParams);
	}

}
