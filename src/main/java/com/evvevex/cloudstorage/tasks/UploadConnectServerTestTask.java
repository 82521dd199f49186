/*
 * Turns the checked or selected items of a picked list into upload transfer tasks in the
 * background, then broadcasts a completion status. The constructor stores the context, target
 * folder, item list and a type code. doInBackground switches on that code to choose which bean
 * class each list item is cast to and which selection flag is read. For each chosen item it builds
 * a FileBean holding the source path, name, target path, the type code as file type, the current
 * user, status 1000 and the lowercase SHA of the file, and hands it to TaskManager. Every branch
 * ends by sending the status 1015 broadcast.
 */
package com.evvevex.cloudstorage.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.AlbumImageShowBean;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.ItemFileBean;
import com.evvevex.cloudstorage.bean.MusicShowBean;
import com.evvevex.cloudstorage.bean.VideoBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.interfaces.IUploadShowBean;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * 为选中的文件生成上传任务，并广播任务创建完成消息
 */
public class UploadConnectServerTestTask extends AsyncTask<String, Integer, Boolean> {
  private Context context;
  private String strTargetPath;
  /**
   * This is the caller's own list object, only cast. Its element class must match intCode (music
   * beans for 2, video beans for 3, album image beans for 4, item file beans for 6), or the casts
   * in doInBackground throw ClassCastException.
   */
  private ArrayList<IUploadShowBean> selectFiles;
  /**
   * Picks the branch in doInBackground and is also written as the file type of every task built;
   * codes other than 2, 3, 4 and 6 create no tasks.
   */
  private int intCode = 0;

  @SuppressWarnings("unchecked")
public UploadConnectServerTestTask(Context context, ArrayList<? extends IUploadShowBean> selectFiles,
      String strTargetPath, int intCode) {

    this.context = context;
    this.strTargetPath = strTargetPath;
    // The unchecked cast only changes the generic type; no copy is made, so this task iterates the
    // same list the caller holds.
    this.selectFiles = (ArrayList<IUploadShowBean>) selectFiles;
    this.intCode = intCode;

  }

  @Override
  protected Boolean doInBackground(String... params) {

    boolean connected = true;
    FileBean cf;
    Iterator<IUploadShowBean> iterator;
    switch (intCode) {

    case 2:

      if (connected) {
        String url;
        String name;
        String fileHash;

        // Every item is visited, but only checked ones become tasks; unchecked items are left
        // untouched.
        for (iterator = selectFiles.iterator(); iterator.hasNext();) {
          MusicShowBean mb = (MusicShowBean) iterator.next();

          if (mb.isChecked()) {
            // 生成一个新的传输任务
            cf = new FileBean();

            url = mb.getMusicPath();
            // The file name is the text after the last '/', so /sdcard/Music/a.mp3 gives a.mp3; a
            // path with no '/' gives lastIndexOf -1, and the whole path is kept.
            name = url.substring((url.lastIndexOf('/')+1));

            try {
              // The hash is computed before any setter runs. If reading the file throws
              // IOException, the stack trace is printed and the still empty FileBean is queued
              // below anyway.
              fileHash = StringUtil.getFileSHA(url).toLowerCase(Locale.CHINA);
              cf.setSourcePath(url);
              cf.setFileName(name);
              cf.setTargetpath(strTargetPath);
              cf.setFileType(2);
              cf.setUserName(SysApp.getCurrentUser());

              // All four branches give a new task the same status 1000 and differ only in the file
              // type code.
              cf.setFileStatus(1000);
              cf.setStrHashcode(fileHash);
            } catch (IOException e) {
              e.printStackTrace();
            }
            TaskManager.addTask(cf,true);
            // 打入任务
          }
        }

        // 给主控制台打出其创建完成消息
        Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
        // Status 1015 is sent once per run, after the whole list has been queued, not once per
        // file.
        intent.putExtra("status", 1015);
        context.sendBroadcast(intent);

      } else {
        // 无法连接服务器相关验证不通过
        ToastUtil.TextToast(context, context.getString(R.string.connectErrWithCloud), 2000);
      }
      break;

    case 3:

      if (connected) {
        VideoBean vb;

        String url;
        String fileHash;

        for (iterator = selectFiles.iterator(); iterator.hasNext();) {
          vb = (VideoBean) iterator.next();

          if (vb.isChecked()) {
            // 生成一个新的传输任务
            cf = new FileBean();

            url = vb.getPath();

            try {
              fileHash = StringUtil.getFileSHA(url).toLowerCase(Locale.CHINA);
              cf.setSourcePath(url);
              // Unlike the other branches, the name comes from the bean's display name rather than
              // from the path.
              cf.setFileName(vb.getDisplayname());
              cf.setTargetpath(strTargetPath);
              cf.setFileType(3);
              cf.setUserName(SysApp.getCurrentUser());
              cf.setFileStatus(1000);
              cf.setStrHashcode(fileHash);
            } catch (IOException e) {
              e.printStackTrace();
            }
            TaskManager.addTask(cf,true);
            // 打入任务
          }
        }
        // 给主控制台打出其创建完成消息
        Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
        intent.putExtra("status", 1015);
        context.sendBroadcast(intent);

      } else {
        // 无法连接服务器相关验证不通过
        ToastUtil.TextToast(context, context.getString(R.string.connectErrWithCloud), 2000);
      }
      break;

    case 4:

      if (connected) {
        AlbumImageShowBean mb;
        String url;
        String name;
        String fileHash;
        for (iterator = selectFiles.iterator(); iterator.hasNext();) {
          mb =  (AlbumImageShowBean) iterator.next();

          if (mb.isSelected()) {
            // 生成一个新的传输任务
            cf = new FileBean();
            url = mb.getPath();
            //去除末尾的/
            url = url.substring(0, url.lastIndexOf('/'));
            //获取前一个/后面的字段
            name = url.substring(url.lastIndexOf('/') + 1);

            try {
              fileHash = StringUtil.getFileSHA(url).toLowerCase(Locale.CHINA);
              // The trimmed path, not the bean's original path, is what gets hashed and stored as
              // the source.
              cf.setSourcePath(url);
              cf.setFileName(name);
              cf.setTargetpath(strTargetPath);
              cf.setFileType(4);
              cf.setUserName(SysApp.getCurrentUser());
              cf.setFileStatus(1000);
              cf.setStrHashcode(fileHash);
            } catch (IOException e) {
              e.printStackTrace();
            }
            // 打入任务
            TaskManager.addTask(cf,true);
          }
        }
        // 给主控制台打出其创建完成消息
        Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
        intent.putExtra("status", 1015);
        context.sendBroadcast(intent);

      } else {
        // 无法连接服务器相关验证不通过
        ToastUtil.TextToast(context, context.getString(R.string.connectErrWithCloud), 2000);
      }
      break;

    case 6:
      if (connected) {
        ItemFileBean ifb;
        String url;
        String name;
        String fileHash;
        for (iterator = selectFiles.iterator(); iterator.hasNext();) {
          ifb =  (ItemFileBean) iterator.next();

          // Folders are skipped even when selected; only selected plain files are queued.
          if (!ifb.isFolder() && ifb.isSelecteded()) {
            // 生成一个新的传输任务
            cf = new FileBean();
            url = ifb.getFilepath();
            name = url.substring((url.lastIndexOf('/')+1));

            try {
              fileHash = StringUtil.getFileSHA(url).toLowerCase(Locale.CHINA);
              cf.setSourcePath(url);
              cf.setFileName(name);
              cf.setTargetpath(strTargetPath);
              cf.setFileType(6);
              cf.setUserName(SysApp.getCurrentUser());
              cf.setFileStatus(1000);
              cf.setStrHashcode(fileHash);
            } catch (IOException e) {
              e.printStackTrace();
            }
            // 打入任务
            TaskManager.addTask(cf,true);
          }
        }
        // 给主控制台打出其创建完成消息
        Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
        intent.putExtra("status", 1015);
        context.sendBroadcast(intent);
      } else {
        // 无法连接服务器相关验证不通过
        ToastUtil.TextToast(context, context.getString(R.string.connectErrWithCloud), 2000);
      }
      break;

    default:
     // Unknown codes queue nothing but still send the 1015 broadcast, so the listener gets the
     // same signal as after a real run.
     Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
     intent.putExtra("status", 1015);
     context.sendBroadcast(intent);
     break;
    }

    // The result is always true, and onPostExecute does not read it.
    return true;
  }

  /**
   * Runs on the UI thread after doInBackground but does nothing, so within this class the
   * broadcast is the only completion signal.
   */
  @Override
  protected void onPostExecute(Boolean result) {


  }
}
