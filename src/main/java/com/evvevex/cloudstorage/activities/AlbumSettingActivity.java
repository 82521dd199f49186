/*
 * Lets the user pick and persist the cloud folder used for album uploads, held in the static
 * SysApp.strAlbumUploadPath and stored per current user under "upImglCloudPath". onCreate loads
 * the stored value, shows its last path segment and snapshots it as the original. Tapping the path
 * row records the current value and opens MoveToNetActivity; its 1001 result replaces the path,
 * saves it at once and flags a change when it differs. Leaving with that flag set asks whether to
 * keep the change, and cancel writes the original path back.
 */
package com.evvevex.cloudstorage.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.utils.ToastUtil;

public class AlbumSettingActivity extends BaseActivity {

    private LinearLayout llChoosePath;

    private ImageView btnExit;

    private TextView tvFolderName;

    /**
     * Set only when a picked path differs from strTempPath and cleared in onCreate; it decides
     * whether leaving shows the save prompt.
     */
    private boolean isChangedConfig = false;

    /**
     * Path held just before MoveToNetActivity opens, compared against its reply.
     */
    private String strTempPath;

    /**
     * Path loaded in onCreate, written back when the user cancels the prompt.
     */
    private String strOriginalPath;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Empty or "/" becomes root and shows the myCloud label, and a path with no '/' is also
        // reset to root. Otherwise the label is the tail from the last '/', slash included:
        // "/photos/trip" shows "/trip". The root branches leave isChangedConfig as it was.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            SysApp.strAlbumUploadPath = data.getStringExtra("choose_path");

            if(SysApp.strAlbumUploadPath.equals("")|| SysApp.strAlbumUploadPath.equals("/")){
                SysApp.strAlbumUploadPath = "/";
                tvFolderName.setText(getString(R.string.myCloud));
            }else{
                int indexNum = SysApp.strAlbumUploadPath.lastIndexOf('/');
                if(indexNum < 0){
                    SysApp.strAlbumUploadPath = "/";
                    tvFolderName.setText(getString(R.string.myCloud));
                }else{
                    String strTargetFolder = SysApp.strAlbumUploadPath.substring(SysApp.strAlbumUploadPath.lastIndexOf('/'));
                    if(!SysApp.strAlbumUploadPath.equals(strTempPath)){
                        isChangedConfig = true;
                    }
                    tvFolderName.setText(strTargetFolder);
                }
            }
            // The pick is stored right away, before any prompt. The prompt's Save stores the same
            // value again, and cancel overwrites it with strOriginalPath.
            saveCloudPath2Sp();
        }
    };

    @Override
    public void onBackPressed() {

        // With an unsaved-change flag, back asks first. Both buttons finish the screen; Save shows
        // a toast, cancel restores the path held when the screen opened.
        if(isChangedConfig){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.isSaveChange));
            builder.setTitle(getString(R.string.hint));
            builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                        saveCloudPath2Sp();
                        ToastUtil.TextToast(AlbumSettingActivity.this, getString(R.string.save_success), 2000);
                        AlbumSettingActivity.this.finish();
                }
            });

            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SysApp.strAlbumUploadPath = strOriginalPath;
                    saveCloudPath2Sp();
                    AlbumSettingActivity.this.finish();
                }
            });

            builder.create().show();
        }else{
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_setting_activity);

        llChoosePath = (LinearLayout)findViewById(R.id.ll_album_setting_choosepath);

        btnExit = (ImageView)findViewById(R.id.btn_album_setting_exit);

        tvFolderName = (TextView)findViewById(R.id.tv_folder_name);

        llChoosePath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // strTempPath is captured at tap time so the result can tell whether the folder
                // changed.
                strTempPath = SysApp.strAlbumUploadPath;
                Intent intent = new Intent(AlbumSettingActivity.this, MoveToNetActivity.class);
                startActivityForResult(intent, 1001);
            }
        });

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same prompt and outcomes as onBackPressed; with no change the close button
                // simply finishes.
                if(isChangedConfig){
                    AlertDialog.Builder builder = new AlertDialog.Builder(AlbumSettingActivity.this);
                    builder.setMessage(getString(R.string.isSaveChange));
                    builder.setTitle(getString(R.string.hint));
                    builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                                saveCloudPath2Sp();
                                ToastUtil.TextToast(AlbumSettingActivity.this, getString(R.string.save_success), 2000);
                                AlbumSettingActivity.this.finish();
                        }
                    });

                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SysApp.strAlbumUploadPath = strOriginalPath;
                            saveCloudPath2Sp();
                            AlbumSettingActivity.this.finish();
                        }
                    });

                    builder.create().show();
                }else{
                    AlbumSettingActivity.this.finish();
                }
            }
        });

        // A stored value for the current user replaces whatever the static holds; without one the
        // static keeps its current value.
        Object upImgPathSave = SysApp.getSp().getKvOfRegion(SysApp.getCurrentUser(), "upImglCloudPath");
        if(upImgPathSave!=null){
            SysApp.strAlbumUploadPath = String.valueOf(upImgPathSave);
        }

        // Here the tail is used only when the last '/' is past index 0. So "/photos" shows
        // "/photos" whole, "photos" shows as is, and "/photos/trip" shows "/trip".
        if(SysApp.strAlbumUploadPath.equals("/")|| SysApp.strAlbumUploadPath.equals("")){
            tvFolderName.setText(getString(R.string.myCloud));
        }else {
            int charPos = SysApp.strAlbumUploadPath.lastIndexOf('/');
            if (charPos > 0) {
                String uploadFolderName = SysApp.strAlbumUploadPath.substring(charPos);
                tvFolderName.setText(uploadFolderName);
            }else{
                tvFolderName.setText(SysApp.strAlbumUploadPath);
            }
        }
        // The flag is reset and the path snapshotted after loading, so cancel restores the path
        // the screen opened with.
        isChangedConfig = false;
        strOriginalPath = SysApp.strAlbumUploadPath;
    }

    /**
     * Writes the static path into the current user's region, which onCreate reads back on the next
     * open.
     */
    private void saveCloudPath2Sp(){
        SysApp.getSp().putKv2Region(SysApp.getCurrentUser(), "upImglCloudPath", SysApp.strAlbumUploadPath);
    }
}
