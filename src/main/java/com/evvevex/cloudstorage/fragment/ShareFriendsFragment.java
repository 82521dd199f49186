/*
 * Shows one XListView that switches among several share lists: shares from friends, shares from
 * strangers, the user's share links, every share of one user, and the files inside one share or
 * shared folder. The integer currentPage records which view is showing. setCurrentPage swaps the
 * adapter and the bottom bars for a page, and the refresh, load-more, item-click and back handlers
 * all branch on currentPage. Each list load first checks the cloud connection through
 * RequestManager, then sends a Volley request whose callbacks fill an adapter, move the shared
 * cursor fromTime and turn auto-load on or off. Saving files and opening folders go through
 * mHandler: a lookup of the share owner's cloud address posts a message whose what code picks the
 * next step. The one-argument constructor registers with EventBus and onDestroy unregisters, so
 * heartbeat and share-message events can refresh the badges and rows.
 */
package com.evvevex.cloudstorage.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.BrowseFriendShareFilesActivity;
import com.evvevex.cloudstorage.activities.BrowseShareFilesActivity;
import com.evvevex.cloudstorage.activities.CloudMainActivity;
import com.evvevex.cloudstorage.activities.FriendsShareActivity;
import com.evvevex.cloudstorage.activities.MoveToNetActivity;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.ShareFilesBean;
import com.evvevex.cloudstorage.bean.ShareFriendInfoBean;
import com.evvevex.cloudstorage.bean.ShareLinkBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.enums.ShareListEnum;
import com.evvevex.cloudstorage.event.HeartBeatEvent;
import com.evvevex.cloudstorage.event.ShareMsgEvent;
import com.evvevex.cloudstorage.interfaces.BaseFragment;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.managers.RequestManager.ICheckConnectCallback;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.utils.DensityUtil;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.EmptyLayout;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.RequestErrorMsg;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.BadgeView;
import com.evvevex.cloudstorage.view.adapter.AllShareLinkAdapter;
import com.evvevex.cloudstorage.view.adapter.LookShareFileListAdapter;
import com.evvevex.cloudstorage.view.adapter.OneFriendShareAllFilesAdapter;
import com.evvevex.cloudstorage.view.adapter.ShareFriendsListAdapter;
import com.mellelia.xlistview.library.XListView;
import com.mellelia.xlistview.library.XListView.IXListViewListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享好友
 * 
 */
@SuppressLint("ValidFragment")
public class ShareFriendsFragment extends BaseFragment implements OnClickListener {
    private final static CommonLog log = LogFactory.createLog("ShareFriendsFragment");
    /**
     * Threshold that doGetOneFriendAllShares compares with the row count of the one-user adapter
     * when it sets auto-load. It is static, so every instance shares it.
     */
    static int count = 20;
    static int refreshCount = 0;
    private final String T = "ShareFriendsFragment";
    /**
     * Host activity, taken from the constructor and set again in onAttach. It is used for intents,
     * toasts, system services and for finishing the screen when back is pressed on a top-level
     * page.
     */
    private Activity activity;
    private Context mContext;
    private XListView mXListView;
    /**
     * Adapter for the friends and strangers overview lists. Both tabs share it, so each switch
     * clears it before loading. It also receives ShareMsgEvent updates while a top-level page is
     * showing.
     */
    public ShareFriendsListAdapter allShareListAdapter;
    /**
     * Adapter for the files of one share or of a shared folder. Its selected files feed the
     * download and offline-download buttons and the save handler.
     */
    public LookShareFileListAdapter lookAdapter;
    private AllShareLinkAdapter allShareLinkAdapter; // 外链adapter
    /**
     * Adapter for every share of one user, used by the MY_SHARE, FRIEND_SHARE and STRANGER_SHARE
     * pages through doGetOneFriendAllShares.
     */
    private OneFriendShareAllFilesAdapter oneFriendShareAllFilesAdapter;
    /**
     * Dot badges placed on the friends and strangers tab buttons. setBadgeView creates them, so
     * they are null until onActivityCreated; the response handlers check for null before hiding
     * them.
     */
    private BadgeView friendBadge;
    private BadgeView strangerBadge;

    private TextView mBtn_friends, mBtn_stranger, mBtn_link, mBtn_down, mBtn_offline_down, mBtn_block;
    private TextView mBnAdd, title;

    /**
     * Slide animations for the block bar, loaded only by the one-argument constructor and played
     * when ll_block_share appears or disappears.
     */
    private Animation bottomAnimIn, bottomAnimOut;

    /**
     * Overlay on the list that switches among loading, empty and error states. init creates it, so
     * it is null before onActivityCreated; this is why the request helpers test it before use.
     */
    public EmptyLayout mLayout;
    /**
     * Bottom bars taken from the host activity. ll_select_share shows on the list pages,
     * ll_modify_share on the pages that list the files of one share, and ll_block_share under
     * another user's shares.
     */
    private LinearLayout ll_select_share, ll_modify_share, ll_block_share, ll_add_friend;

    /**
     * Page shown now, one of the constants below. Every list callback and click handler switches
     * on it, so it must be set before a load starts; setCurrentPage sets it first.
     */
    private int currentPage = 0;

    /**
     * Paging cursor shared by every list. It holds the share time, or for links the creation time,
     * of the last row loaded. Load-more requests send it and fresh loads send 0. For example, if
     * the last friend share has share time 1500, the next load-more asks for shares from 1500.
     */
    private long fromTime;

    /**
     * Destination path for saving shared files, delivered as the obj of mHandler message 1000 and
     * used by message 1.
     */
    private String downPath;

    /**
     * Page identifiers stored in currentPage; their values do not follow display order. The
     * per-user pages FRIEND_SHARE (5), MY_SHARE (4) and STRANGER_SHARE (8) lead to the file pages
     * F_ONE_SHARE_FROM_ONE (2) and S_ONE_SHARE_FROM_ONE (9). onBack walks these back up to the
     * tabs.
     */
    private final int ALL_FRIENDS_SHARE = 0;
    private final int ALL_STRANGER_SHARE = 1;
    private final int F_ONE_SHARE_FROM_ONE = 2;
    private final int S_ONE_SHARE_FROM_ALL = 3;
    private final int S_ONE_SHARE_FROM_ONE = 9; // 陌生人分享里某个人选中分享
    private final int MY_SHARE = 4;
    private final int FRIEND_SHARE = 5;
    private final int STRANGER_SHARE = 8;
    private final int F_ONE_SHARE_FROM_ALL = 7;
    private final int ALL_SHARE_LINK = 6;

    /**
     * Each list holds only the beans parsed from the latest response of its kind, because each
     * response replaces it. The adapters hold the rows that are displayed.
     */
    private List<ShareLinkBean> shareLinkBeans = new ArrayList<ShareLinkBean>();
    private List<ShareFilesBean> friendShareFiles = new ArrayList<ShareFilesBean>();
    private List<ShareFilesBean> strangerShareFiles = new ArrayList<ShareFilesBean>();
    /**
     * Files of the share opened by setCurrentPage. Its first element is used to look up the
     * owner's cloud address before a save, so it must not be empty when message 1000 arrives.
     */
    private List<FileBean> filesOfOneShare = new ArrayList<FileBean>();

    /**
     * Folder being browsed. openFile sets it; refresh, load-more and handler messages 2 and 3
     * reuse it to request the folder again.
     */
    private FileBean selectShareFile = new FileBean();

    // cloudIp
    String cloudIp;

    /**
     * Adapter index of the last clicked row, already shifted past the two leading list positions.
     * setCurrentPage uses it to pick the share bean from friendShareFiles or strangerShareFiles.
     */
    private int listChickPosition = 0;
    /**
     * User whose shares the per-user pages show. 0 means no user was given, and onActivityCreated
     * then opens a top-level tab instead.
     */
    private int chickUserId = 0;

    /**
     * Page size for time-paged lists. A response with fewer than 20 items turns auto-load off: 12
     * items means the end was reached, while exactly 20 keeps auto-load on for the next page.
     */
    private final int LIMIT = 20;

    /**
     * Public so that host activities can post to it. Its what codes are: -1 go back, 1 save the
     * selected files, 2 open a folder on the sharer's cloud, 3 open a folder on the user's own
     * cloud, and 1000 carries a chosen destination path.
     */
    public Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case -1:
                onBack();
                break;
            case 1: // 保存至本地
                // Shows the progress dialog after a 100 ms delay. The save responses cancel it.
                DialogUtil.dialogDelayShow(mContext, null, 100);
                String ip = (String) msg.obj;

                // An empty address comes from getShareFileDeviceIp when the server answers code 1
                // to a save request. The files are then copied inside the same cloud by key and id
                // instead of being fetched through URLs built from cloudIp.
                if (TextUtils.isEmpty(ip)) { // 一体机分享至本地
                    downShareFileInOneCLoud(lookAdapter.getSelectFiles(), downPath);
                } else { // hme在其他设备上
                    downShareFile2Cloud(lookAdapter.getSelectFiles(), downPath);
                }
                break;
            case 2: // 在分享者的云上打开目录
                // getShareFileDeviceIp sets cloudIp just before it posts this message, so the
                // folder opens on the sharer's cloud starting at offset 0.
                getShareFilesInDir(selectShareFile, cloudIp, 0);
                break;
            case 3: // 在自己的云上打开目录
                // Folders that live on the user's own cloud are read from the current account's
                // terminal URL, with no address lookup.
                getShareFilesInDir(selectShareFile, SysApp.currentAccount.getCloudTerminalURL(), 0);
                break;
            case 1000:
                // String.valueOf turns a null obj into the text "null" instead of throwing.
                downPath = String.valueOf(msg.obj);
                log.v("downPath:" + downPath);
                // Looks up the owner's address for the first file of the open share with from = 1.
                // Its response posts message 1 back here, and that message starts the save.
                getShareFileDeviceIp(filesOfOneShare.get(0), 1);
                break;
            default:
                break;
            }
        }

    };

    /**
     * Main constructor. It registers for EventBus events, which onDestroy unregisters. Under
     * FriendsShareActivity it hands mHandler to the activity, takes the friend id, starts on the
     * friends page and wires the activity's add button; under any other host mBnAdd stays null,
     * and later code checks for that before relabeling the button.
     */
    @SuppressLint("ValidFragment")
    public ShareFriendsFragment(Activity activity) {
        super();
        this.activity = activity;
        mContext = activity;
        EventBus.getDefault().register(this);
        if (activity instanceof FriendsShareActivity) {
            ((FriendsShareActivity) activity).getHandler(mHandler);
            chickUserId = ((FriendsShareActivity) activity).getFriendId();
            currentPage = ALL_FRIENDS_SHARE;
            mBnAdd = (TextView) activity.findViewById(R.id.btn_add);
            mBnAdd.setOnClickListener(this);
        }
        // 底部菜单栏出现动画
        bottomAnimIn = AnimationUtils.loadAnimation(activity, R.anim.cloud_menu_bottom_in);
        // 底部菜单栏退出动画
        bottomAnimOut = AnimationUtils.loadAnimation(activity, R.anim.cloud_menu_bottom_out);
    }

    /**
     * Empty constructor for Android to use when it recreates the fragment. It sets no handler,
     * animations or event registration; onAttach fills in activity later.
     */
    public ShareFriendsFragment() {
        super();
    }

    /**
     * Becoming visible clears a flag bit and, under CloudMainActivity, hands mHandler to the host
     * and reloads the current page if its list is empty. Becoming hidden cancels the dialog and
     * empties the overview and link adapters, so the next visible pass finds an empty list and
     * loads again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        log.e("setUserVisibleHint");
        if (isVisibleToUser) {
            // Clears only the lowest bit of the shared SysApp.allEventFlag and keeps the others.
            SysApp.allEventFlag &= 0xfe;
            if (activity instanceof CloudMainActivity) {
                ((CloudMainActivity) activity).getHandler(mHandler);
                // init sets mBtn_friends, so a null value means the view is not built yet and
                // nothing loads. The empty-list test keeps tab switches from sending a new request
                // when rows are already shown.
                if (ShareListEnum.isVisible() && (mBtn_friends != null)) {
                    if (allShareListAdapter.getCount() == 0) {
                        setCurrentPage(currentPage);
                    }
                }
            }

        } else {
            // The isAdded check skips the cleanup while the fragment has no host.
            if (isAdded()) {
                DialogUtil.cancelDialog();
                allShareListAdapter.clearData();
                allShareLinkAdapter.clearData();
            }

        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.share_friends_fragment, container, false);
    }

    /**
     * init needs both getView and the host activity's views, so it runs here, after both exist.
     * The first page loads after init.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = activity;
        init();
        mLayout.setLoadLayout();
        // With no user id given, the strangers tab opens first if unread stranger shares are
        // flagged; otherwise the friends tab opens.
        if (chickUserId <= 0) {
            if (SysApp.isMsgFromStrangers) {
                currentPage = ALL_STRANGER_SHARE;
            } else {
                currentPage = ALL_FRIENDS_SHARE;
            }
        }
        setCurrentPage(currentPage);
        // Badges attach to the tab buttons, so they are built after init has found them.
        setBadgeView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Rebuilds both tab badges from SysApp.isMsgFromFriends and SysApp.isMsgFromStrangers. It runs
     * on creation and on each HeartBeatEvent, and each call creates new BadgeView objects. Each
     * shown badge is a square of 7 dp converted to pixels.
     */
    private void setBadgeView() {
        int size = DensityUtil.dip2px(getActivity(), 7);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        friendBadge = new BadgeView(getActivity(), mBtn_friends);
        strangerBadge = new BadgeView(getActivity(), mBtn_stranger);
        if (SysApp.isMsgFromFriends) {
            friendBadge.setText("\u6b631");
            friendBadge.setTextColor(0xe60012);
            friendBadge.setTextSize(3);
            friendBadge.setBackgroundResource(R.drawable.badge_ifaux_1);
            friendBadge.setBadgePosition(2);
            friendBadge.setParams(params);
            friendBadge.show();
        } else {
            friendBadge.hide();
        }
        // 在陌生人tab上显示有未接受的陌生人文件分享
        if (SysApp.isMsgFromStrangers) {
            strangerBadge.setText("\u6b631");
            strangerBadge.setTextColor(0xe6ffff);
            strangerBadge.setTextSize(3);
            strangerBadge.setBackgroundResource(R.drawable.badge_ifaux_1);
            strangerBadge.setBadgePosition(2);
            strangerBadge.setParams(params);
            strangerBadge.show();
        } else {
            strangerBadge.hide();
        }

    }

    private void init() {
        // Only the list comes from the fragment's own layout. The tabs, download buttons and
        // bottom bars are looked up in the host activity, so the host layout must contain these
        // ids or the setOnClickListener calls below fail.
        mXListView = (XListView) getView().findViewById(R.id.list_view);
        mBtn_friends = (TextView) getActivity().findViewById(R.id.frieds_share);
        mBtn_stranger = (TextView) getActivity().findViewById(R.id.stranger_share);
        mBtn_link = (TextView) getActivity().findViewById(R.id.link_share);
        mBtn_down = (TextView) getActivity().findViewById(R.id.btn_down);
        mBtn_offline_down = (TextView) getActivity().findViewById(R.id.btn_offline_down);
        ll_select_share = (LinearLayout) getActivity().findViewById(R.id.ll_select_share);
        ll_modify_share = (LinearLayout) getActivity().findViewById(R.id.ll_modify_share);
        ll_block_share = (LinearLayout) getActivity().findViewById(R.id.ll_bock_share);
        mBtn_block = (TextView) getActivity().findViewById(R.id.btn_block);

        mBtn_link.setOnClickListener(this);
        mBtn_stranger.setOnClickListener(this);
        mBtn_friends.setOnClickListener(this);
        mBtn_down.setOnClickListener(this);
        mBtn_offline_down.setOnClickListener(this);

        // Wraps the list so that loading, empty and error states can replace it. The request
        // callbacks use this object.
        mLayout = new EmptyLayout(getActivity(), mXListView);
        mBtn_friends.setSelected(true);
        mBtn_block.setOnClickListener(this);

        // Auto-load starts enabled; each response then turns it on or off from the number of items
        // it returned.
        mXListView.setPullLoadEnable(true);
        mXListView.setAutoLoad(true);
        mXListView.setCacheColorHint(0);
        mXListView.setFootColor(getActivity().getResources().getColor(R.color.light_grey));

        allShareListAdapter = new ShareFriendsListAdapter(this);
        lookAdapter = new LookShareFileListAdapter(getActivity());
        allShareLinkAdapter = new AllShareLinkAdapter(getActivity());
        // After a link is deleted, an empty adapter switches the overlay to the no-links message.
        allShareLinkAdapter.setOnListener(new AllShareLinkAdapter.ICallBack() {

            @Override
            public void delResult() {
                if (allShareLinkAdapter.getCount() == 0) {
                    mLayout.setEmptyLayout(mContext.getString(R.string.noLinkShare), null);
                }
            }
        });
        oneFriendShareAllFilesAdapter = new OneFriendShareAllFilesAdapter(getActivity());

        // The overview adapter is the first one set; setCurrentPage replaces it for the other
        // pages.
        mXListView.setAdapter(allShareListAdapter);

        mXListView.setXListViewListener(new IXListViewListener() {
            @Override
            public void onRefresh() {
                // A negative network type counts as no network. The refresh spinner stops and a
                // toast appears, and no request is sent.
                if (NetUtil.getAPNType(mContext) < 0) {
                    mXListView.stopRefresh();
                    ToastUtil.TextToast(activity, R.string.net_cannot_use, 2000);
                } else {
                    // A refresh restarts the current list: the time cursor goes back to 0, and
                    // folder pages reload from offset 0 with the folder stored in selectShareFile.
                    switch (currentPage) {
                    case ALL_FRIENDS_SHARE:
                        getFriendsShares(false);
                        break;
                    case ALL_STRANGER_SHARE:
                        getStrangersShares(false);
                        break;
                    case F_ONE_SHARE_FROM_ONE:
                    case S_ONE_SHARE_FROM_ALL:
                    case F_ONE_SHARE_FROM_ALL:
                    case S_ONE_SHARE_FROM_ONE:// from陌生人
                        getShareFilesInDir(selectShareFile, cloudIp, 0);
                        break;
                    case MY_SHARE:
                        getOneFriendAllShares(chickUserId, false);
                        break;
                    case FRIEND_SHARE:
                        getOneFriendAllShares(chickUserId, false);
                        break;
                    case ALL_SHARE_LINK:
                        getAllLinksRequest(false);
                        break;
                    default:
                        break;
                    }
                }
            }

            @Override
            public void onLoadMore() {
                // Without a network the load-more footer shows the message in white instead of
                // sending a request.
                if (NetUtil.getAPNType(mContext) < 0) {
                    mXListView.stopLoadMore();
                    mXListView.setFooterTextAndColor(activity.getString(R.string.net_cannot_use), Color.WHITE);
                } else {
                    switch (currentPage) {
                    case ALL_FRIENDS_SHARE:
                        getFriendsShares(true);
                        break;
                    case ALL_STRANGER_SHARE:
                        getStrangersShares(true);
                        break;
                    case F_ONE_SHARE_FROM_ONE:
                    case F_ONE_SHARE_FROM_ALL: // from朋友
                        // Folder pages page by offset rather than by time. The offset sent is the
                        // adapter count minus one, so with 20 rows loaded it is 19.
                        getShareFilesInDir(selectShareFile, cloudIp, lookAdapter.getCount() - 1);
                        break;
                    case S_ONE_SHARE_FROM_ALL:
                    case S_ONE_SHARE_FROM_ONE:
                        getShareFilesInDir(selectShareFile, cloudIp, lookAdapter.getCount() - 1);
                        break;
                    case MY_SHARE:
                    case FRIEND_SHARE:
                    case STRANGER_SHARE:
                        // All three per-user pages continue from fromTime for the user in
                        // chickUserId.
                        getOneFriendAllShares(chickUserId, true);
                        break;
                    case ALL_SHARE_LINK:
                        getAllLinksRequest(true);
                        break;
                    default:
                        break;
                    }
                }
            }
        });
        // Click positions include two leading rows of the list before the adapter's items.
        // Position 2 maps to adapter index 0, and clicks on positions 0 and 1 are ignored.
        mXListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 2) {
                    listItemOnClick(position - 2);
                }
            }
        });
    }

    /**
     * Ends both pull states of the list. The response and error callbacks call it so the spinners
     * stop once a request finishes.
     */
    private void onReset() {
        mXListView.stopRefresh();
        mXListView.stopLoadMore();
    }

    /**
     * Cancels the host activity's pending requests through RequestManager and unregisters from
     * EventBus, matching the registration in the constructor.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        RequestManager.cancelRequest(activity);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Always reports the back press as handled. Navigation inside this fragment runs through
     * onBack when mHandler receives message -1.
     */
    @Override
    public boolean onBackPressedFragment() {
        return true;
    }

    /**
     * Tab clicks reload their page through setCurrentPage, the two download buttons act on the
     * files selected in lookAdapter, and the block and add buttons change share blocking.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.frieds_share:
            setCurrentPage(ALL_FRIENDS_SHARE);
            break;
        case R.id.stranger_share:
            setCurrentPage(ALL_STRANGER_SHARE);
            break;
        case R.id.link_share:
            setCurrentPage(ALL_SHARE_LINK);
            break;
        case R.id.btn_down:
            // Queues the selected files for download to the phone; with nothing selected it shows
            // a toast instead.
            if (lookAdapter.getSelectFiles().size() > 0) {
                downShareFile2Phone(lookAdapter.getSelectFiles());
            } else {
                ToastUtil.TextToast(mContext, R.string.selectFile, 2000);
            }
            break;
        case R.id.btn_offline_down:
            // Offline download accepts 1 to 10 selected files. Zero files or more than 10 show a
            // toast and start nothing.
            if (lookAdapter.getSelectFiles().size() == 0) {
                ToastUtil.TextToast(activity, R.string.selectFile, 2000);
            } else if (lookAdapter.getSelectFiles().size() > 10) {
                ToastUtil.TextToast(activity, R.string.downMaxSize, 2000);
            } else if (lookAdapter.getSelectFiles().size() > 0) {
                // Opens the destination picker with pass_status 5 and request code 1000 on the
                // host activity. Handler message 1000 takes the chosen destination path.
                Intent i = new Intent(getActivity(), MoveToNetActivity.class);
                i.putExtra("pass_status", 5);
                getActivity().startActivityForResult(i, 1000);
            } else {
                ToastUtil.TextToast(activity, R.string.selectFile, 2000);
            }
            break;
        case R.id.btn_block: // 阻止接收好友的文件分享
            // Blocks shares from the user in chickUserId. The response reloads that user's page,
            // which then shows the blocked layout.
            blockFriendsShares(chickUserId, true);
            break;
        case R.id.btn_add: // 陌生人页面中阻止接收陌生人的文件分享
            if (currentPage == ALL_STRANGER_SHARE || currentPage == S_ONE_SHARE_FROM_ALL || currentPage == STRANGER_SHARE
                    || currentPage == S_ONE_SHARE_FROM_ONE) {
                // A value of 0 in getStrangersSharesCode means the last stranger load was not
                // blocked, so the button blocks. Any other value makes it unblock.
                blockStrangersShare(getStrangersSharesCode == 0 ? true : false);
            } else {
                // Outside the stranger pages the same button opens CloudMainActivity.
                activity.startActivity(new Intent(activity, CloudMainActivity.class));
            }
            break;
        default:
            break;
        }
    }

    /**
     * Public entry that opens one user's shares in BrowseFriendShareFilesActivity, passing the id
     * as extra userid. It also stores the id in chickUserId for the per-user pages.
     */
    public void onClickUserImg(int id) {
        chickUserId = id;
        Intent i = new Intent(getActivity(), BrowseFriendShareFilesActivity.class);
        i.putExtra("userid", chickUserId);
        getActivity().startActivity(i);
    }

    /**
     * Stores the clicked index, then acts by page: overview rows open BrowseShareFilesActivity,
     * file rows go to openFile, and per-user rows open the file page of that share through
     * setCurrentPage.
     */
    private void listItemOnClick(int position) {
        listChickPosition = position;
        switch (currentPage) {
        case ALL_FRIENDS_SHARE: // 我的好友
            Intent i = new Intent(activity, BrowseShareFilesActivity.class);
            // The clicked ShareFilesBean travels as the extra sharefile.
            i.putExtra("sharefile", allShareListAdapter.getItem(listChickPosition));
            activity.startActivity(i);
            break;
        case ALL_STRANGER_SHARE: // 陌生人
            Intent is = new Intent(activity, BrowseShareFilesActivity.class);
            is.putExtra("sharefile", allShareListAdapter.getItem(listChickPosition));
            activity.startActivity(is);
            break;
        case F_ONE_SHARE_FROM_ONE:
        case F_ONE_SHARE_FROM_ALL:
            openFile(lookAdapter.getItem(position));
            break;
        case S_ONE_SHARE_FROM_ALL:// from 陌生人
            openFile(lookAdapter.getItem(position));
            break;
        case MY_SHARE:
            // listChickPosition is already set, so setCurrentPage opens the files of the clicked
            // share.
            setCurrentPage(F_ONE_SHARE_FROM_ONE);
            break;
        case FRIEND_SHARE:
            setCurrentPage(F_ONE_SHARE_FROM_ONE);
            break;
        case STRANGER_SHARE: // 陌生人分享
            setCurrentPage(S_ONE_SHARE_FROM_ONE);
            break;
        default:
            break;
        }
    }

    // 点击返回键点击事件
    private void onBack() {
        // Maps each page to its parent. Top-level tabs and the links page finish the activity.
        // File pages return to the per-user or strangers list, and the per-user pages return to
        // their tab.
        switch (currentPage) {
        case ALL_FRIENDS_SHARE: // 好友 --- 返回上一层
            activity.finish();
            break;
        case ALL_STRANGER_SHARE: // 陌生人 --- 返回上一层
            activity.finish();
            break;
        case F_ONE_SHARE_FROM_ONE: // 某个好友的文件分享 -- 返回某个好友的分享
            setCurrentPage(FRIEND_SHARE);
            break;
        case S_ONE_SHARE_FROM_ALL: // 陌生人的文件分享 -- 返回陌生人的分享
            setCurrentPage(ALL_STRANGER_SHARE);
            break;
        case MY_SHARE: // -- 返回好友
            setCurrentPage(ALL_FRIENDS_SHARE);
            break;
        case FRIEND_SHARE: // -- 返回好友
            setCurrentPage(ALL_FRIENDS_SHARE);
            break;
        case F_ONE_SHARE_FROM_ALL: // -- 返回好友
            setCurrentPage(ALL_FRIENDS_SHARE);
            break;
        case ALL_SHARE_LINK: // 分享的链接 -- 返回我
            activity.finish();
            break;
        case S_ONE_SHARE_FROM_ONE:// 陌生人中某个人分享
            setCurrentPage(STRANGER_SHARE);
            break;
        case STRANGER_SHARE: // 陌生人的分享 -- 返回previous
            setCurrentPage(ALL_STRANGER_SHARE);
            break;
        default:
            break;
        }
    }

    /**
     * Reacts only to folders (file type 0); other types do nothing. A folder on the user's own
     * cloud opens through message 3 with the own terminal URL. Any other folder first fetches the
     * sharer's address with getShareFileDeviceIp using from = 2, and that reply posts message 2.
     */
    private void openFile(FileBean file) {
        switch (file.getFileType()) {
        case 0: // 文件夹
            selectShareFile = file;
            if (file.isFromMyCloud()) {
                // The dialog shows at once; the folder response or the address-lookup error
                // cancels it.
                DialogUtil.dialogDelayShow(mContext, null, 0);
                Message msg = new Message();
                msg.what = 3;
                mHandler.sendMessage(msg);
            } else {
                DialogUtil.dialogDelayShow(mContext, null, 0);
                getShareFileDeviceIp(file, 2);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Stores the page, then sets tab highlights, bottom bars and the adapter for it. Top-level and
     * per-user pages request data. The file pages only display beans already loaded, indexed by
     * listChickPosition.
     */
    private void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        switch (this.currentPage) {
        case ALL_FRIENDS_SHARE:
            mBtn_friends.setSelected(true);
            // The selected tab turns blue and the other two turn grey. Each tab case repeats this
            // for its own button.
            mBtn_friends.setTextColor(getActivity().getResources().getColor(R.color.tag_color_blue));
            mBtn_stranger.setSelected(false);
            mBtn_stranger.setTextColor(getActivity().getResources().getColor(R.color.grey));
            mBtn_link.setSelected(false);
            mBtn_link.setTextColor(getActivity().getResources().getColor(R.color.grey));
            ll_select_share.setVisibility(View.VISIBLE);
            ll_modify_share.setVisibility(View.INVISIBLE);
            ll_block_share.setVisibility(View.INVISIBLE);
            mXListView.setAdapter(allShareListAdapter);
            // The adapter is cleared before the request, so rows from the other tab do not stay
            // visible while the new ones load.
            allShareListAdapter.clearData();
            getFriendsShares(false);
            if (null != mBnAdd) {
                mBnAdd.setText(R.string.creat);
            }

            break;
        case ALL_STRANGER_SHARE:
            // The strangers tab reuses the overview adapter and clears it first.
            mXListView.setAdapter(allShareListAdapter);
            allShareListAdapter.clearData();
            getStrangersShares(false);
            mBtn_friends.setSelected(false);
            mBtn_stranger.setSelected(true);
            mBtn_stranger.setTextColor(getActivity().getResources().getColor(R.color.tag_color_blue));
            mBtn_friends.setTextColor(getActivity().getResources().getColor(R.color.grey));
            mBtn_link.setSelected(false);
            mBtn_link.setTextColor(getActivity().getResources().getColor(R.color.grey));
            ll_select_share.setVisibility(View.VISIBLE);
            ll_modify_share.setVisibility(View.INVISIBLE);
            ll_block_share.setVisibility(View.INVISIBLE);
            if (null != mBnAdd) {
                // The label follows the last known stranger code: 0 offers blocking, and any other
                // value offers unblocking.
                if (getStrangersSharesCode == 0) {
                    mBnAdd.setText(R.string.block);
                } else {
                    mBnAdd.setText(R.string.cancelBlock);
                }
            }
            break;
        case F_ONE_SHARE_FROM_ONE:
        case F_ONE_SHARE_FROM_ALL:
            ll_select_share.setVisibility(View.INVISIBLE);
            ll_block_share.setVisibility(View.INVISIBLE);
            ll_modify_share.setVisibility(View.VISIBLE);
            // listChickPosition must be a valid index into friendShareFiles. The files come from
            // the bean already loaded, so no request is made, and auto-load is turned off because
            // the share's file list arrives whole.
            filesOfOneShare = friendShareFiles.get(listChickPosition).getShareFiles();
            lookAdapter.setData(filesOfOneShare);
            lookAdapter.setFileInfo(friendShareFiles.get(listChickPosition));
            mXListView.setAdapter(lookAdapter);
            if (null != mBnAdd) {
                mBnAdd.setText(R.string.creat);
            }
            mXListView.setAutoLoad(false);
            break;
        case S_ONE_SHARE_FROM_ALL:// from 陌生人
        case S_ONE_SHARE_FROM_ONE:
            ll_select_share.setVisibility(View.INVISIBLE);
            ll_block_share.setVisibility(View.INVISIBLE);
            ll_modify_share.setVisibility(View.VISIBLE);
            // Same as the friend case, but reading strangerShareFiles. mBnAdd keeps its block or
            // unblock label here.
            filesOfOneShare = strangerShareFiles.get(listChickPosition).getShareFiles();
            lookAdapter.setData(filesOfOneShare);
            lookAdapter.setFileInfo(strangerShareFiles.get(listChickPosition));
            mXListView.setAdapter(lookAdapter);
            mXListView.setAutoLoad(false);

            break;
        case MY_SHARE:
            getOneFriendAllShares(chickUserId, false);
            ll_select_share.setVisibility(View.VISIBLE);
            ll_modify_share.setVisibility(View.INVISIBLE);
            // The slide-out animation plays only when the block bar was visible, so a bar that is
            // already hidden does not animate.
            if (ll_block_share.getVisibility() == View.VISIBLE) {
                ll_block_share.setVisibility(View.INVISIBLE);
                ll_block_share.startAnimation(bottomAnimOut);
            }
            if (null != mBnAdd) {
                mBnAdd.setText(R.string.creat);
            }
            break;
        case FRIEND_SHARE:
            getOneFriendAllShares(chickUserId, false);
            if (null != mBnAdd) {
                mBnAdd.setText(R.string.creat);
            }
            break;
        case STRANGER_SHARE:
            getOneFriendAllShares(chickUserId, false);
            if (null != mBnAdd) {
                mBnAdd.setText(R.string.creat);
            }
            break;
        // The links page loads into allShareLinkAdapter; doGetAllLinksRequest sets that adapter on
        // the list for a fresh load.
        case ALL_SHARE_LINK:
            mBtn_link.setSelected(true);
            mBtn_link.setTextColor(getActivity().getResources().getColor(R.color.tag_color_blue));
            mBtn_friends.setSelected(false);
            mBtn_friends.setTextColor(getActivity().getResources().getColor(R.color.grey));
            mBtn_stranger.setSelected(false);
            mBtn_stranger.setTextColor(getActivity().getResources().getColor(R.color.grey));
            allShareLinkAdapter.clearData();
            getAllLinksRequest(false);
            if (null != mBnAdd) {
                mBnAdd.setText(R.string.creat);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Loads friend shares only while ShareListEnum reports the share list as visible; otherwise
     * the call does nothing. If the connection check fails, the list shows a failure footer and an
     * error layout whose retry calls doGetFriendsShares directly, without a new connection check.
     */
    private void getFriendsShares(final boolean isLoadMore) {
        if (ShareListEnum.isVisible()) {
            if (mLayout != null) {
                mLayout.setLoadLayout();
            }
            RequestManager.checkCloudConnectStatus("ShareFriendsFragment", new ICheckConnectCallback() {

                @Override
                public void connectNormal() {
                    doGetFriendsShares(isLoadMore);
                }

                @Override
                public void connectError(int errorStatusCode) {
                    onReset();
                    mXListView.setFooterTextAndColor(mContext.getString(R.string.loadfail), Color.WHITE);
                    if (mLayout != null) {
                        mLayout.setErrorLayout(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doGetFriendsShares(isLoadMore);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Same flow as getFriendsShares, but with no visibility check. The retry in the error layout
     * calls doGetStrangersShares with the same isLoadMore value.
     */
    private void getStrangersShares(final boolean isLoadMore) {

        if (mLayout != null) {
            mLayout.setLoadLayout();
        }
        RequestManager.checkCloudConnectStatus("ShareFriendsFragment", new ICheckConnectCallback() {
            @Override
            public void connectNormal() {
                doGetStrangersShares(isLoadMore);
            }

            @Override
            public void connectError(int errorStatusCode) {
                onReset();
                mXListView.setFooterTextAndColor(mContext.getString(R.string.loadfail), Color.WHITE);
                if (mLayout != null) {
                    mLayout.setErrorLayout(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doGetStrangersShares(isLoadMore);
                        }
                    });
                }
            }
        });
    }

    /**
     * Link list counterpart of the loaders above; it passes the activity to the connection check.
     */
    private void getAllLinksRequest(final boolean isLoadMore) {
        if (mLayout != null) {
            mLayout.setLoadLayout();
        }
        RequestManager.checkCloudConnectStatus(activity, new ICheckConnectCallback() {

            @Override
            public void connectNormal() {
                doGetAllLinksRequest(isLoadMore);
            }

            @Override
            public void connectError(int errorStatusCode) {
                onReset();
                mXListView.setFooterTextAndColor(mContext.getString(R.string.loadfail), Color.WHITE);
                if (mLayout != null) {
                    mLayout.setErrorLayout(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doGetAllLinksRequest(isLoadMore);
                        }
                    });
                }
            }
        });
    }

    /**
     * Passes the user id and paging flag to doGetOneFriendAllShares after the connection check. On
     * failure the error layout retries the same call.
     */
    private void getOneFriendAllShares(final int chickUserId, final boolean isLoadMore) {

        if (mLayout != null) {
            mLayout.setLoadLayout();
        }
        RequestManager.checkCloudConnectStatus(activity, new ICheckConnectCallback() {
            @Override
            public void connectNormal() {
                doGetOneFriendAllShares(chickUserId, isLoadMore);
            }

            @Override
            public void connectError(int errorStatusCode) {
                if (mLayout != null) {
                    mLayout.setErrorLayout(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doGetOneFriendAllShares(chickUserId, isLoadMore);
                        }
                    });
                }
            }
        });
    }

    /**
     * Changes stranger blocking after a connection check. On success doBlockStrangersShare reloads
     * the strangers list, which refreshes the button label.
     */
    private void blockStrangersShare(final boolean isBlock) {
        if (mLayout != null) {
            mLayout.setLoadLayout();
        }
        RequestManager.checkCloudConnectStatus(activity, new ICheckConnectCallback() {
            @Override
            public void connectNormal() {
                doBlockStrangersShare(isBlock);
            }

            @Override
            public void connectError(int errorStatusCode) {
                if (mLayout != null) {
                    mLayout.setErrorLayout(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doBlockStrangersShare(isBlock);
                        }
                    });
                }
            }
        });
    }

    /**
     * Code of the last stranger-share response: 0 means shares were returned and 1 means strangers
     * are blocked. It keeps its previous value when a response has no code. Both the add button's
     * action and its label read it.
     */
    private int getStrangersSharesCode = 0;

    // 得到所有好友的分享
    private void doGetFriendsShares(final boolean isLoadMore) {
        // Fresh loads ask from time 0. Load-more asks from the share time of the last row shown.
        long from_time = 0;
        if (isLoadMore) {
            from_time = fromTime;
        }
        RequestManager.getFriendsShares(mContext, from_time, new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject wholeObject) {
                log.v("getFriendsShares sucess: " + wholeObject);
                onReset();
                // Code 0 means success. The parsed page replaces the adapter data on a fresh load
                // and is appended on load-more.
                if (JSON2BeanManager.getCode(wholeObject) == 0) {
                    friendShareFiles = JSON2BeanManager.getShareFilesBean(wholeObject);
                    if (isLoadMore) {
                        allShareListAdapter.updateDate(friendShareFiles);
                    } else {
                        // A fresh load counts as reading the new friend shares: the friend flag
                        // and badge are cleared. When the stranger flag is also clear,
                        // notification id 0 is cancelled.
                        SysApp.isMsgFromFriends = false;
                        if (friendBadge != null) {
                            friendBadge.hide();
                        }
                        if (!SysApp.isMsgFromStrangers && !SysApp.isMsgFromFriends) {
                            NotificationManager n = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                            n.cancel(0);
                        }
                        allShareListAdapter.setData(friendShareFiles);
                    }

                    // An empty result shows the no-friend-shares message. Otherwise the last row's
                    // share time becomes the cursor for the next load-more.
                    if (allShareListAdapter.getCount() == 0) {
                        mLayout.setEmptyLayout(mContext.getString(R.string.friendShareNull), null);
                    } else {
                        ShareFilesBean mShareFilesBean = allShareListAdapter.getLastItem();
                        if (null != mShareFilesBean) {
                            fromTime = mShareFilesBean.getShareTime();
                        }
                    }

                    // Fewer than LIMIT items means no further page, so auto-load stops.
                    if (friendShareFiles.size() < LIMIT) {
                        mXListView.setAutoLoad(false);
                    } else {
                        mXListView.setAutoLoad(true);
                    }
                } else {
                    // For a non-zero code the rows already shown stay. The retry layout appears
                    // only when the list is empty, and its retry starts a fresh load.
                    mXListView.setFooterTextAndColor(mContext.getString(R.string.loadfail), Color.WHITE);
                    if (allShareListAdapter.getCount() == 0) {
                        mLayout.setErrorLayout(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getFriendsShares(false);
                            }
                        });
                    }
                }

            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                log.e("VolleyError:" + err);
                onReset();
                // A network error stops auto-load, so scrolling does not resend the failed
                // request.
                mXListView.setAutoLoad(false);
                mXListView.setFooterTextAndColor(mContext.getString(R.string.loadfail), Color.WHITE);
                if (allShareListAdapter.getCount() == 0) {
                    mLayout.setErrorLayout(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getFriendsShares(false);
                        }
                    });
                }
            }
        });
    }

    // 得到所有陌生人的分享
    private void doGetStrangersShares(final boolean isLoadMore) {
        // Drops the activity's pending requests first, so an older response cannot fill the list
        // after a tab switch. A fresh load also puts the overview adapter back on the list.
        RequestManager.cancelRequest(getActivity());
        mLayout.setLoadLayout();

        long from_time = 0;
        if (isLoadMore) {
            from_time = fromTime;
        } else {
            mXListView.setAdapter(allShareListAdapter);
        }

        RequestManager.getStrangersShares(mContext, from_time, new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject wholeObject) {
                log.v("getStrangersShares sucess: " + wholeObject);
                mXListView.stopLoadMore();
                DialogUtil.cancelDialog();
                onReset();
                // The code is stored in a field, not a local, so onClick and setCurrentPage can
                // read the blocked state later. A JSONException leaves the previous value.
                if (!wholeObject.isNull("code")) {
                    try {
                        getStrangersSharesCode = wholeObject.getInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (getStrangersSharesCode == 0) {
                    strangerShareFiles = JSON2BeanManager.getShareFilesBean(wholeObject);
                    if (isLoadMore) {
                        allShareListAdapter.updateDate(strangerShareFiles);
                    } else {
                        // A fresh load clears the unread stranger flag and badge. When the friend
                        // flag is also clear, notification id 0 is cancelled.
                        SysApp.isMsgFromStrangers = false;
                        if (strangerBadge != null) {
                            strangerBadge.hide();
                        }
                        if (!SysApp.isMsgFromStrangers && !SysApp.isMsgFromFriends) {
                            NotificationManager n = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                            n.cancel(0);
                        }
                        allShareListAdapter.setData(strangerShareFiles);
                    }
                    if (allShareListAdapter.getCount() == 0) {
                        mLayout.setEmptyLayout(mContext.getString(R.string.strangerShareNull), null);
                    } else {
                        ShareFilesBean mShareFilesBean = allShareListAdapter.getLastItem();
                        if (null != mShareFilesBean) {
                            fromTime = mShareFilesBean.getShareTime();
                        }
                    }
                    if (strangerShareFiles.size() < LIMIT) {
                        mXListView.setAutoLoad(false);
                    } else {
                        mXListView.setAutoLoad(true);
                    }
                    // Shares came back, so strangers are not blocked and the button offers
                    // blocking.
                    if (null != mBnAdd) {
                        mBnAdd.setText(R.string.block);
                    }
                } else if (getStrangersSharesCode == 1) {// 阻止接收陌生人文件分享
                    allShareListAdapter.clearData();
                    if (null != mBnAdd) {
                        mBnAdd.setText(R.string.cancelBlock);
                    }
                    mLayout.setEmptyLayout(mContext.getString(R.string.hadBlockStranger), null);
                } else {
                    // Any other code shows the failure footer. A retry layout appears only when
                    // nothing is listed.
                    mXListView.setFooterTextAndColor(mContext.getString(R.string.loadfail), Color.WHITE);
                    if (allShareListAdapter.getCount() == 0) {
                        mLayout.setErrorLayout(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getStrangersShares(false);
                            }
                        });
                    }
                }

            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                log.e("VolleyError:" + err);
                mXListView.stopLoadMore();
                onReset();
                mXListView.setAutoLoad(false);
                mXListView.setFooterTextAndColor(mContext.getString(R.string.loadfail), Color.WHITE);
                if (allShareListAdapter.getCount() == 0) {
                    mLayout.setErrorLayout(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getStrangersShares(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * 获取分享链接
     * 
     * @param isLoadMore
     */
    private void doGetAllLinksRequest(final boolean isLoadMore) {
        // Fresh loads put the link adapter on the list and ask from time 0. Load-more appends
        // after the last link's creation time.
        if (mLayout != null) {
            mLayout.setLoadLayout();
        }
        long from_time = 0;
        if (isLoadMore) {
            from_time = fromTime;
        } else {
            mXListView.setAdapter(allShareLinkAdapter);
        }
        RequestManager.getLinksShares(mContext, from_time, new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject wholeObject) {
                log.v("getAllLinksRequest sucess: ");
                onReset();
                if (JSON2BeanManager.getCode(wholeObject) == 0) {
                    shareLinkBeans = JSON2BeanManager.getAllLinksBean(wholeObject);
                    if (isLoadMore) {
                        allShareLinkAdapter.addData(shareLinkBeans);
                    } else {
                        allShareLinkAdapter.setData(shareLinkBeans);
                    }
                    if (allShareLinkAdapter.getCount() == 0) {
                        mLayout.setEmptyLayout(mContext.getString(R.string.noLinkShare), null);
                    } else {
                        // Links page by creation time instead of share time, so the cursor is
                        // taken from getCreateTime.
                        ShareLinkBean mShareFilesBean = allShareLinkAdapter.getLastItem();
                        if (null != mShareFilesBean) {
                            fromTime = mShareFilesBean.getCreateTime();
                        }
                    }
                    if (shareLinkBeans.size() < LIMIT) {
                        mXListView.setAutoLoad(false);
                    } else {
                        mXListView.setAutoLoad(true);
                    }
                } else {
                    // A non-zero code leaves the rows as they are and shows a retry layout only
                    // when the list is empty.
                    if (allShareLinkAdapter.getCount() == 0) {
                        mLayout.setErrorLayout(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getAllLinksRequest(false);
                            }
                        });
                    }
                }

            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                log.e("VolleyError:" + err);
                mXListView.stopLoadMore();
                onReset();
                mXListView.setAutoLoad(false);
                mXListView.setFooterTextAndColor(mContext.getString(R.string.loadfail), Color.WHITE);
                if (allShareLinkAdapter.getCount() == 0) {
                    mLayout.setErrorLayout(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getAllLinksRequest(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Cancels pending requests, then loads one user's shares. The response sets the adapter, the
     * friend info, the cursor and the bottom bars according to whether that user is blocked.
     */
    private void doGetOneFriendAllShares(final int chickUserId, final boolean isLoadMore) {
        RequestManager.cancelRequest(getActivity());
        long from_time = 0;
        if (isLoadMore) {
            from_time = fromTime;
        }
        RequestManager.getOneFriendShares(chickUserId, from_time, mContext, new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject wholeObject) {
                log.v("getOneFriendShares sucess: " + wholeObject);
                DialogUtil.cancelDialog();
                mXListView.stopLoadMore();
                onReset();
                // 查看屏蔽好友分享接口
                int code = JSON2BeanManager.getCode(wholeObject);
                if (code == 0) { // 不是屏蔽状态下
                    // The per-user adapter is set on the list only after a successful reply.
                    mXListView.setAdapter(oneFriendShareAllFilesAdapter);
                    // friendShareFiles takes these beans, so a later row click on this page opens
                    // a share from this user's list.
                    ShareFriendInfoBean mFriendInfoBean = JSON2BeanManager.getOneShareFriendInfoBean(wholeObject);
                    oneFriendShareAllFilesAdapter.setFriendInfo(mFriendInfoBean);
                    friendShareFiles = JSON2BeanManager.getShareFilesBean(wholeObject);
                    oneFriendShareAllFilesAdapter.setData(friendShareFiles);
                    ShareFilesBean mShareFilesBean = oneFriendShareAllFilesAdapter.getLastItem();
                    if (null != mShareFilesBean) {
                        fromTime = mShareFilesBean.getShareTime();
                    }
                    if (oneFriendShareAllFilesAdapter.getCount() == 0) {
                        // An empty result shows the empty layout with a retry that repeats the
                        // same request.
                        mLayout.setEmptyLayout(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getOneFriendAllShares(chickUserId, isLoadMore);
                            }
                        });
                    } else {
                        if (oneFriendShareAllFilesAdapter.getCount() < count) {
                            mXListView.setAutoLoad(true);
                        } else {
                            mXListView.setAutoLoad(false);
                        }
                    }
                    // On another user's page the select and modify bars hide and the block bar
                    // slides in. The animation starts only on the change from hidden to visible.
                    if (chickUserId != SysApp.currentAccount.getUserId()) {
                        ll_select_share.setVisibility(View.INVISIBLE);
                        ll_modify_share.setVisibility(View.INVISIBLE);
                        // 显示阻断按钮
                        if (ll_block_share.getVisibility() != View.VISIBLE) {
                            ll_block_share.setVisibility(View.VISIBLE);
                            ll_block_share.startAnimation(bottomAnimIn);
                        }
                    }

                } else if (code == 1) { // 屏蔽了用户
                    // Blocked: the rows are cleared, and the layout offers an unblock action that
                    // calls blockFriendsShares with false.
                    oneFriendShareAllFilesAdapter.clearData(); // 清掉数据
                    mLayout.setLayout(activity.getString(R.string.hadBlockHisShare), activity.getString(R.string.cancelBlock), 0, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            blockFriendsShares(chickUserId, false);
                        }
                    });
                    // The block bar slides out if it was showing, since the user is already
                    // blocked.
                    ll_select_share.setVisibility(View.VISIBLE);
                    if (ll_block_share.getVisibility() == View.VISIBLE) {
                        ll_block_share.setVisibility(View.INVISIBLE);
                        ll_block_share.startAnimation(bottomAnimOut);
                    }
                } else {
                    mLayout.setErrorLayout(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getOneFriendAllShares(chickUserId, isLoadMore);
                        }
                    });
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                log.e("VolleyError:" + err);
                mXListView.stopLoadMore();
                onReset();
                mXListView.setAutoLoad(false);
                DialogUtil.cancelDialog();
                // A network error stops auto-load and shows a retry with the same user and paging
                // flag.
                mLayout.setErrorLayout(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getOneFriendAllShares(chickUserId, isLoadMore);
                    }
                });
            }
        });
    }

    /**
     * Hands the selected files to TaskManager as download tasks. A result of 0 shows the
     * file-not-found toast, -1 the already-downloaded toast, and 1 or more starts the download.
     */
    private void downShareFile2Phone(List<FileBean> filesOfOneShare) {
        int addResult = TaskManager.addTaskList(filesOfOneShare, true, 1012);
        if (addResult == 0) {
            ToastUtil.TextToast(activity, activity.getString(R.string.fileNotExist), 2000);
        } else if (addResult == -1) {
            ToastUtil.TextToast(activity, activity.getString(R.string.filehaddown), 2000);
        } else if (addResult >= 1) {

            // 通知下载服务开始下载
            Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
            // Broadcasts the DOWN_UP_RECEIVER action with status 1001 so the download service
            // picks up the new tasks.
            intent.putExtra("status", 1001);
            activity.sendBroadcast(intent);
            ToastUtil.TextToast(activity, activity.getString(R.string.filehadadd), 2000);

        }
        // Redraws the file rows after the selected files were queued.
        lookAdapter.notifyDataSetChanged();
    }

    /**
     * 一体机目标云盘 好友文件分享
     */
    private boolean downShareFileInOneCLoud(List<FileBean> files, String downpath) {
        // Builds the request for copying shares inside the same cloud: mMap holds path and shares,
        // and shares wraps a JSON array. For two files with key K and ids 3 and 4, the array is
        // [{"key":"K","file_ids":[3,4]}]. Files with keys A and B get one entry each.
        Map<String, Object> mMap = new HashMap<String, Object>();
        JSONObject params = new JSONObject();
        mMap.put("path", downpath);

        try {
            JSONObject contentJson = new JSONObject();
            JSONArray filesJsonArray = new JSONArray();
            JSONArray sharesArray = new JSONArray();
            if (files.size() == 1) {// 选择一个文件时
                params.put("key", files.get(0).getKey());
                filesJsonArray.put(files.get(0).getFileId());
                params.put("file_ids", filesJsonArray);
                sharesArray.put(params);
            } else if (files.size() > 1) {// 选择多个文件时
                // Only the first two keys are compared. When they match, one entry carries that
                // key with every selected id.
                if (files.get(0).getKey().equals(files.get(1).getKey())) {
                    params.put("key", files.get(0).getKey());
                    for (int i = 0; i < files.size(); i++) {
                        filesJsonArray.put(files.get(i).getFileId());
                    }
                    params.put("file_ids", filesJsonArray);
                    sharesArray.put(params);
                } else {
                    for (int i = 0; i < files.size(); i++) {
                        JSONObject json = new JSONObject();
                        json.put("key", files.get(i).getKey());
                        JSONArray jsonId = new JSONArray();
                        jsonId.put(files.get(i).getFileId());
                        json.put("file_ids", jsonId);
                        sharesArray.put(json);
                    }
                }
            }
            contentJson.put("shares", sharesArray);
            mMap.put("shares", contentJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both callbacks cancel the dialog shown by message 1 and redraw the rows. The toast
        // reports success only for code 0.
        RequestManager.downloadShareFileInOneCloud(mMap, mContext, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                log.i("downShareFile2Cloud:" + response);
                DialogUtil.cancelDialog();
                if (JSON2BeanManager.getCode(response) == 0) {
                    ToastUtil.TextToast(mContext, getString(R.string.operSuccess), 2000);
                } else {
                    ToastUtil.TextToast(mContext, getString(R.string.operFail), 2000);
                }
                lookAdapter.notifyDataSetChanged();

            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtil.cancelDialog();
                lookAdapter.notifyDataSetChanged();
                ToastUtil.TextToast(mContext, getString(R.string.operFail), 2000);
            }
        });
        return false;
    }

    /**
     * Asks the user's cloud to fetch the shared files from the sharer's cloud. Each file becomes a
     * name and a URL built on cloudIp, and all of them are sent with the destination path in one
     * batch request.
     */
    private boolean downShareFile2Cloud(List<FileBean> files, String downpath) {
        JSONObject params = new JSONObject();
        try {
            JSONArray filesJsonArray = new JSONArray();
            for (int i = 0; i < files.size(); i++) {
                JSONObject urlJson = new JSONObject();
                // For a file with key K and id 5 the URL is cloudIp followed by
                // /downloadSharedFile?key=K&file_id=5.
                String url = new StringBuilder(String.valueOf(cloudIp)).append("/downloadSharedFile?key=").append(files.get(i).getKey())
                        .append("&file_id=").append(files.get(i).getFileId()).toString();
                urlJson.put("share_file_name", files.get(i).getFileName());
                urlJson.put("url", url);
                filesJsonArray.put(urlJson);
            }
            params.put("path", downpath);
            params.put("urls", filesJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The success toast appears only for code 0. Both callbacks cancel the dialog and redraw
        // the rows.
        RequestManager.downShareFilesInBatch(params, mContext, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                log.v("downShareFile2Cloud:" + response);
                DialogUtil.cancelDialog();
                if (JSON2BeanManager.getCode(response) == 0) {
                    ToastUtil.TextToast(mContext, getString(R.string.operSuccess), 2000);
                } else {
                    ToastUtil.TextToast(mContext, getString(R.string.operFail), 2000);
                }
                lookAdapter.notifyDataSetChanged();

            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtil.cancelDialog();
                lookAdapter.notifyDataSetChanged();
                ToastUtil.TextToast(mContext, getString(R.string.operFail), 2000);
            }
        });
        return false;
    }

    /**
     * 展示某个好友分享的所有文件内容.
     * 
     * @param file
     * @param ip
     * @param offset
     */
    private void getShareFilesInDir(final FileBean file, String ip, final int offset) {
        // Requests one page of a shared folder's contents from the given address. The offset is 0
        // for the first page and otherwise the position from which loading continues.
        Map<String, String> mMap = new HashMap<String, String>();
        mMap.put("ip", ip);
        mMap.put("key", file.getKey());
        mMap.put("file_id", String.valueOf(file.getFileId()));
        mMap.put("offset", String.valueOf(offset));
        RequestManager.getShareDirInfoListRequest(mContext, mMap, new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                log.v("getShareDirInfoListRequest succ::" + jsonObject);
                onReset(); // 让listview停止刷新
                DialogUtil.cancelDialog();
                // Parsed entries carry the parent's id, key and cloud type, so folders inside the
                // folder can be opened and saved with the same share key.
                List<FileBean> filesOfOneShareDir = JSON2BeanManager.getShareFolderFilesFromJson(jsonObject, file.getId(), file.getKey(),
                        file.getCloudType());
                int count = JSON2BeanManager.getFileCountFromJson(jsonObject);
                // The first page replaces the list and switches it to lookAdapter. Later pages are
                // appended.
                if (0 == offset) { // 加载第一页
                    mXListView.setAdapter(lookAdapter);
                    lookAdapter.setData(filesOfOneShareDir);
                    mXListView.setAutoLoad(true);
                } else { // 加载其他页
                    lookAdapter.updataDate(filesOfOneShareDir);
                }

                // 防止重复加载
                if (lookAdapter.getCount() >= count) {
                    mXListView.setAutoLoad(false);
                }

                // A folder with zero entries shows the empty layout.
                if (count == 0) {
                    mLayout.setEmptyLayout(null);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the overlay shows an error layout with no retry action, and auto-load
                // stops.
                log.e("getShareDirInfoListRequest err::" + error);
                DialogUtil.cancelDialog();
                onReset(); // 让listview停止刷新
                mLayout.setErrorLayout(null);
                mXListView.setAutoLoad(false);
            }
        });
    }

    /**
     * 获取分享owner某个文件的cloud地址.
     * 
     * @param file
     * @param from
     *            请求来源，也作为结果消息的what发给mHandler
     */
    private void getShareFileDeviceIp(FileBean file, final int from) {
        // Finds the cloud address of the owner of the file. from is 1 for a save and 2 for opening
        // a folder, and it is sent to the server and returned as the message's what. The address
        // is stored in cloudIp for the folder loads and the download URLs.
        RequestManager.getShareFriendCloudHost(from, file.getId(), mContext, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject resultObject) {
                Message msg = new Message();
                try {
                    log.v("resultObject:" + resultObject);
                    int code = JSON2BeanManager.getCode(resultObject);
                    // Code 0 gives an address. For example, from = 2 posts message 2, which opens
                    // selectShareFile on that address at offset 0.
                    if (code == 0) {
                        cloudIp = resultObject.getString("url");
                        msg.what = from;
                        msg.obj = cloudIp;
                        mHandler.sendMessage(msg);
                    } else if (code == 1) {
                        // Code 1 during a save posts an empty address, so message 1 takes the copy
                        // inside the same cloud. For other requests code 1 still carries a usable
                        // url.
                        if (from == 1) {
                            msg.what = from;
                            msg.obj = "";
                            mHandler.sendMessage(msg);
                        } else {
                            cloudIp = resultObject.getString("url");
                            msg.what = from;
                            msg.obj = cloudIp;
                            mHandler.sendMessage(msg);
                        }
                    } else {
                        // Any other code cancels the dialog and shows the error message for that
                        // code.
                        DialogUtil.cancelDialog();
                        RequestErrorMsg.toast(code);
                    }
                } catch (JSONException e) {
                    DialogUtil.cancelDialog();
                    ToastUtil.TextToast(mContext, getString(R.string.operFail), 2000);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                log.e("err:" + error);
                DialogUtil.cancelDialog();
                ToastUtil.TextToast(mContext, getString(R.string.operFail), 2000);
            }
        });
    }

    // 屏蔽好友分享文件
    private void blockFriendsShares(final int friendId, final boolean isBlocked) {
        // Sends a block (true) or unblock (false) request for a single user id. Whatever code
        // comes back, the response reloads that user's shares, so the page shows the state the
        // server now holds.
        int[] ids = new int[] { friendId };
        RequestManager.blockFriendsSharesRequest(ids, isBlocked, mContext, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                log.i("blockShares success:" + jsonObject);
                if (JSON2BeanManager.getCode(jsonObject) == 0) {
                    ToastUtil.TextToast(mContext, getString(R.string.operSuccess), 2000);
                } else {
                    ToastUtil.TextToast(mContext, getString(R.string.operFail), 2000);
                }
                getOneFriendAllShares(friendId, false);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                log.e(error.getMessage() + "::" + error);
                DialogUtil.cancelDialog();
                ToastUtil.TextToast(mContext, getString(R.string.operFail), 2000);
            }
        });
    }

    // 屏蔽陌生人分享文件
    private void doBlockStrangersShare(final boolean isBlock) {
        // Shows the dialog after 500 ms. On success it stays until the reload of the strangers
        // list answers; failures cancel it.
        DialogUtil.dialogDelayShow(mContext, "", 500);
        RequestManager.blockStrangersShare(mContext, isBlock, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                log.v("blockStrangersShare:" + response);

                // Success reloads the strangers tab. That response stores the new code and
                // relabels the add button.
                if (JSON2BeanManager.getCode(response) == 0) {
                    getStrangersShares(false);

                } else {
                    DialogUtil.cancelDialog();
                    ToastUtil.TextToast(mContext, getString(R.string.operFail), 2000);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtil.cancelDialog();
                ToastUtil.TextToast(mContext, getString(R.string.operFail), 2000);
            }
        });
    }

    /**
     * Called on the main thread by EventBus for each heartbeat, and rebuilds the tab badges from
     * the current flags.
     */
    public void onEventMainThread(HeartBeatEvent heartBeatEvent) {
        setBadgeView();
    }

    /**
     * Share messages update rows only on the two overview pages, where allShareListAdapter is the
     * list's adapter.
     */
    public void onEventMainThread(ShareMsgEvent shareMsgEvent) {
        if (currentPage == ALL_FRIENDS_SHARE || currentPage == ALL_STRANGER_SHARE) {
            allShareListAdapter.updateMsg(shareMsgEvent);

        }
    }
}
