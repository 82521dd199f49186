/*
 * Runs the cloud storage main screen, a three-page pager with private, public and shared lists,
 * plus a left sliding menu for filtering by music, album, video or cloud. onCreate builds the
 * views through init, which sets up the pager and animations, then smInit, which configures the
 * sliding menu; onResume then syncs the avatar, nickname, page and menu state. Page and mode
 * choices live in the static CloudFragmentModeEnums and ShareListEnum, which both the clicks here
 * and changeUI write. Clicks, activity results, back presses, stop and selection changes are
 * forwarded as Messages to a Handler that a fragment hands in through getHandler. The selection
 * bar reacts to CloudActivityEvent posts on the EventBus.
 */
package com.evvevex.cloudstorage.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.markushi.ui.ActionView;
import at.markushi.ui.action.BackAction;
import at.markushi.ui.action.DrawerAction;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SlidingFragmentBaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.enums.CloudFragmentModeEnums;
import com.evvevex.cloudstorage.enums.ShareListEnum;
import com.evvevex.cloudstorage.event.CloudActivityEvent;
import com.evvevex.cloudstorage.interfaces.BaseFragment;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.utils.DensityUtil;
import com.evvevex.cloudstorage.utils.ImageUtils;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.ColumnHorizontalScrollView;
import com.evvevex.cloudstorage.view.HackyViewPager;
import com.evvevex.cloudstorage.view.adapter.CloudContentPagerAdapter;
import com.slidingmenu.lib.SlidingMenu;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * 云存储主窗
 * 
 */

public class CloudMainActivity extends SlidingFragmentBaseActivity implements View.OnClickListener, BaseFragment.BackHandledInterface{
    private final String T = "CloudMainActivity";

    private ActionView action;
    private TextView userName;
    private ImageView mUser_img;//用户头像
    private LinearLayout ll_home, ll_album, ll_video, ll_music, ll_cloud;
    private TextView mBtn_home, mBtn_album, mBtn_video, mBtn_music, mBtn_cloud;

    /**
     * Files currently selected, rebuilt from scratch on each 5001 event and returned by
     * getSelectFiles.
     */
    private ArrayList<FileBean> selectCoudFile = new ArrayList<FileBean>();
    /**
     * Every file in the latest 5001 event, selected or not; replaced wholesale on each such event.
     */
    private ArrayList<FileBean> allCoudFile = new ArrayList<FileBean>();
    private CommonLog log = LogFactory.createLog();

    private HackyViewPager mViewPager;//内容界面
    private ColumnHorizontalScrollView mColumnHorizontalScrollView;//头部栏的滑动View
    private CloudContentPagerAdapter mCntentContentPagerAdapter;
    private TextView select_cancel, select_num, select_all;
    private LinearLayout menuOperTop, menuOperBottom;
    // 左右切换部分
    private TextView tvMy, tvCloud, tvShare;
    private RelativeLayout rl_share;//分享浮在底部栏
    private TextView tv_cursor;//移动条
    /**
     * Page index the cursor last moved to; moveCursor(int) animates from this position, so it must
     * be updated after each move.
     */
    private int currentIndex = 0;// 当前页卡编号
    /**
     * Cursor width, computed lazily as screenW / 3 on the first cursor move, so each of the three
     * tabs gets one third of the usable width.
     */
    private int textViewW = 0; //当前滑动条宽度，  tv_cursor.getWidth();
    /**
     * Set in smInit as the display width minus mOffset, so it is zero until smInit has run.
     */
    private int screenW; // 屏幕宽度减去偏移量
    private int mOffset = DensityUtil.dip2px(this.ctx, 56); //移动偏移量
    /**
     * Cursor x position, without mOffset, reached by the last scroll-driven move; the next scroll
     * animation starts from here so the cursor moves on smoothly.
     */
    private float lastIndex = 0; //上一个位置

    private ImageView mBtnDown, mBtnRename, mBtnShare, mBtnSearch, mBtnCreate;
    private FrameLayout mFlDown, mFlRename, mFlShare, mFlSearch, mFlCreate;
    private Animation topAnimIn, topAnimOut, bottomAnimIn, bottomAnimOut;
    /**
     * Supplied through getHandler; while it is null, back presses fall through to the default
     * behaviour and clicks restart this activity.
     */
    private Handler mHandler;

    private Context ctx;
    private SlidingMenu sm;
    /**
     * Replaced in smInit by one third of the screen width before it is passed to the sliding menu.
     */
    private int SM_WIDTH = 400;
    /**
     * Cached avatar and nickname, compared in onResume so the header is only redrawn when the
     * account data has changed.
     */
    private String pic = "", nickname = "";

    /**
     * False only between a RESULT_OK for request 6000 and the next onResume, which then reopens
     * the sliding menu and resets the flag.
     */
    private boolean isSmHide = true;
    /**
     * Cleared in onStop so that CloudActivityEvent posts are ignored while the screen is not
     * visible.
     */
    private boolean isDisplayActivity = true;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are forwarded; the message carries the request code as what, so
        // the handler can tell the request types apart.
        if (resultCode == Activity.RESULT_OK) {
            Message msg = new Message();
            msg.what = requestCode;
            log.v("requestCode:" + requestCode);
            // Requests 1004 and 1005 return a "name" extra and 1000 returns a "choose_path" extra,
            // passed on as msg.obj; 6000, the account info screen started from the avatar, only
            // asks onResume to reopen the menu.
            if (requestCode == 1004 || requestCode == 1005) {
                msg.obj = data.getStringExtra("name");
            } else if(requestCode == 1000) {
                msg.obj = data.getStringExtra("choose_path");
            } else if (requestCode == 6000) {
                isSmHide = false;
            }
            mHandler.sendMessage(msg);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dropping the support library's saved fragment key stops old pager fragments from being
        // restored, so the adapter always builds fresh ones.
        if (savedInstanceState != null) {
            String FRAGMENTS_TAG = "android:support:fragments";
            savedInstanceState.remove(FRAGMENTS_TAG);
        }

        setContentView(R.layout.cloud_activity);

        // set the Behind View
        setBehindContentView(R.layout.cloud_left_menu);

        sm = getSlidingMenu();

        // Registration here is balanced by the unregister in onDestroy; events are delivered to
        // onEventMainThread.
        EventBus.getDefault().register(this);
        // init must run before smInit, because smInit attaches the drawer click listener to the
        // action view that init looks up.
        init();
        ctx = this;
        smInit();

        // Each new instance starts in private browse mode with the share list hidden, which
        // onResume then turns into page 0.
        ShareListEnum.setCurrentMode(ShareListEnum.INVISIBLE);
        CloudFragmentModeEnums.setCurrentOperMode(CloudFragmentModeEnums.PRIVATE_BROWSE_MODE);

        pic = SysApp.currentAccount.getFigure().getPic();
        nickname = SysApp.currentAccount.getUsernick();
        ImageUtils.setHeadImg(SysApp.currentAccount.getFigure(), mUser_img);
        userName.setText(nickname);
    }

    @Override
    public void onResume() {
        super.onResume();
        isDisplayActivity = true;
        // The avatar is reloaded only when the stored picture value differs from the cached pic;
        // this picks up changes made on the account info screen.
        if(!pic.equals(SysApp.currentAccount.getFigure().getPic())) {
            pic = SysApp.currentAccount.getFigure().getPic();
            ImageUtils.setHeadImg(SysApp.currentAccount.getFigure(), mUser_img);
        }
        if(!TextUtils.equals(nickname, SysApp.currentAccount.getUsernick())) {
            nickname = SysApp.currentAccount.getUsernick();
            userName.setText(nickname);
        }
        // Chooses the page from the static modes: the share list takes priority (page 2),
        // otherwise private goes to page 0 and public to page 1. Other modes, such as music or
        // album, leave the page unchanged.
        if(!ShareListEnum.isVisible()){
            if (CloudFragmentModeEnums.isPrivate()) {
                moveCursor(0);
                mViewPager.setCurrentItem(0, false);
    
            } else if (CloudFragmentModeEnums.isPublic()) {
                moveCursor(1);
                mViewPager.setCurrentItem(1, false);
    
            }
        }else {
            moveCursor(2);
            mViewPager.setCurrentItem(2, false);
        }

        // Normally any open menu is closed on return; after the account info screen (isSmHide
        // false) the menu is reopened instead, and the flag is reset for the next resume.
        if (isSmHide) {
            if (sm.isMenuShowing()) {
                sm.toggle();
            }
        }else {
            sm.showMenu();
            isSmHide = true;
        }
        // The action icon shows a back arrow while the menu is open and the drawer icon otherwise,
        // matching what the open and close listeners set.
        if (action == null) {
            action = (ActionView) findViewById(R.id.action);
            action.setAction(new DrawerAction(), 1);
        }
        if (sm.isMenuShowing()) {
            action.setAction(new BackAction(), 1);
        } else {
            action.setAction(new DrawerAction(), 1);
        }
    }

    /**
     * Looks up the content views and routes every operation button, side menu row and tab through
     * this activity's onClick.
     */
    private void init() {
        action = (ActionView) findViewById(R.id.action);
        mViewPager = (HackyViewPager) findViewById(R.id.vp_album);
        menuOperTop = (LinearLayout) findViewById(R.id.ll_opeate_bar_top);
        menuOperBottom = (LinearLayout) findViewById(R.id.ll_opeate_bar_bottom);
        mColumnHorizontalScrollView = (ColumnHorizontalScrollView) findViewById(R.id.mColumnHorizontalScrollView);
        select_cancel = (TextView) findViewById(R.id.cloud_cancel);
        tvMy = (TextView) findViewById(R.id.tv_private);
        tvCloud = (TextView) findViewById(R.id.tv_public);
        tvShare = (TextView) findViewById(R.id.tv_friends);
        rl_share = (RelativeLayout) findViewById(R.id.rl_share);

        tv_cursor = (TextView) findViewById(R.id.tv_cursor);
        mBtnDown = (ImageView) findViewById(R.id.iv_down);
        mBtnSearch = (ImageView) findViewById(R.id.search);
        mBtnShare = (ImageView) findViewById(R.id.iv_share);
        mBtnRename = (ImageView) findViewById(R.id.iv_rename);
        mBtnCreate = (ImageView) findViewById(R.id.create);

        mFlCreate = (FrameLayout) findViewById(R.id.fl_create);
        mFlSearch = (FrameLayout) findViewById(R.id.fl_search);
        mFlDown = (FrameLayout) findViewById(R.id.fl_down);
        mFlRename = (FrameLayout) findViewById(R.id.fl_rename);
        mFlShare = (FrameLayout) findViewById(R.id.fl_share);

        mFlCreate.setOnClickListener(this);
        mFlSearch.setOnClickListener(this);
        mFlDown.setOnClickListener(this);
        mFlRename.setOnClickListener(this);
        mFlShare.setOnClickListener(this);
        findViewById(R.id.fl_up).setOnClickListener(this);
        findViewById(R.id.fl_move).setOnClickListener(this);
        findViewById(R.id.fl_del).setOnClickListener(this);
        findViewById(R.id.ll_home).setOnClickListener(this);
        findViewById(R.id.ll_cloud).setOnClickListener(this);
        findViewById(R.id.ll_music).setOnClickListener(this);
        findViewById(R.id.ll_video).setOnClickListener(this);
        findViewById(R.id.ll_album).setOnClickListener(this);

        tvMy.setOnClickListener(this);
        tvCloud.setOnClickListener(this);
        tvShare.setOnClickListener(this);
        select_cancel.setOnClickListener(this);

        select_num = (TextView) findViewById(R.id.select_num);
        select_all = (TextView) findViewById(R.id.select_all);
        select_all.setOnClickListener(this);

        // The adapter takes the support fragment manager, which is why the saved fragment state is
        // removed in onCreate.
        mCntentContentPagerAdapter = new CloudContentPagerAdapter(getSupportFragmentManager(), this);

        initContentPage();

    }

    /**
     * Binds the adapter and keeps the tab cursor and the tool bars in step with paging: a settled
     * page runs changeUI, and each scroll frame moves the cursor by the fractional offset.
     */
    private void initContentPage() {
        mViewPager.setAdapter(mCntentContentPagerAdapter);

        mViewPager.setOnPageChangeListener(new HackyViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                changeUI(position);
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                moveCursor(position, positionOffset);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        initAnimation();

    }

    /**
     * Measures the screen for the cursor and the menu width, wires the menu's profile and category
     * buttons, and configures the sliding menu. For example, a 1080 px wide screen gives a 360 px
     * menu (SM_WIDTH = 1080 / 3).
     */
    private void smInit() {

        // 获取窗口管理器
        WindowManager wm = this.getWindowManager();

        Display currDisplay = wm.getDefaultDisplay();// 获取屏幕当前分辨率
        DisplayMetrics dm = new DisplayMetrics();
        currDisplay.getMetrics(dm);
        screenW = dm.widthPixels - mOffset;

        SM_WIDTH = dm.widthPixels / 3 ;

        userName = (TextView) findViewById(R.id.user_name);

        mBtn_home = (TextView) findViewById(R.id.btn_home);
        mBtn_home.setOnClickListener(this);

        mBtn_cloud = (TextView) findViewById(R.id.btn_cloud);
        mBtn_cloud.setOnClickListener(this);

        mBtn_album = (TextView) findViewById(R.id.btn_album);
        mBtn_album.setOnClickListener(this);

        mBtn_video = (TextView) findViewById(R.id.btn_video);
        mBtn_video.setOnClickListener(this);

        mBtn_music = (TextView) findViewById(R.id.btn_music);
        mBtn_music.setOnClickListener(this);

        mUser_img = (ImageView) findViewById(R.id.user_img);
        mUser_img.setOnClickListener(this);

        // view左侧半透明灰色阴影
        sm.setShadowWidth(10);
        sm.setBehindOffset(20);
        sm.setFadeEnabled(true);
        sm.setFadeDegree(0.35f);
        // 操作边界
        sm.setMode(SlidingMenu.LEFT);
        sm.setBehindWidth(SM_WIDTH);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        sm.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            public void onOpen() {
                action.setAction(new BackAction(), 1);
            }
        });
    
        sm.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            public void onClosed() {
                action.setAction(new DrawerAction(), 1);
            }
        });

        // The action icon toggles the menu: it closes the menu when open and opens it otherwise.
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sm.isMenuShowing()) {

                    sm.toggle();
                } else {
                    sm.showMenu();
                }
            }
        });

    }

    @Override
    public void setSelectedFragment(BaseFragment selectedFragment) {
    }
    
    @Override
    public ArrayList<FileBean> getSelectFiles() {
        return selectCoudFile;
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the fragment's handler as what = -1 whenever a handler exists, so the
        // fragment decides whether to leave; without one the default back action runs.
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = -1;
            mHandler.sendMessage(msg);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {

    
        // Category rows and buttons set a browse mode, hide the share list, show page 0 and close
        // the menu. Tabs switch pages without touching the menu, and "home" replaces this screen
        // with the app's main activity.
        switch (v.getId()) {
            case R.id.user_img://修改用户头像
                Intent mIntent = new Intent(this , AccountInfoActivity.class);
                startActivityForResult(mIntent, 6000);
                break;
            case R.id.ll_music:
            case R.id.btn_music:
                CloudFragmentModeEnums.setCurrentOperMode(CloudFragmentModeEnums.MUSIC_BROWSE_MODE);
                ShareListEnum.setCurrentMode(ShareListEnum.INVISIBLE);
                mViewPager.setCurrentItem(0);
                sm.toggle();
                break;
            case R.id.tv_private:
                CloudFragmentModeEnums.setCurrentOperMode(CloudFragmentModeEnums.PRIVATE_BROWSE_MODE);
                ShareListEnum.setCurrentMode(ShareListEnum.INVISIBLE);
                mViewPager.setCurrentItem(0);
                break;
            case R.id.tv_public:
                CloudFragmentModeEnums.setCurrentOperMode(CloudFragmentModeEnums.PUBLIC_BROWSE_MODE);
                ShareListEnum.setCurrentMode(ShareListEnum.INVISIBLE);
                mViewPager.setCurrentItem(1);
                break;
            case R.id.tv_friends:
                ShareListEnum.setCurrentMode(ShareListEnum.VISIBLE);
                mViewPager.setCurrentItem(2);
                break;
            case R.id.ll_home:
            case R.id.btn_home:
                startActivity(new Intent(this, AppMainActivity.class));
                finish();
                break;
            case R.id.ll_cloud:
            case R.id.btn_cloud:
                sm.toggle();
                CloudFragmentModeEnums.setCurrentOperMode(CloudFragmentModeEnums.PRIVATE_BROWSE_MODE);
                ShareListEnum.setCurrentMode(ShareListEnum.INVISIBLE);
                mViewPager.setCurrentItem(0);
                break;
            case R.id.ll_album:
            case R.id.btn_album:
                sm.toggle();
                CloudFragmentModeEnums.setCurrentOperMode(CloudFragmentModeEnums.ALBUM_BROWSE_MODE);
                ShareListEnum.setCurrentMode(ShareListEnum.INVISIBLE);
                mViewPager.setCurrentItem(0);
                break;
            case R.id.ll_video:
            case R.id.btn_video:
                CloudFragmentModeEnums.setCurrentOperMode(CloudFragmentModeEnums.VIDEO_BROWSE_MODE);
                ShareListEnum.setCurrentMode(ShareListEnum.INVISIBLE);
                mViewPager.setCurrentItem(0);
                sm.toggle();
                break;
            default:
                break;
        }
    
        // Every click, including the cases handled above, is also forwarded with the view id as
        // what, so fragments can act on the operation bar buttons; without a handler the activity
        // restarts itself.
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = v.getId();
            mHandler.sendMessage(msg);
        } else {
            finish();
            startActivity(new Intent(this, CloudMainActivity.class));
        }
    }

    /**
     * Runs on the main thread for each posted CloudActivityEvent, and returns at once while the
     * screen is stopped.
     */
    public void onEventMainThread(CloudActivityEvent fileEvent) {
        if (!isDisplayActivity) {
            return;
        }
        // Tag 5001 carries the fragment's full file list. The selection is rebuilt, and the
        // download and rename buttons are enabled or greyed. For example, three selected files
        // including one with fileType 0 give num = 3, a grey download button and a grey rename
        // button.
        if (fileEvent.getEventTag() == 5001) {
            selectCoudFile.clear();
            allCoudFile.clear();
            allCoudFile.addAll(fileEvent.getFiles());
            boolean isDownable = true;
            int num = 0;
            for (FileBean file : fileEvent.getFiles()) {
                if (file.isSelected()) {
                    num++;
                    selectCoudFile.add(file);
                    if (file.getFileType() == 0) {
                        isDownable = false;
                    }
                }
            }
            // When disabled, the frame stops being clickable while the icon becomes clickable, so
            // taps are consumed by the icon and do not reach the frame's onClick.
            if (isDownable) {
                mBtnDown.setImageResource(R.drawable.ic_download);
                mFlDown.setClickable(true);
                mBtnDown.setClickable(false);
            } else {
                mBtnDown.setImageResource(R.drawable.ic_down_gray);
                mFlDown.setClickable(false);
                mBtnDown.setClickable(true);
            }
            // Rename is only offered for zero or one selected file.
            if (num > 1) {
                mBtnRename.setImageResource(R.drawable.ic_rename_grey);
                mFlRename.setClickable(false);
                mBtnRename.setClickable(true);
            } else {
                mBtnRename.setImageResource(R.drawable.ic_rename);
                mFlRename.setClickable(true);
                mBtnRename.setClickable(false);
            }
            // The bars show whenever anything is selected; the handler then gets what = 0 to
            // refresh its view.
            operBarVisible(num > 0 ? true : false);
            select_num.setText(String.format(getString(R.string.chooseNum), num));

            Message msg = new Message();
            msg.what = 0;
            mHandler.sendMessage(msg);
            return;
        }

    }
    
    /**
     * Switches the global mode between select and browse, and slides the top and bottom bars in or
     * out. The bottom bar's visibility (4 is INVISIBLE, 0 is VISIBLE) decides whether anything
     * changes, so repeated calls with the same value do not replay the animations.
     */
    @Override
    public void operBarVisible(boolean b) {
        if (b) {
            CloudFragmentModeEnums.setSelectMode();
            if (menuOperBottom.getVisibility() == 4) {
                menuOperBottom.setVisibility(View.VISIBLE);
                menuOperTop.setVisibility(View.VISIBLE);
                menuOperTop.startAnimation(topAnimIn);
                menuOperBottom.startAnimation(bottomAnimIn);
            }
        } else {
            CloudFragmentModeEnums.setBrowseMode();
            if (menuOperBottom.getVisibility() == 0) {
                menuOperBottom.setVisibility(View.INVISIBLE);
                menuOperBottom.startAnimation(bottomAnimOut);
                menuOperTop.setVisibility(View.INVISIBLE);
                menuOperTop.startAnimation(topAnimOut);
            }
        }
    
    }
    /**
     * Stores the fragment's handler that all forwarded messages go to; the last caller wins.
     */
    @Override
    public void getHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    @Override
    public void onStop() {
        super.onStop();
        isDisplayActivity = false;
        // The handler is told with what = -5 that the screen has stopped.
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = -5;
            mHandler.sendMessage(msg);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Cancels network requests tagged with this activity so that no callbacks arrive after it
        // is gone.
        RequestManager.cancelRequest(this);
    }

    /** 头部动画 */
    private void initAnimation() {
        topAnimIn = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_top_in);
        topAnimOut = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_top_out);
        bottomAnimIn = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_bottom_in);
        bottomAnimOut = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_bottom_out);
    }

    // 改变UI的改变
    private void changeUI(int position) {
 
        // On the first page a swipe anywhere opens the menu; on other pages only an edge swipe
        // does, leaving horizontal swipes to the pager.
        if (position == 0) {
            sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        } else {
            sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        }
        // Page 0 is the private list with share, create and search enabled; page 1 is public,
        // where those three are greyed and not clickable; page 2 only turns the share list on.
        if (position == 0) {
            CloudFragmentModeEnums.setCurrentOperMode(CloudFragmentModeEnums.PRIVATE_BROWSE_MODE);
            ShareListEnum.setCurrentMode(ShareListEnum.INVISIBLE);
            mBtnShare.setImageResource(R.drawable.ic_share);
            mFlShare.setClickable(true);
            mBtnCreate.setImageResource(R.drawable.ic_create);
            mFlCreate.setClickable(true);
            mBtnSearch.setImageResource(R.drawable.ic_search);
            mFlSearch.setClickable(true);
        } else if (position == 1) {
            CloudFragmentModeEnums.setCurrentOperMode(CloudFragmentModeEnums.PUBLIC_BROWSE_MODE);
            ShareListEnum.setCurrentMode(ShareListEnum.INVISIBLE);
            mBtnShare.setImageResource(R.drawable.ic_share_grey);
            mFlShare.setClickable(false);
            mBtnCreate.setImageResource(R.drawable.ic_create_grey);
            mFlCreate.setClickable(false);
            mBtnSearch.setImageResource(R.drawable.ic_search_grey);
            mFlSearch.setClickable(false);
        } else if (position == 2) {
            ShareListEnum.setCurrentMode(ShareListEnum.VISIBLE);
        }

        // The share bar replaces the column strip on page 2. It slides out only if it was visible,
        // so switching between pages 0 and 1 does not replay the exit animation.
        if (position == 2) {
            rl_share.setVisibility(View.VISIBLE);
            rl_share.startAnimation(bottomAnimIn);
            mColumnHorizontalScrollView.setVisibility(View.GONE);
        } else {
            mColumnHorizontalScrollView.setVisibility(View.VISIBLE);
            if (rl_share.getVisibility() == View.VISIBLE) {
                rl_share.setVisibility(View.GONE);
                rl_share.startAnimation(bottomAnimOut);
            }
        }
    }

    /**
     * 移动条 位置改变
     * 
     * @param position 被选中项的位置
     */
    private void moveCursor(int position) {
        // Animates the cursor from the tab at currentIndex to the given tab. For example, if
        // screenW is 912 and mOffset is 168, then textViewW is 304, and moving from 0 to 2 slides
        // the cursor from x 168 to x 776.
        if (textViewW == 0)
            this.textViewW = screenW / 3;
        Animation animation = new TranslateAnimation(textViewW * currentIndex + mOffset, textViewW * position + mOffset,
                0, 0);
        currentIndex = position;
        animation.setFillAfter(true);// True:图片停在动画结束位置
        animation.setDuration(300);
        tv_cursor.startAnimation(animation);
        setImageViewWidth(textViewW);
    }

    /**
     * 移动条跟随中间View的移动而移动
     * 
     * @param position 现在View的位置
     * @param offset position之前View的偏移值
     */
    private void moveCursor(int position, float offset) {
        // Called on every scroll frame, so each animation starts where the previous one ended
        // (lastIndex) and fill-after keeps the cursor in place. For example, with textViewW 304,
        // position 1 and offset 0.5 give a target of 456 plus mOffset, and lastIndex becomes 456.
        if (textViewW == 0)
            this.textViewW = screenW / 3;

        Animation animation = new TranslateAnimation(lastIndex + mOffset, textViewW * position
                + textViewW * offset + mOffset,
                0, 0);

        lastIndex = textViewW * position + textViewW * offset;
        currentIndex = position;
        animation.setFillAfter(true);// True:图片停在动画结束位置
        animation.setDuration(600);
        tv_cursor.startAnimation(animation);
        setImageViewWidth(textViewW);
    }

    /**
     * 重设移动条的宽度
     * 
     * @param width Cursor的宽度
     */
    private void setImageViewWidth(int width) {
        // The layout is only changed when the width differs, which avoids a relayout on every
        // scroll frame; the left margin is zeroed because the translate animation alone sets the
        // horizontal position.
        if (width != tv_cursor.getWidth()) {
            RelativeLayout.LayoutParams laParams = (RelativeLayout.LayoutParams) tv_cursor.getLayoutParams();
            laParams.width = width;
            laParams.leftMargin = 0;
            tv_cursor.setLayoutParams(laParams);
        }
    }
}
