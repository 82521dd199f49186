/*
 * Shows the files of a share passed in the intent and lets the user open shared folders, download
 * selected files to the phone, or save them to a chosen cloud path. Folder contents and saves need
 * the share's host, which getShareFileDeviceIp looks up and then passes to mHandler as a Message.
 * Its what value (1 save, 2 open folder, 3 open a folder from the user's own cloud) picks the next
 * step. cloudIp, selectShareFile and dirList are shared by the handler, the list listeners and
 * back navigation, and dirList stacks the opened folders. Saving first needs a target path chosen
 * in MoveToNetActivity, which comes back through onActivityResult.
 */
package com.evvevex.cloudstorage.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.ShareFilesBean;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.CommConst;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.FileManage;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.EmptyLayout;
import com.evvevex.cloudstorage.utils.RequestErrorMsg;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.adapter.LookShareFileListAdapter;
import com.mellelia.xlistview.library.XListView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * “分享文件查看”页面</br>
 * */
public class BrowseShareFilesActivity extends BaseActivity implements View.OnClickListener{
    
    private Context mContext;
    /**
     * 标题*/
    private TextView mTitle;
    /**
     * 返回*/
    private ImageView mBtn_back;
    /**
     * 添加*/
    private TextView mBtn_add;
    /**
     * 列表包含的fragment*/
    private RelativeLayout mFragment;
    /**
     * 文件列表*/
    private XListView mListview;
    /**
     * 空View*/
    private EmptyLayout mLayout;
    /**
     * 列表适配器*/
    private LookShareFileListAdapter lookAdapter;
    /**
     * 底部操作栏*/
    private RelativeLayout mBottom_oper_bar;
    /**
     * 下载*/
    private TextView mBtn_down;
    /**
     * 离线下载*/
    private TextView mBtn_offline_down;
    /**
     * 进入当前分享目录，应该展示的文件和文件夹列表*/
    private ShareFilesBean shareFileBean;
    /**
     * 日志*/
    private CommonLog log = LogFactory.createLog("BrowseShareFilesActivity");
    /**
     * 下载的路径*/
    private String downPath;
    /**
     * 用户在当前目录下打开的分享文件对象*/
    private FileBean selectShareFile = new FileBean();
    /**
     * 在本页面打开的目录集合，方便返回展示上级目录*/
    private List<FileBean> dirList = new LinkedList<FileBean>();
    
    /**
     * Starts at 2 and is set to the from argument of the last host lookup that answered with code
     * 0 or 1; the refresh and load-more listeners read it.
     */
    private int iShareUserFlag = 2;
    private boolean isBack = false;
    /**
     * 获取云地址后，处理下载请求或加载目录内容*/
    public Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            // The what values match the from argument of getShareFileDeviceIp: 1 comes from
            // onActivityResult and 2 from openFile or onBack, while openFile posts 3 itself for
            // folders in the user's own cloud.
            switch (msg.what) {
            case 1:
                    // Shows a progress dialog after 100 ms while the save request runs; both
                    // response callbacks of the save methods cancel it.
                    DialogUtil.dialogDelayShow(mContext, null, 100);
                    String obj = (String) msg.obj;
                    // An empty obj only arrives when the lookup answered code 1 for from 1, and
                    // the selection is then saved by key and file id. Otherwise each file gets a
                    // download URL built on cloudIp and the whole batch is submitted.
                    if(TextUtils.isEmpty(obj)){
                        downShareFileInOneCLoud(lookAdapter.getSelectFiles(), downPath);
                    }else{
                        downShareFile2Cloud(lookAdapter.getSelectFiles(), downPath);
                    }
                    break;
            case 2:
                // cloudIp was stored by the lookup before this message was sent; offset 0 loads
                // the first page and records the folder in dirList.
                getShareFilesInDir(selectShareFile, cloudIp, 0);
                break;
            case 3:
                // Items from the user's own cloud skip the host lookup and use the current
                // account's terminal URL instead.
                cloudIp = SysApp.currentAccount.getCloudTerminalURL();
                getShareFilesInDir(selectShareFile, cloudIp, 0);
                break;
            default:
                break;
            }
        }
    };
    
    
    /**
     * Empty until the first host lookup or a case 3 message; onBack uses the emptiness to decide
     * whether a lookup is needed, and downShareFile2Cloud prefixes every URL with it.
     */
    String cloudIp = "";
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK){
                switch (requestCode) {
                // 1000 is the request code used when the offline-download button opens the path
                // chooser.
                case 1000:
                    downPath = data.getStringExtra("choose_path");
                    log.v("downPath:" + downPath);
                    // The lookup is made for the first entry of the top-level share list with from
                    // 1, so the reply reaches handler case 1, which saves the adapter's current
                    // selection to downPath.
                    getShareFileDeviceIp(shareFileBean.getShareFiles().get(0), 1);
                    break;
                default:
                    break;
                }
        }
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.look_share_files_activity);
        mContext = this;
        // The share must arrive as the Serializable extra "sharefile"; its getShareFiles list is
        // the top-level content, also restored by onBack when dirList empties.
        shareFileBean = (ShareFilesBean) getIntent().getSerializableExtra("sharefile");
        
        bindViews();
        
        
        lookAdapter = new LookShareFileListAdapter(BrowseShareFilesActivity.this);
        mListview.setAdapter(lookAdapter);
        lookAdapter.setData(shareFileBean.getShareFiles());
        lookAdapter.setFileInfo(shareFileBean);
        // Wraps the list so getShareFilesInDir can switch it to an empty or error state.
        mLayout = new EmptyLayout(mContext, mListview);
        // At the top level every entry is already in the bean, so paging and pull refresh stay off
        // until a folder is opened, where getShareFilesInDir turns auto load on.
        mListview.setAutoLoad(false);
        mListview.setPullRefreshEnable(false);
        
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The first two positions are not adapter items, so position 2 maps to item 0;
                // tapping position 5 opens item 3.
                if(position >= 2 && lookAdapter.getCount() > 0){
                    openFile(lookAdapter.getItem(position-2));
                }
                
            }
        });
        
        mListview.setXListViewListener(new XListView.IXListViewListener() {
            
            @Override
            public void onRefresh() {
                // Refresh reloads the current folder from offset 0.
                if(iShareUserFlag == 3){
                    getShareFilesInDir(selectShareFile, cloudIp, 0);
                }else{
                    getShareFilesInDir(selectShareFile, cloudIp, 0);
                }
                
            }
            
            @Override
            public void onLoadMore() {
                // Load more uses the current item count as the offset; with 20 items shown the
                // next request starts at 20.
                if(iShareUserFlag == 3){
                    getShareFilesInDir(selectShareFile, cloudIp, lookAdapter.getCount());
                }else{
                    getShareFilesInDir(selectShareFile, cloudIp, lookAdapter.getCount());
                }
                
            }
        });
    }
    /**
     * 获取界面显示组件*/
    private void bindViews() {
        mBtn_back = (ImageView) findViewById(R.id.btn_back);
        mTitle = (TextView) findViewById(R.id.title);
        mBtn_add = (TextView) findViewById(R.id.btn_add);
        mListview = (XListView) findViewById(R.id.list_view);
        mBottom_oper_bar = (RelativeLayout) findViewById(R.id.bottom_oper_bar);
        mBtn_down = (TextView) findViewById(R.id.btn_down);
        mBtn_offline_down = (TextView) findViewById(R.id.btn_offline_down);
        
        mLl_modify_share = (LinearLayout)findViewById(R.id.ll_modify_share);
        mLl_bock_share = (LinearLayout)findViewById(R.id.ll_bock_share);
        mBtn_block = (TextView)findViewById(R.id.btn_block);
        mBtn_back.setOnClickListener(this);
        mBtn_down.setOnClickListener(this);
        mBtn_offline_down.setOnClickListener(this);
        mBtn_block.setOnClickListener(this);
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
        case R.id.btn_back:
            onBack();
            break;
        case R.id.btn_down:
            // Downloading to the phone needs at least one selected item, otherwise a toast asks
            // for a selection.
            if(lookAdapter.getSelectFiles().size() > 0){
                downShareFile2Phone(lookAdapter.getSelectFiles());
                return;
            }
            ToastUtil.TextToast(mContext, R.string.selectFile, 2000);
            break;
        case R.id.btn_offline_down:
            // Offline download needs between 1 and 10 selected items; 11 or more is refused with
            // the size-limit toast.
            if(lookAdapter.getSelectFiles().size() == 0){
                ToastUtil.TextToast(mContext, R.string.selectFile, 2000);
                return;
            }
            
            if(lookAdapter.getSelectFiles().size() > 10){
                ToastUtil.TextToast(mContext, R.string.downMaxSize, 2000);
                return;
            }
            if(lookAdapter.getSelectFiles().size() > 0){
                
                // pass_status 5 is passed to the path chooser, and its result comes back to
                // onActivityResult under request code 1000.
                Intent i = new Intent(BrowseShareFilesActivity.this,MoveToNetActivity.class);
                i.putExtra("pass_status", 5);
                this.startActivityForResult(i, 1000);
                return;
            }
            ToastUtil.TextToast(mContext, R.string.selectFile, 2000);
            break;

        default:
            break;
        }
        
    }
    @Override
    public void onBackPressed() {
        onBack();
    }
    
    /**
     * The last dirList element is the folder on screen; removing it exposes the parent. An empty
     * stack finishes the page, and a stack that becomes empty restores the top-level share list
     * without paging.
     */
    private void onBack(){
        if(dirList == null || dirList.size() == 0){
            finish();
            return;
        }else{
            dirList.remove(dirList.size()-1);
            if(dirList == null || dirList.size() == 0){
                lookAdapter.setData(shareFileBean.getShareFiles());
                lookAdapter.setFileInfo(shareFileBean);
                mListview.setAutoLoad(false);
                mListview.setPullRefreshEnable(false);
            }else{
                DialogUtil.dialogDelayShow(mContext, "", 500);
                // The parent becomes selectShareFile so the handler and the list listeners reload
                // it.
                selectShareFile = dirList.get(dirList.size()-1);
                if(TextUtils.isEmpty(cloudIp)){
                    getShareFileDeviceIp(selectShareFile, 2);
                }else{
                    // The parent is still in dirList, so getShareFilesInDir's contains check stops
                    // it from being added twice.
                    getShareFilesInDir(selectShareFile, cloudIp, 0);
                }
            }
        }
    }
    
    /**
     * 下载文件到手机</br>
     * */
    private void downShareFile2Phone(List<FileBean> filesOfOneShare){
        // Return codes from addTaskList: 0 means no file could be added, -1 means the files are
        // already downloaded, and 1 or more means new tasks were queued.
        int addResult = TaskManager.addTaskList(filesOfOneShare, true, CommConst.FILE_STATUS_READY_DOWN);
        if(addResult == 0)
            ToastUtil.TextToast(mContext, getString(R.string.fileNotExist), 2000);
        else if(addResult == -1)
            ToastUtil.TextToast(mContext, getString(R.string.filehaddown), 2000);
        else if(addResult >= 1){
            // Announces the new tasks with status 1001 on the transfer broadcast action.
            Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
            intent.putExtra("status", 1001);
            sendBroadcast(intent);
            ToastUtil.TextToast(mContext, getString(R.string.filehadadd), 2000);
        }
        // Redrawn in every case so the adapter reflects any change in selection or task state.
        lookAdapter.notifyDataSetChanged();
    }
    
    /**
     * 保存好友分享的文件到网盘*/
    private boolean downShareFileInOneCLoud(List<FileBean> files,String downpath){
        // The request map holds "path" and a "shares" object wrapping the shares array, each entry
        // holding a key and its file_ids. For example, keys A, A, B give three one-id entries,
        // while A, A give one entry under A with both ids.
        Map<String,Object> mMap = new HashMap<String, Object>();
        JSONObject params = new JSONObject();
        mMap.put("path", downpath);
        try{
            JSONObject contentJson = new JSONObject();
            JSONArray filesJsonArray = new JSONArray();
            JSONArray sharesArray = new JSONArray();
            // Grouping rule: a single file gives one share entry. For several files, if all of
            // them share one key, all ids go under that key. Otherwise each file gets its
            // own entry. An empty list sends an empty shares array.
            if(files.size() == 1){
                params.put("key", files.get(0).getKey());
                filesJsonArray.put(files.get(0).getFileId());
                params.put("file_ids", filesJsonArray);
                sharesArray.put(params);
            }else if(files.size() > 1){
                if(allShareOneKey(files)){
                    params.put("key", files.get(0).getKey());
                    for (int i = 0; i < files.size(); i++) {
                        filesJsonArray.put(files.get(i).getFileId());
                    }
                    params.put("file_ids", filesJsonArray);
                    sharesArray.put(params);
                }else{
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
        }catch(JSONException e){
            // If building the JSON fails, the request is still sent with whatever was built so
            // far.
            e.printStackTrace();
        }
        
        RequestManager.downloadShareFileInOneCloud(mMap, mContext, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                log.v("downShareFile2Cloud:" + response);
                DialogUtil.cancelDialog();
                // Only code 0 clears the selection; the list is redrawn on success and failure
                // alike.
                if(JSON2BeanManager.getCode(response) == 0){
                    lookAdapter.clearSelectState();
                    ToastUtil.TextToast(mContext, getString(R.string.operSuccess), 2000);
                }else{
                    ToastUtil.TextToast(mContext, getString(R.string.operFail), 2000);
                }
                lookAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {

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
     * Compares every key with the first one using equals and stops at the first mismatch. The list
     * must not be empty and its first key must not be null; the only caller passes two or more
     * files.
     */
    private boolean allShareOneKey(List<FileBean> files){
        String key = files.get(0).getKey();
        for (int i = 1; i < files.size(); i++) {
            if(!key.equals(files.get(i).getKey())){
                return false;
            }
        }
        return true;
    }

    /**
     * 保存好友分享的文件*/
    private boolean downShareFile2Cloud(List<FileBean> files,String downpath){
        // The body holds "path" and a "urls" array with one share_file_name and url pair per file,
        // in list order.
        JSONObject params = new JSONObject();
        try {
            JSONArray filesJsonArray = new JSONArray();
            for(int i = 0; i < files.size(); i++){
                JSONObject urlJson = new JSONObject();
                // For key k1 and file id 7 this appends /downloadSharedFile?key=k1&file_id=7 to
                // cloudIp, so cloudIp must already hold the looked-up host.
                String url = cloudIp + "/downloadSharedFile?key=" + files.get(i).getKey() + "&file_id=" + files.get(i).getFileId();
                urlJson.put("share_file_name", files.get(i).getFileName());
                urlJson.put("url", url);
                
                filesJsonArray.put(urlJson);
            }
            params.put("path", downpath);
            params.put("urls", filesJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestManager.downShareFilesInBatch(params, mContext, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                log.v("downShareFile2Cloud:" + response);
                DialogUtil.cancelDialog();
                // Code 0 means the save tasks were accepted, so the selection is cleared; other
                // codes only show a failure toast.
                if(JSON2BeanManager.getCode(response) == 0){
                    lookAdapter.clearSelectState();
                    ToastUtil.TextToast(mContext, getString(R.string.add_sharetask_success_), 2000);
                }else{
                    ToastUtil.TextToast(mContext, getString(R.string.operFail), 2000);
                }
                lookAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtil.cancelDialog();
                lookAdapter.notifyDataSetChanged();
                ToastUtil.TextToast(mContext, getString(R.string.operFail), 2000);
            }
        });
        return false;
    }
    private LinearLayout mLl_modify_share;
    private LinearLayout mLl_bock_share;
    private TextView mBtn_block;
    
    private void getShareFilesInDir(final FileBean file,String ip,final int offset){
        
        // All four parameters are sent as strings: the host, the share key, the folder's file id
        // and the paging offset.
        HashMap<String,String> mMap = new HashMap<String, String>();
        mMap.put("ip", ip);
        mMap.put("key", file.getKey());
        mMap.put("file_id", String.valueOf(file.getFileId()));
        mMap.put("offset", String.valueOf(offset));
        
        RequestManager.getShareDirInfoListRequest(mContext, mMap, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                log.v("getShareDirInfoListRequest succ::" + jsonObject);
                // Ends the footer's loading state for refresh and load-more alike, before the
                // result is checked.
                mListview.stopLoadMore();
                DialogUtil.cancelDialog();
                int code = JSON2BeanManager.getCode(jsonObject);
                if(code == 0){
                    // The children are tagged with the folder's id, key and cloud type, so later
                    // opens and downloads of them use the same share.
                    List<FileBean> filesOfOneShareDir = JSON2BeanManager.getShareFolderFilesFromJson(jsonObject, file.getId(), file.getKey(), file.getCloudType());
                    int count = JSON2BeanManager.getFileCountFromJson(jsonObject);
                    // A first page replaces the list, sets the adapter again, enables auto load
                    // and pushes the folder onto dirList once.
                    if(offset == 0){
                        mListview.setAdapter(lookAdapter);
                        lookAdapter.setData(filesOfOneShareDir);
                        mListview.setAutoLoad(true);
                        if(!dirList.contains(file)){
                            dirList.add(file);
                        }
                    }else{
                        // Later pages are appended to the items already shown.
                        lookAdapter.updataDate(filesOfOneShareDir);
                    }
                    
                    // count is the folder's total size from the response; with 45 in total and 45
                    // items shown, auto load stops.
                    if(lookAdapter.getCount() >= count){
                        mListview.setAutoLoad(false);
                    }
                    // An empty folder shows the empty-share message in place of the list.
                    if(count == 0)
                    mLayout.setEmptyLayout(mContext.getString(R.string.friendShareNull),null);
                }else{
                    RequestErrorMsg.toast(code);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                log.e("getShareDirInfoListRequest err::" + error);
                // On a network error the error layout is shown and paging stops, so no further
                // load-more requests follow.
                DialogUtil.cancelDialog();
                mListview.stopLoadMore();
                mLayout.setErrorLayout(null);
                mListview.setAutoLoad(false);
                ToastUtil.TextToast(mContext, getString(R.string.operFail), 2000);
            }
        });
    }
    /**
     * 获取好友云同步盘的地址*/
    private void getShareFileDeviceIp(final FileBean file,final int from){
        // The lookup sends from and the file's id. Code 0 stores the returned url in cloudIp and
        // posts what=from with that url. Code 1 with from 1 posts an empty obj instead; with any
        // other from it behaves like code 0. Other codes and a missing url dismiss the dialog and
        // show a message.
        RequestManager.getShareFriendCloudHost(from, file.getId(), mContext, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject resultObject) {
                Message msg = new Message();
                try {
                    log.v("resultObject:" + resultObject);
                    int code = JSON2BeanManager.getCode(resultObject);
                    if(code == 0){
                        cloudIp = resultObject.getString("url");
                        msg.what = from;
                        msg.obj = cloudIp;
                        mHandler.sendMessage(msg);
                        // Recorded only after the message is posted; the handler runs later on its
                        // own thread, so the order does not affect it.
                        iShareUserFlag = from;
                        }else if(code == 1){
                            // For from 1 the url is not read and cloudIp keeps its previous value.
                            iShareUserFlag = from;
                            if(from==1){
                            msg.what = from;
                            msg.obj = "";
                            mHandler.sendMessage(msg);
                            }else{
                                cloudIp = resultObject.getString("url");
                                msg.what = from;
                                msg.obj = cloudIp;
                                mHandler.sendMessage(msg);
                            }
                        }
                    else{
                        DialogUtil.cancelDialog();
                        RequestErrorMsg.toast(code);
                    }
                } catch (JSONException e) {
                    DialogUtil.cancelDialog();
                    ToastUtil.TextToast(mContext, getString(R.string.operFail), 2000);
                }
                
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                log.e("err:" + error);
                DialogUtil.cancelDialog();
                ToastUtil.TextToast(mContext, getString(R.string.operFail), 2000);
            }
        });
    }
    /**
     * 打开文件*/
    private void openFile(FileBean file){
        // Type 0 is handled as a folder: it becomes selectShareFile and its contents are listed
        // here. Every other type is opened by FileManage along with the current list data.
        switch (file.getFileType()) {
        case 0:
            selectShareFile = file;
            // Folders from the user's own cloud need no host lookup, so message 3 is posted
            // directly; others look up the share's host with from 2.
            if(file.isFromMyCloud()){
                DialogUtil.dialogDelayShow(mContext, null, 0);
                Message msg = new Message();
                msg.what = 3;
                mHandler.sendMessage(msg);
            }else{
                DialogUtil.dialogDelayShow(mContext, null, 0);
                getShareFileDeviceIp(file, 2);
            }
            break;
        default:
            FileManage.openFile(BrowseShareFilesActivity.this, file, lookAdapter.getData());
            break;
        }
    }
    
}
