/*
 * Shows one notebook's notes in a paged list, with a sliding side menu that lists the notebooks;
 * one of them is a password-manager group, whose entries replace the notes after a lock screen.
 * loadAllNote starts a background task with the current offset and notebook. The task answers
 * through onPostExecuteTask, which merges the page into notelists, advances offset and then either
 * refreshes the adapter or loads the password entries. Child activities report back through
 * onActivityResult, keyed by request codes 1, 100, 200 and 300, which decide how much to reload. A
 * Handler delivers worker-thread results to the UI thread, and addMaskLayer/removeLayer open and
 * close the shared loading dialog around each load.
 */
package com.evvevex.cloudstorage.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.markushi.ui.ActionView;
import at.markushi.ui.action.BackAction;
import at.markushi.ui.action.DrawerAction;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.music.CustomDialog;
import com.evvevex.cloudstorage.bean.CloudNoteContentsBean;
import com.evvevex.cloudstorage.bean.CloudNoteGroupBean;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SlidingFragmentBaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.db.NoteNativeDBHelper;
import com.evvevex.cloudstorage.db.PwdDBUtil;
import com.evvevex.cloudstorage.imgloader.ImageLoader;
import com.evvevex.cloudstorage.tasks.NoteCheckMVTask;
import com.evvevex.cloudstorage.tasks.NoteGetAllLocalNoteTask;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.EmptyLayout;
import com.evvevex.cloudstorage.utils.ImageUtils;
import com.evvevex.cloudstorage.utils.NoteBookEditUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.adapter.NoteContensListAdapter;
import com.mellelia.xlistview.library.XListView;
import com.slidingmenu.lib.SlidingMenu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hosts both content modes in one list; current_content_type decides which data set the list, the
 * add button and search refer to.
 */
public class NoteMainActivity extends SlidingFragmentBaseActivity implements View.OnClickListener {

    private static final String TAG = "NoteMainActivity";

    private CommonLog log = LogFactory.createLog(TAG);

    private SlidingMenu sm;

    private SysApp app;

    private Context mContext;

    private ActionView action;

    private View noteGroupAdd = null;

    private XListView noteListView = null;

    /**
     * Notebook list from the database, refilled by updataNoteBookInfo; the side-menu adapter and
     * its click handler index it by position.
     */
    private List<CloudNoteGroupBean> booklists = null;

    /**
     * Notes loaded so far for the current notebook; pages are appended to it while offset is above
     * zero.
     */
    private List<CloudNoteContentsBean> notelists = null;

    /**
     * Filled on a background thread by loadPwdGroup and handed to the adapter in the Handler's
     * case 1.
     */
    private List<CloudNoteContentsBean> pwdInfolist;

    private TextView mainTitle = null;
    // 列表适配器
    private NoteContensListAdapter contentAdapter = null;
    // db工具类
    private NoteNativeDBHelper dbHelper = null;
    // 输入便签文本对象
    private EditText enterNoteEdit = null;
    // 统一Loading对话框对象
    private AlertDialog loadAlert = null;
    // 当前便签bean
    private CloudNoteGroupBean currentBean = null;
    // 便签群组的List
    private ListView noteGrouplistview = null;
    private NoteGrouplistAdapter noteGrouplistAdapter = null;

    // 便签本操作工具
    private NoteBookEditUtil bookDialogUtil = null;

    /**
     * Makes the default-data setup and the first refresh run on the first onResume only, not on
     * every return to the activity.
     */
    private boolean isFirstLoad = true;

    /**
     * Static, so it is shared by every instance. While it is true, a new notebook refreshes
     * locally instead of starting a check task, the notebook edit button is blocked, and the
     * loading dialog shows the sync message. onDestroy clears it.
     */
    public static boolean isSyncToCloud = false;

    /**
     * 记录当前数据偏移量
     */
    private int offset = -1;
    /**
     * Set by the list's load-more callback so loadAllNote skips the full-screen loading dialog
     * while the list footer shows progress; onPostExecuteTask clears it.
     */
    private boolean isLoadMore = false;

    private EmptyLayout emptyLayout;
    private ImageLoader imageLoader = null;

    /**
     * Kept so onDestroy can cancel a running sync task.
     */
    private NoteCheckMVTask myTask = null;

    private boolean isPwdGroup = false;

    private View mView;
    private TextView mMsg;
    /**
     * Assigned in the instance initializer below, so it already exists when onCreate and the
     * worker threads use it.
     */
    Handler mHandle;
    private EditText mPwd_1;
    private EditText mPwd_2;
    private EditText mPwd_3;
    private EditText mPwd_4;

    private RelativeLayout mRl_login_pwd;
    private RelativeLayout mRl_shart_pwd;
    private EditText mEt_login_pwd;
    private TextView mLogin_pwd;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (SysApp) getApplication();
        mContext = this;

        imageLoader = new ImageLoader(mContext);

        dbHelper = new NoteNativeDBHelper(this);

        setContentView(R.layout.note_main_activity);
        initView();
        initSlidingMenu();


    }

    @Override
    public void onResume() {
        super.onResume();
        // Creating the version and default data before the first refresh lets the notebook query
        // find at least the default groups.
        if (isFirstLoad) {
            dbHelper.createNotesVersionAndDefault();
            isFirstLoad = false;
            startRrefreshNotebookUI();
        }
    }

    private void initView() {

        action = (ActionView) findViewById(R.id.action);

        mainTitle = (TextView) findViewById(R.id.note_main_title);

        noteListView = (XListView) findViewById(R.id.note_listview);
        noteGroupAdd = findViewById(R.id.note_book_add_skittle);
        noteGroupAdd.setOnClickListener(this);

        contentAdapter = new NoteContensListAdapter(this, imageLoader);
        // Pull-to-refresh is off; only reaching the list end (auto load) requests more pages.
        noteListView.setPullRefreshEnable(false);
        noteListView.setAutoLoad(true);
        noteListView.setAdapter(contentAdapter);

        emptyLayout = new EmptyLayout(mContext, noteListView);

        noteListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                // The flag must be set before loadAllNote so that no mask dialog is added over the
                // footer; loading continues from the current offset.
                isLoadMore = true;
                loadAllNote();
            }
        });

        noteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (current_content_type == NOTE_CONTENT) {
                    // Position 0 is the XListView header and position size + 1 is its footer, so
                    // real rows are shifted by one. With 3 notes, positions 1 to 3 map to indices
                    // 0 to 2, and position 4 is ignored.
                    if (notelists == null || position <= 0 || position == notelists.size() + 1)
                        return;
                    Intent intent = new Intent(mContext, NoteReadActivity.class);
                    intent.putExtra("EDIT_NOTE_BEAN", (Serializable) notelists.get(position - 1));
                    // Request code 1 makes onActivityResult reload notebooks and notes on
                    // RESULT_OK.
                    startActivityForResult(intent, 1);
                } else {
                    if (pwdInfolist == null || position <= 0 || position == pwdInfolist.size() + 1)
                        return;
                    Intent intent = new Intent(mContext, BrowsePwdInfoActivity.class);
                    intent.putExtra("pwdInfo", (Serializable) pwdInfolist.get(position - 1));
                    // Request code 100 falls into the last branch of onActivityResult, which
                    // reloads the password list.
                    startActivityForResult(intent, 100);
                }
            }
        });

        findViewById(R.id.note_main_search_notes).setOnClickListener(this);
        findViewById(R.id.note_main_async_notes).setOnClickListener(this);
        bookDialogUtil = new NoteBookEditUtil(NoteMainActivity.this);

    }

    /**
     * 功能描述 初始化左侧滑动菜单 :
     */
    private void initSlidingMenu() {
        setBehindContentView(R.layout.note_main_sliding_menu);

        ImageView userImg = (ImageView) findViewById(R.id.note_main_slid_user_img);
        ImageUtils.setHeadImg(SysApp.currentAccount.getFigure(), userImg);

        TextView nickName = (TextView) findViewById(R.id.note_main_slid_nick_name);
        TextView userName = (TextView) findViewById(R.id.note_main_slid_user_name);
        View addBook = findViewById(R.id.note_main_slid_add_book);

        View back_home = findViewById(R.id.back_home);

        back_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        addBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addOneNoteBook();
            }
        });
        if (SysApp.currentAccount != null) {
            nickName.setText(SysApp.currentAccount.getUsernick());
            userName.setText(SysApp.getCurrentUser());
        }

        noteGrouplistview = (ListView) findViewById(R.id.note_main_slid_book);
        noteGrouplistAdapter = new NoteGrouplistAdapter();
        noteGrouplistview.setAdapter(noteGrouplistAdapter);
        noteGrouplistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Resetting offset to -1 makes the next load replace the list with the first page
                // of the chosen notebook.
                currentBean = booklists.get(position);
                mainTitle.setText(currentBean.getGroupName());
                offset = -1;

                // The password group is recognised by its uuid. The lock screen is opened with
                // request code 200, the content mode switches at once, and the menu closes after a
                // 400 ms delay through runnable_sm_toggle.
                if (currentBean.getUuid().equals(dbHelper.getPwdManagerUUID())) {
                    Intent intent = new Intent(NoteMainActivity.this, PwdManagerPwdLockActivity.class);
                    startActivityForResult(intent, 200);
                    current_content_type = PWD_INFO_CONTENT;
                    mHandle.postDelayed(runnable_sm_toggle, 400);
                } else {
                    // Ordinary notebook: its notes load directly and an open menu is closed.
                    current_content_type = NOTE_CONTENT;
                    loadAllNote();
                    if (sm.isMenuShowing()) {
                        sm.toggle();
                    }
                }
            }

        });


        sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The behind offset is two fifths of the screen width. On a 1080 px wide screen that is
        // 2160 / 5 = 432 px of content left visible beside the open menu.
        int SM_WIDTH = Math.round((float) (dm.widthPixels * 2) / (float) 5);
        sm.setBehindOffset(SM_WIDTH);
        sm.setFadeDegree(0.35f);
        sm.toggle();
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // The action button shows a back arrow while the menu is open and a drawer icon once it
        // closes; clicking it closes or opens the menu.
        sm.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                action.setAction(new BackAction(), 1);
            }
        });

        sm.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                action.setAction(new DrawerAction(), 1);
            }
        });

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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.note_main_search_notes:
                Intent intent = new Intent(mContext, NoteSearchActivity.class);
                // The search screen is told which data set to search, matching the current content
                // mode.
                if (current_content_type == NOTE_CONTENT) {
                    intent.putExtra("search_type", "note");
                } else {
                    intent.putExtra("search_type", "pwd");
                }
                startActivityForResult(intent, 1);
                break;
            case R.id.note_main_async_notes:
                // The mask and toast are shown before the check; a new check task starts only when
                // no sync is marked as running.
                addMaskLayer();
                ToastUtil.TextToast(getBaseContext(), R.string.note_is_sync_ing, 1000);
                if (!isSyncToCloud) {
                    myTask = new NoteCheckMVTask(this);
                    // Below API 14 execute() is used; from API 14 on, the task runs on the
                    // application's executor. The argument 0 differs from the 1 passed by the
                    // new-notebook path.
                    if (android.os.Build.VERSION.SDK_INT < 14) {
                        myTask.execute(0);
                    } else {
                        myTask.executeOnExecutor(SysApp.getExecutorNum(), 0);
                    }
                }

                break;
            case R.id.note_book_add_skittle: {
                // In note mode a new note goes into the selected notebook, or the default one if
                // none is selected yet, with request code 300. In password mode the password
                // editor opens with request code 1.
                if (current_content_type == NOTE_CONTENT) {
                    Intent intent_add_pwd = new Intent(NoteMainActivity.this, NoteEditAndReadActivity.class);
                    if (currentBean == null) {
                        intent_add_pwd.putExtra("GROUP_BEAN", dbHelper.queryDefaultGroupInfo());
                    } else {
                        intent_add_pwd.putExtra("GROUP_BEAN", currentBean);
                    }
                    startActivityForResult(intent_add_pwd, 300);
                } else {
                    startActivityForResult(new Intent(NoteMainActivity.this, PwdManagerEditorActivity.class), 1);
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * 功能描述 添加一个便签本 :
     */
    private void addOneNoteBook() {

        // Cleared here and set again after the dialog is shown, because the input field comes from
        // the builder's getMessage only after create().
        enterNoteEdit = null;

        CustomDialog.Builder manageBuilder = new CustomDialog.Builder(mContext);
        manageBuilder.setTitle(R.string.note_book_add_book_btn);

        manageBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String bookName = enterNoteEdit.getText().toString();
                if (enterNoteEdit == null || bookName == null || bookName.equals("")) {
                    ToastUtil.TextToast(mContext, R.string.note_book_input_error_null, 2000);
                    return;
                }

                // Creation and update times are stored in whole seconds.
                long createTime = System.currentTimeMillis() / 1000;

                CloudNoteGroupBean bean = new CloudNoteGroupBean();
                bean.setId(-1);
                bean.setUuid(StringUtil.getUUID());
                bean.setGroupName(bookName);
                bean.setClientCreateTime(createTime);
                bean.setClientUpdateTime(createTime);

                // 检查是否重名
                if (dbHelper.checkRenameGroupName(bean)) {
                    ToastUtil.TextToast(mContext, R.string.note_book_already_exist, 2000);
                    return;
                } else {
                    dialog.dismiss();
                    // The database returns the new group's id; a value of 0 or less is reported
                    // with the same already-exists message.
                    int groupId = dbHelper.addUnAsyncNoteGroup(bean, SysApp.currentAccount.getUserId());
                    if (groupId > 0) {
                        // With no sync running, the new notebook goes to the check task along with
                        // its bean, and that task's result drives the refresh. Otherwise only the
                        // local lists are refreshed.
                        if (!isSyncToCloud) {
                            log.v("groupId == " + groupId + "    createTime --- " + createTime);
                            addMaskLayer();
                            NoteCheckMVTask task = new NoteCheckMVTask(NoteMainActivity.this, bean);
                            if (Build.VERSION.SDK_INT < 14) {
                                task.execute(1);
                            } else {
                                task.executeOnExecutor(SysApp.getExecutorNum(), 1);
                            }
                        } else {
                            startRrefreshNotebookUI();
                        }
                    } else {
                        ToastUtil.TextToast(mContext, R.string.note_book_already_exist, 2000);
                    }
                }
            }
        });

        manageBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        manageBuilder.create().show();
        enterNoteEdit = manageBuilder.getMessage();
    }

    /**
     * 功能描述 更新便签本信息 :
     */
    public void startRrefreshNotebookUI() {
        // 先更新便签本列表信息,再去更新便签内容信息
        if (updataNoteBookInfo()) {
            log.v("-----------only edit note group------------------");
        } else {
            loadAllNote();
        }
    }

    /**
     * 功能描述 更新便签本信息 :
     * 
     * @return boolean true 表示只更新了便签本,没有更新便签详情
     */
    private boolean updataNoteBookInfo() {
        // The notebook list is reread, and currentBean is matched again by uuid so it points at
        // the fresh object. If its uuid is gone, the first notebook is chosen: with groups A, B
        // and C and an unknown uuid, the loop reaches i = 2, i + 1 equals 3, and A becomes
        // current. An empty list leaves currentBean unchanged.
        booklists = dbHelper.queryNotesGroupList(true);
        log.v("booklists.size == " + (booklists != null ? booklists.size() : 0));
        if (currentBean != null) {
            int bookCount = booklists.size();
            for (int i = 0; i < bookCount; i++) {
                CloudNoteGroupBean bookBean = booklists.get(i);
                if (currentBean.getUuid().equals(bookBean.getUuid())) {
                    currentBean = bookBean;
                    break;
                }
                if (i + 1 == bookCount) {
                    currentBean = booklists.get(0);
                }
            }
            mainTitle.setText(currentBean.getGroupName());
        }
        if (noteGrouplistAdapter != null) {
            noteGrouplistAdapter.notifyDataSetChanged();
        }

        // Closes any loading dialog and sets offset back to -1, so the following note load starts
        // from the first page.
        removeLayer();
        offset = -1;
        return false;
    }

    /**
     * 功能描述 获取当前记事本的所有记事 :
     */
    private void loadAllNote() {
        // Loads one page from the current offset for currentBean. The task's result arrives in
        // onPostExecuteTask, which advances offset.
        if (!isLoadMore)
            addMaskLayer();
        NoteGetAllLocalNoteTask loadTask = new NoteGetAllLocalNoteTask(NoteMainActivity.this, currentBean);
        if (Build.VERSION.SDK_INT < 14) {
            loadTask.execute(offset);
        } else {
            loadTask.executeOnExecutor(SysApp.getExecutorNum(), offset);
        }

    }

    /**
     * Fetches a single saved note by id on the single-thread executor. The Handler receives what =
     * 2 with the bean, or -2 if none is found, and both cases close the progress dialog opened
     * here.
     */
    private void loadLastNote(final int id) {

        log.e("loadProgress");

        DialogUtil.loadProgress(mContext, "");

        excutor.submit(new Runnable() {

            @Override
            public void run() {

                CloudNoteContentsBean noteBean = dbHelper.queryNoteContentById(id);

                Message msg = new Message();

                if (noteBean != null) {
                    msg.what = 2;
                    msg.obj = noteBean;
                } else {
                    msg.what = -2;
                }
                mHandle.sendMessage(msg);
            }
        });

    }


    /**
     * Single worker thread used by loadLastNote; onDestroy shuts it down.
     */
    private ExecutorService excutor = Executors.newSingleThreadExecutor();
    private int position = 0;
    private EditText[] etArray = new EditText[]{mPwd_1, mPwd_2, mPwd_3, mPwd_4};

    /**
     * Queries the password entries of currentBean on a new thread, then posts message 1 so the
     * adapter is updated on the UI thread.
     */
    private void loadPwdGroup() {
        new Thread() {
            @Override
            public void run() {
                pwdInfolist = PwdDBUtil.getInstance().queryAllPwdInfo(currentBean);
                mHandle.sendEmptyMessage(1);
            }
        }.start();
    }


    /**
     * Cancels any tracked dialog first, so at most one loading dialog is held in loadAlert. Its
     * message is null unless a sync is marked as running.
     */
    public void addMaskLayer() {
        String message = null;
        if (loadAlert != null) {
            loadAlert.cancel();
            loadAlert = null;
        }
        if (isSyncToCloud)
            message = getString(R.string.note_is_sync_ing);
        
        loadAlert = DialogUtil.loadProgress(mContext, message);
    }

    /**
     * Cancels both the tracked dialog and whatever dialog DialogUtil holds, since dialogs opened
     * directly through DialogUtil are not kept in loadAlert.
     */
    public void removeLayer() {
        if (loadAlert != null) {
            loadAlert.cancel();
            loadAlert = null;
        }
        DialogUtil.cancelDialog();
    }

    /**
     * Callback from the loading tasks. A bundle without isLoadNote set to true means only the
     * notebooks changed, so a notebook refresh is started, which in turn loads the notes.
     */
    public void onPostExecuteTask(Bundle bundle) {

        isLoadMore = false;
        boolean isLoadNote = bundle.getBoolean("isLoadNote");
        log.v("isLoadNote == " + isLoadNote);
        removeLayer();
        if (isLoadNote) {
            List<CloudNoteContentsBean> lists = (List<CloudNoteContentsBean>) bundle.getSerializable("notelists");
            if (lists == null)
                lists = new ArrayList<CloudNoteContentsBean>();
            int size = lists != null ? lists.size() : 0;
            // An offset of -1 or 0 means the first page, which replaces the list; a larger offset
            // appends. For example, from -1 with 10 notes the list is replaced and offset becomes
            // 10; a next page of 4 is appended, offset becomes 14 and auto load stops.
            if (offset <= 0) {
                notelists = lists;
            } else {
                notelists.addAll(lists);
            }
            // offset is -1 before the first page (the helper reads it as 0): counting from 0 keeps
            // the next page from repeating the last note of this one.
            offset = Math.max(offset, 0) + size;
            // A page shorter than 10 is taken as the last one, so automatic loading at the list
            // end stops; a full page (of this or a newly chosen notebook) turns it on again.
            noteListView.stopLoadMore();
            noteListView.setAutoLoad(size >= 10);
            log.v("notelists.size == " + (notelists != null ? notelists.size() : 0));
            // In password mode the note page is still stored, and only then is the password list
            // loaded for display.
            if (current_content_type == NOTE_CONTENT) {
                refreshNoteContentInfo();
            } else {
                loadPwdGroup();
            }

        } else { // 只加载便签本
            startRrefreshNotebookUI();
        }
    }

    private void refreshNoteContentInfo() {
        // An empty or missing note list additionally shows the empty-note placeholder over the
        // list.
        contentAdapter.setNoteList(notelists);
        contentAdapter.notifyDataSetChanged();
        if (notelists == null || notelists.size() == 0) {
            emptyLayout.setEmptyLayout(R.string.empty_note, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // Offset 0 marks the first page; the refresh below sets it to -1 again before
                // loading.
                offset = 0;
                startRrefreshNotebookUI();
            } else if (requestCode == 300) {
                // When the editor reports flag 1 with a positive id, only that note is fetched and
                // put at the top, with no full reload; otherwise everything is refreshed.
                if (data != null && data.getIntExtra("flag", 0) == 1) {
                    int id = data.getIntExtra("id", 0);
                    if (id > 0)
                        loadLastNote(id);
                } else {
                    startRrefreshNotebookUI();
                }
            } else {
                // Other successful results, such as 100 from browsing an entry or 200 from the
                // unlocked lock screen, close the menu, show a delayed dialog and reload the
                // password list.
                if (sm.isMenuShowing()) {
                    sm.toggle();
                }
                DialogUtil.dialogDelayShow(mContext, "", 500);
                loadPwdGroup();
            }
        } else if (requestCode == 200) {
            // The lock was left without unlocking: the default notebook's notes show again.
            currentBean = dbHelper.queryDefaultGroupInfo();
            current_content_type = NOTE_CONTENT;
            startRrefreshNotebookUI();
        }
    }

    @Override
    public void operBarVisible(boolean isVisible) {
    }

    @Override
    public void getHandler(Handler mHandler) {
    }

    @Override
    public ArrayList<FileBean> getSelectFiles() {
        return null;
    }

    /**
     * Frees adapter resources and the image cache, cancels the sync and edit tasks, and stops the
     * worker executor. The static sync flag is cleared so a later instance does not see a stale
     * running sync.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        contentAdapter.dispose();
        if (imageLoader != null)
            imageLoader.clearCache();
        if (myTask != null) {
            myTask.cancel(true);
            myTask = null;
        }
        bookDialogUtil.stopModifyTask();
        excutor.shutdown();
        isSyncToCloud = false;
    }

    /**
     * The two content modes of the shared list: notes of a notebook, or password entries.
     */
    private final int NOTE_CONTENT = 1;

    private final int PWD_INFO_CONTENT = 2;

    private int current_content_type = NOTE_CONTENT;

    /**
     * Closes the menu only if it is still open when the delayed post fires.
     */
    private Runnable runnable_sm_toggle = new Runnable() {
        @Override
        public void run() {
            if (sm.isMenuShowing()) {
                sm.toggle();
            }
        }
    };

    
    // 创建我自己的Handle类
    
    {
        // Created while the activity is constructed, so it is bound to that thread's looper and
        // its cases run there. Case -2 means the note was not found, 1 means the password list is
        // ready, and 2 means a single note should be inserted at the top.
        mHandle = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                log.e("msg.what:" + msg.what);
                switch (msg.what) {
                    case -2:
                        DialogUtil.cancelDialog();
                        break;
                    case 1:
                        DialogUtil.cancelDialog();
                        contentAdapter.setPwdInfoList(pwdInfolist);
                        if (pwdInfolist == null || pwdInfolist.size() == 0) {
                            emptyLayout.setEmptyLayout(R.string.empty_pwd, null);
                        }
                        break;
                    case 2:
                        // The new note goes to index 0, so it appears at the top of the list
                        // without reloading the other pages.
                        notelists.add(0, (CloudNoteContentsBean) msg.obj);
                        refreshNoteContentInfo();
                        log.e("cancelDialog");
                        DialogUtil.cancelDialog();
                        break;
                    default:
                        break;
                }
            }
        };
    }


    /**
     * Side-menu adapter that reads booklists directly; getItem and getItemId are unused
     * placeholders, and clicks are resolved by position against booklists.
     */
    private class NoteGrouplistAdapter extends BaseAdapter {

        LayoutInflater inflater = null;

        public NoteGrouplistAdapter() {
            inflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return booklists == null ? 0 : booklists.size();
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
            final CloudNoteGroupBean bookBean = booklists.get(position);
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.note_book_list_item, null);
                viewHolder.noteBookTitle = (TextView) convertView.findViewById(R.id.note_book_item_title);
                viewHolder.noteCount = (TextView) convertView.findViewById(R.id.note_book_item_count);
                viewHolder.ivMore = (ImageView) convertView.findViewById(R.id.note_book_item_more);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.noteBookTitle.setText(bookBean.getGroupName());
            viewHolder.noteCount.setText(bookBean.getNoteCount() + " " + getString(R.string.note_book));

            // The count starts hidden and each case sets it again, because recycled rows keep the
            // visibility of their previous notebook.
            viewHolder.noteCount.setVisibility(View.INVISIBLE);

            // Default notebooks have no edit button. The password group among them also gets a
            // fixed title and no count.
            if (bookBean.isDefault()) {
                viewHolder.noteCount.setVisibility(View.VISIBLE);
                viewHolder.ivMore.setVisibility(View.GONE);
                if (bookBean.getUuid().equals(dbHelper.getPwdManagerUUID())) {
                    viewHolder.noteBookTitle.setText(R.string.pwd_manager);
                    viewHolder.noteCount.setVisibility(View.GONE);
                    viewHolder.ivMore.setVisibility(View.GONE);
                }
            } else {
                viewHolder.noteCount.setVisibility(View.VISIBLE);
                viewHolder.ivMore.setVisibility(View.VISIBLE);
                // The edit button hands this notebook to the edit helper and opens its edit
                // dialog, unless a sync is marked as running.
                viewHolder.ivMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isSyncToCloud) {
                            ToastUtil.TextToast(mContext, R.string.note_is_sync_ing, 1000);
                            return;
                        }
                        bookDialogUtil.setCloudGroupBean(bookBean);
                        bookDialogUtil.initEditNotBook();
                    }
                });
            }

            return convertView;
        }

        /**
         * Holds the row's views in the row's tag, so a recycled row is not searched with
         * findViewById again.
         */
        class ViewHolder {
            TextView noteBookTitle;
            TextView noteCount;
            ImageView ivMore;
        }
    }

}
