/*
 * Opens a file the user picked, based on its type. openFile first looks for a local record with
 * the same hash code and, for types other than 4 and 2, launches a system viewer on that local
 * path. If no local record applies or no viewer exists, it dispatches on the file type: music
 * playback, album browsing through a sticky event, online playback, or a download detail screen.
 * It always returns the bean's file type.
 */
package com.evvevex.cloudstorage.managers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.DiskDownFileActivity;
import com.evvevex.cloudstorage.activities.DiskSearchActivity;
import com.evvevex.cloudstorage.activities.ViewPagerActivity;
import com.evvevex.cloudstorage.activities.music.MusicMediaPlayer;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.event.AlbumBrowseEvent;
import com.evvevex.cloudstorage.player.OnLinePlayerActivity;
import com.evvevex.cloudstorage.utils.FileUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileManage {

    /**
     * open the file
     * @param filebean the selected filebean
     */
    public static int openFile(Activity mActivity, FileBean filebean, List<FileBean> list){
    	
    	// Stays null when the hash code is empty, which skips the whole local branch.
    	FileBean localFile = null;
    	String hashCode = filebean.getStrHashcode();
    	if (!TextUtils.isEmpty(hashCode)) {
    		localFile = SysApp.getDbUtil().queryFileByHashCode(hashCode);
    	}
    	// Type 4 is excluded even when a local copy exists, so images always go through the album
    	// browser below.
    	if (localFile != null && filebean.getFileType() != 4) { // 不直接查看本地图片
    		String sourcePath;
			// Status 1006 selects the record's target path, and every other status selects its
			// source path.
			if (localFile.getFileStatus() == 1006) {
	    		sourcePath = localFile.getTargetPath();
			} else {
				sourcePath = localFile.getSourcePath();
			}
    		 
    		// Type 2 is also left out here, so music still goes through the in-app player in the
    		// switch.
    		if (!TextUtils.isEmpty(sourcePath) && filebean.getFileType() != 2) {
				Intent intent = FileUtil.getSuitIntent(new File(sourcePath));
	    		try {
					mActivity.startActivity(intent);
					return filebean.getFileType();
				} catch (ActivityNotFoundException e) {
					ToastUtil.TextToast(mActivity,
							mActivity.getString(R.string.doNotOpenWay), 3000);
				}
    		}
    	}
    	
        // Types 0 and 5 do nothing, although the type is still returned.
        switch (filebean.getFileType()){
            case 0:
                break;
            case 2:
                // The player is started on the bean before its screen opens; the screen gets only
                // the name and a cloud flag.
                MediaPlayerManager.getInstance().playCloudMedia(filebean);
                Intent intent = new Intent(mActivity, MusicMediaPlayer.class);
                Bundle bundle = new Bundle();
                bundle.putString("musicname", filebean.getFileName());
                bundle.putBoolean("isCloudType", true);
                intent.putExtras(bundle);
                mActivity.startActivity(intent);
                break;
            case 5:
                break;
            case 4: {
                // 设置要传递的图片
                List<FileBean> albumlist = new ArrayList<FileBean>();
                int position = 0;
                boolean hasMore = false;
                // A null list browses only the picked file, at position 0.
                if (list != null) {
                    // 云端列表按每页100条加载，满页时可能还有更多
                    if (filebean.getCloudType() == 2001) {
                        // Only cloud type 2001 can report more pages. For example, a list of 200
                        // gives 200 % 100 = 0, so hasMore is true, while 150 leaves 50 and gives
                        // false.
                        if (list.size() % 100 > 0) {
                            hasMore = false;
                        } else {
                            hasMore = true;
                        }
                    }
                    // Search results never offer more pages, whatever the list size.
                    if (mActivity instanceof DiskSearchActivity) {
                        hasMore = false;
                    }
                    // Only type-4 entries take part, so the position below counts images only.
                    for (FileBean fb : list) {
                        if (fb.getFileType() == 4) {
                            albumlist.add(fb);
                        }
                    }
                    // The position is the index of the first image whose source path equals the
                    // picked file's. For [a, b, c] with b picked, it is 1. If none matches, it
                    // ends at the list size.
                    for (FileBean fb : albumlist) {
                        if (fb.getSourcePath().equals(filebean.getSourcePath())) {
                            break;
                        }
                        position ++;
                    }
                } else {
                    albumlist.add(filebean);
                }
                // Posted sticky before the activity starts, so ViewPagerActivity can still receive
                // the list, position and hasMore after it registers.
                EventBus.getDefault().postSticky(new AlbumBrowseEvent(albumlist, position, hasMore));

                Intent albumbrowse = new Intent(mActivity, ViewPagerActivity.class);
                albumbrowse.putExtra("file", filebean);
                mActivity.startActivity(albumbrowse);
                break;
            }
            case 3:
                if (mActivity != null) {
                    Intent onlineplayer = new Intent(mActivity, OnLinePlayerActivity.class);
                    Bundle onlinedata = new Bundle();
                    onlinedata.putSerializable("cloud", filebean);
                    onlineplayer.putExtras(onlinedata);
                    mActivity.startActivity(onlineplayer);
                }
                break;
            default:
            	// Every unlisted type is marked with status 1012 before the bean is passed to the
            	// download screen.
            	filebean.setFileStatus(1012);
                final Intent detailintent = new Intent(mActivity ,DiskDownFileActivity.class);
                final Bundle detailbundle = new Bundle();
                detailbundle.putSerializable("cloud",filebean);
                detailintent.putExtras(detailbundle);
                mActivity.startActivity(detailintent);
                break;
        }

        
    	// The local-viewer path returns the same value earlier.
    	return filebean.getFileType();
    }
 
    
}
