/*
 * Hosts a two-tab ViewPager of local music fragments for picking songs to upload, reusing the
 * album-files layout with its own title. The activity keeps no selection state of its own. A
 * fragment registers a Handler through getHandler, and button clicks, the back key and the path
 * returned by the path picker are forwarded to it as messages. Swiping pages or tapping a tab sets
 * LocalAlbumsModeEnum's current mode (page 0 not backed up, page 1 all). It also slides an
 * underline cursor beneath the active tab title.
 */
package com.evvevex.cloudstorage.activities;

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
import com.evvevex.cloudstorage.view.adapter.LocalMusicContentPagerAdapter;

/**
 * 选择音乐文件上传
 * 
 */
public class SelectUpMusicActivity extends BaseFragmentActivity implements View.OnClickListener {
    private Context mContext;

    private ViewPager mViewPager;// 展示界面
    private LinearLayout mLl_oper_bar_bottom;// 音乐操作栏 上传取消按钮
    private LinearLayout mLl_opeate_bar_top;// 音乐操作栏 返回主页和全选按钮
    private TextView mUnbackup_album;// 待同步
    private TextView mAll_album;// 全部音乐
    private TextView btnUp;// 开始同步音乐
    private TextView mSelect_all;// 全选
    private LinearLayout mLl_index_bar;

    private ImageView mAblum_back;
    private TextView mCloud_cancel;
    private TextView mSelect_num;
    private LinearLayout mLl_up_path;
    private TextView mTv_up_folder_name;
    private RelativeLayout mTop_bar;
    private ImageView mBtn_album_opeate;

    private String folderId = "";
    private LocalMusicContentPagerAdapter mLocalMusicContentPagerAdapter;

    // 监听页卡切换
    private ImageView cursor;
    private int currIndex = 0;
    private int textViewW = 0;
    private LinearLayout linearLayoutTag;

    // 处理子线程的数据
    private Handler fragmentHandler;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The chosen path is forwarded to the fragment as what=1 with the path in obj. This needs
        // fragmentHandler to be registered already.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            Message msg = new Message();
            msg.what = 1;
            msg.obj = data.getStringExtra("choose_path");
            fragmentHandler.sendMessage(msg);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_up_album_files_activity);// 复用上传相册的布局
        mContext = this;
        bindViews();
        setListener();
        initPagerAdapter();
        initImageView();
    }

    /**
     * 组件绑定
     */
    private void bindViews() {
        mTop_bar = (RelativeLayout) findViewById(R.id.top_bar);
        mLl_index_bar = (LinearLayout) findViewById(R.id.ll_index_bar);
        mAblum_back = (ImageView) findViewById(R.id.ablum_back);
        mCloud_cancel = (TextView) findViewById(R.id.cloud_cancel);
        mSelect_num = (TextView) findViewById(R.id.select_num);
        mSelect_all = (TextView) findViewById(R.id.select_all);
        mAll_album = (TextView) findViewById(R.id.all_album);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.select_upload_music);
        mUnbackup_album = (TextView) findViewById(R.id.unbackup_album);
        mViewPager = (ViewPager) findViewById(R.id.vp_album);
        mLl_opeate_bar_top = (LinearLayout) findViewById(R.id.ll_opeate_bar_top);
        cursor = (ImageView) findViewById(R.id.cursor);
        linearLayoutTag = (LinearLayout) findViewById(R.id.tag);
        btnUp = (TextView) findViewById(R.id.start_up);
        mLl_oper_bar_bottom = (LinearLayout) findViewById(R.id.ll_oper_bar_bottom);
        mLl_up_path = (LinearLayout) findViewById(R.id.ll_up_path);
        mTv_up_folder_name = (TextView) findViewById(R.id.tv_up_folder_name);
        // Shows the raw shared path string as-is, unlike the album activity's setUpPath
        // formatting.
        mTv_up_folder_name.setText(SysApp.strAlbumUploadPath);
    }

    private void setListener() {
        mAblum_back.setOnClickListener(this);
        mCloud_cancel.setOnClickListener(this);
        btnUp.setOnClickListener(this);
        mLl_up_path.setOnClickListener(this);
        mSelect_all.setOnClickListener(this);
        mUnbackup_album.setOnClickListener(this);
        mAll_album.setOnClickListener(this);
    }

    /**
     * 初始化pageAdapter
     */
    private void initPagerAdapter() {
        mLocalMusicContentPagerAdapter = new LocalMusicContentPagerAdapter(getSupportFragmentManager(), this);
        mViewPager.setAdapter(mLocalMusicContentPagerAdapter);
        mViewPager.setCurrentItem(0);
        // Called during onCreate, before layout, when the tab width reads 0. moveCursor re-reads
        // the width only while textViewW is still 0.
        moveCursor(0);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {
                moveCursor(position);
                // The adapter is told the new page first. Then the shared mode is switched to
                // match it.
                mLocalMusicContentPagerAdapter.setParams(position);
                if (position == 0) {
                    // 待同步
                    LocalAlbumsModeEnum.setCurrentOperMode(LocalAlbumsModeEnum.NOT_BACKUP_ALBUMS);
                } else {
                    // 全部音乐
                    LocalAlbumsModeEnum.setCurrentOperMode(LocalAlbumsModeEnum.ALL_ALBUMS);
                }
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * 获取fragment 传递的handle处理事务
     * 
     * @param handler
     */
    public void getHandler(Handler handler) {
        // Called by the fragment. onClick and onActivityResult dereference this field, so it must
        // be set before any click or picker result arrives.
        this.fragmentHandler = handler;
    }

    /**
     * 将消息传递给子fragment
     * 
     */
    @Override
    public void onClick(View v) {
        // Every click is forwarded with the view id as what before the activity's own handling.
        // Path and tab clicks therefore reach the fragment too.
        Message msg = new Message();
        msg.what = v.getId();
        fragmentHandler.sendMessage(msg);
        switch (v.getId()) {
        case R.id.ll_up_path:
            Intent intent = new Intent(this, MoveToNetActivity.class);
            startActivityForResult(intent, 1001);
            break;
        case R.id.unbackup_album:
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
    public void onBackPressed() {
        // When a fragment is registered, back is forwarded as an ablum_back click and the fragment
        // decides what happens. The default back action runs only when none is registered.
        if(fragmentHandler != null){
            Message msg = new Message();
            msg.what = R.id.ablum_back;
            fragmentHandler.sendMessage(msg);
        }else{
            super.onBackPressed();
        }
    }

    /**
     * 
     * 功能描述：移动CURSOR
     * @param position
     */
    private void moveCursor(int position) {
        // The tab width is read lazily and kept once non-zero. It is the step for every cursor
        // move.
        if (textViewW == 0) {
            textViewW = mUnbackup_album.getWidth();
        }
        // With a 360px tab, moving from tab 0 to tab 1 translates from 0 to 360. fillAfter keeps
        // the cursor at the end position.
        Animation animation = new TranslateAnimation(textViewW * currIndex, textViewW * position, 0, 0);
        currIndex = position;
        animation.setFillAfter(true);
        animation.setDuration(300);
        cursor.startAnimation(animation);
        setTextTitleSelectedColor(position);
        setImageViewWidth(textViewW);
    }

    /**
     * 功能描述：设置 两个title 字体颜色 根据所选id设置
     * 
     * @param selectedIndex
     */
    private void setTextTitleSelectedColor(int selectedIndex) {
        // Expects the first two children of the tag layout to be the TextViews for pages 0 and 1.
        for (int i = 0; i < 2; i++) {
            TextView mTextView = (TextView) linearLayoutTag.getChildAt(i);
            if (selectedIndex == i) {
                mTextView.setTextColor(0xFF50A4E3);
            } else {
                mTextView.setTextColor(0xFF969696);
            }
        }
    }

    /**
     * 设置LinearLayoutParams W
     * 
     * @param textViewW
     */
    private void setImageViewWidth(int textViewW) {
        // Once a real tab width is known, the cursor is sized to it and initImageView's centring
        // margin is dropped. The translation is measured from the tab's start edge.
        if (textViewW != cursor.getWidth()) {
            LinearLayout.LayoutParams laParams = (LinearLayout.LayoutParams) cursor.getLayoutParams();
            laParams.width = textViewW;
            laParams.leftMargin = 0;
            cursor.setLayoutParams(laParams);
        }
    }

    /**
     * 初始化滚动条的左边距
     */
    private void initImageView() {
        // Centres the underline bitmap within half the screen. With a 1080px screen and a 200px
        // bitmap, rW is 540 and offset is 170.
        int bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.navigation_line).getWidth();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int rW = dm.widthPixels / 2;
        int offset = (rW - bmpW) / 2;
        LinearLayout.LayoutParams laParams = (LinearLayout.LayoutParams) cursor.getLayoutParams();
        laParams.leftMargin = offset;
        cursor.setLayoutParams(laParams);
    }

}
