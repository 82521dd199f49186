/*
 * Checks network and login state for the cloud client and turns failure codes into toasts or
 * confirm dialogs. currentStatusCheck reads the network type and the shared SysApp.LOGIN_STATE,
 * may start a throttled re-login through reLogin, and waits while the state stays at -2.
 * isCurrentStatusNormal calls it and passes any code other than -1 to
 * toastErrMsgByConnectResultCode. Dialogs go through one static AlertDialog field, so in most
 * cases a new one opens only when none is showing. isIPCorrect sends a hello to the cloud terminal
 * with the stored URL and PIN, and isAppOnBackground compares the top running task's package with
 * this app's.
 */
package com.evvevex.cloudstorage.utils;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.tasks.LoginRequest;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.logincore.ConnectCloud;

import java.util.List;

public class AppCheckUtil {

  private static final String T = "appCheck";

  private static CommonLog log = LogFactory.createLog(T);
  /**
   * Shared by every call to toastErrMsgByConnectResultCode. Checking isShowing before replacing it
   * keeps dialogs from stacking.
   */
  private static AlertDialog dialog = null;
  /**
   * Built during class initialization, so SysApp must already have its application context when
   * this class is first used.
   */
  private static ConnectCloud loginBean = new ConnectCloud(SysApp.getAppContext());
  /**
   * The -7 and -9 cases compare the network type with this value: a larger type gives a toast, an
   * equal one gives the wifi dialog, and a smaller one shows nothing.
   */
  private static final int ISPRIORITIZE_CONNECTIVE = 1;
  private static boolean isShowDialog = false;

  static BaseActivity baseActivity;

  /**
   * 判断当前应用程序处于前台还是后台状态
   */
  public static boolean isAppOnBackground() {

    ActivityManager am = (ActivityManager) SysApp.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);

    // Only the top task is requested; a null or empty list counts as foreground and returns false.
    List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
    if (runningTasks != null && !runningTasks.isEmpty() && runningTasks.size() > 0) {

      ComponentName topActivity = runningTasks.get(0).topActivity;
      // The app counts as in the background when another package owns the top activity.
      if (!topActivity.getPackageName().equals(SysApp.getAppContext().getPackageName())) {
        return true;
      }

    }

    return false;
  }

  static DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {

    @Override
    public void onClick(DialogInterface dialog, int which) {
      dialog.cancel();
    }
  };

  /**
   * Used as the confirm button of the network dialogs; it opens the system settings screen through
   * the application context rather than the dialog's.
   */
  static DialogInterface.OnClickListener set = new DialogInterface.OnClickListener() {

    @Override
    public void onClick(DialogInterface dialog, int which) {
      Intent i = new Intent("android.settings.SETTINGS");
      i.setFlags(268435456);
      SysApp.getAppContext().startActivity(i);
    }
  };

  /**
   * 当前连接状态的检查
   *
   * @return errCode
   */
  public static int currentStatusCheck() {

    // -1 is the normal result. It is returned unchanged when LOGIN_STATE is already -1, with no
    // re-login attempt.
    int loginStatus = -1;

    // 检查当前网络状态
    if (NetUtil.getAPNType(SysApp.getAppContext()) > 0) {

      if (SysApp.LOGIN_STATE != -1) {

        // -5 is reported as it is, without another login attempt.
        if (SysApp.LOGIN_STATE == -5) {
          loginStatus = -5;
        }
        else {
          loginStatus = reLogin();

          // 等待登录完毕
          if (-2 == loginStatus) {
            // Spins on the calling thread until other code moves LOGIN_STATE off -2. There is no
            // sleep or timeout, so the call returns only after that change.
            while (-2 == SysApp.LOGIN_STATE) {
              if (-2 != SysApp.LOGIN_STATE) {
                break;
              }
            }
          }

          log.e("loginStatus::" + SysApp.LOGIN_STATE);
          // In this branch the result is read back from LOGIN_STATE, so it reflects the login
          // outcome rather than what reLogin returned.
          loginStatus = SysApp.LOGIN_STATE;
        }
      }

    }
    else

    {
      loginStatus = -3;
    }

    return loginStatus;
  }

  /**
   * Synchronized, so two callers cannot both pass the time check and start two logins. It tries at
   * most once per 1000 ms and never while -2 marks a login in progress: with the last attempt at
   * 5000 and now 5600, d = 600, so nothing starts and the current state is returned.
   */
  public static synchronized int reLogin() {

    long autologinTime = SysApp.AUTO_LOGIN_TIME;
    long currentTime = System.currentTimeMillis();
    long d = currentTime - autologinTime;
    if (d >= 1000 && SysApp.LOGIN_STATE != -2) {
      autologinTime = System.currentTimeMillis();
      // The timestamp is updated even when there is no cookie, so a missing cookie still uses up
      // the one-second window.
      SysApp.AUTO_LOGIN_TIME = autologinTime;
      if (SysApp.getUserCookie() != null) {
        // Set to -2 before doLogin, so currentStatusCheck waits and a concurrent reLogin is
        // refused.
        SysApp.LOGIN_STATE = -2;
        log.i("reLogin");
        LoginRequest request = new LoginRequest();
        request.doLogin();
      }
    }
    return SysApp.LOGIN_STATE;
  }

  /**
   * IP是否正确(与终端服务器发生数据交互)
   *
   * @return 终端返回的结果，Url或PIN不存在时为-4
   */
  public static int isIPCorrect() {

    String cloudTerminalURL;
    // Stays -4 when either the terminal URL or the PIN is null; otherwise the hello result is
    // returned as it is.
    int hello = -4;
    // 判断Url 和 PIN是否存在
    if (SysApp.currentAccount.getCloudTerminalURL() != null && SysApp.currentAccount.getStrPin() != null) {
      cloudTerminalURL = SysApp.currentAccount.getCloudTerminalURL();
      hello = loginBean.hello(cloudTerminalURL, SysApp.currentAccount.getStrPin());
    }
    return hello;
  }

  public static void toastErrMsgByConnectResultCode(Context ctx, int resultCode) {
    if (ctx != null) {
      log.v("resultCode:" + resultCode);

      // No network overrides resultCode: the settings dialog opens if none is showing, and nothing
      // else happens even when a dialog is already up.
      if (!NetUtil.checkNetState(ctx) && (dialog == null || !dialog.isShowing())) {
        dialog = DialogUtil.Confirm(ctx, null,
                ctx.getString(R.string.isSetNet), ctx.getString(R.string.confirm), set,
                ctx.getString(R.string.cancel), cancel, null);
      }
      else
      switch (resultCode) {

        // -3 from currentStatusCheck means no network and gets the same settings dialog.
        case -3:
          if (dialog == null || !dialog.isShowing()) {
            dialog = DialogUtil.Confirm(ctx, null,
                    ctx.getString(R.string.isSetNet), ctx.getString(R.string.confirm), set,
                    ctx.getString(R.string.cancel), cancel, null);
          }

          break;
        case -4:
          ToastUtil.TextToast(ctx, ctx.getString(R.string.cloudoffline), 2000);
          break;
        case -5:
          ToastUtil.TextToast(ctx, ctx.getString(R.string.loginFail), 2000);
          break;
        case -6:
          ToastUtil.TextToast(ctx, ctx.getString(R.string.cloudoffline), 2000);
          break;
        case -7:

          int type = NetUtil.getAPNType(ctx);

          if (type > ISPRIORITIZE_CONNECTIVE) {
            ToastUtil.TextToast(ctx, ctx.getString(R.string.net_bad), 2000);
          }
          else if (type == ISPRIORITIZE_CONNECTIVE) {

            // With type 1 an open dialog is cancelled and replaced, so -7 always ends with the
            // wifi dialog on screen, while the other cases keep an existing dialog.
            if (dialog != null && dialog.isShowing()) {
              dialog.cancel();
              dialog = DialogUtil.Confirm(ctx, null,
                      ctx.getString(R.string.wifioffline), ctx.getString(R.string.changewifi), set,
                      ctx.getString(R.string.iknow), cancel, null);
            }
            else {
              dialog = DialogUtil.Confirm(ctx, null,
                      ctx.getString(R.string.wifioffline), ctx.getString(R.string.changewifi), set,
                      ctx.getString(R.string.iknow), cancel, null);
            }

          }
          break;

        case -9:

          int checked = NetUtil.getAPNType(ctx);

          if (checked > ISPRIORITIZE_CONNECTIVE) {
            ToastUtil.TextToast(ctx, ctx.getString(R.string.cloudoffline), 2000);
          }
          else if (checked == ISPRIORITIZE_CONNECTIVE) {

            if (dialog == null || !dialog.isShowing()) {
              dialog = DialogUtil.Confirm(ctx, null,
                      ctx.getString(R.string.wifioffline), ctx.getString(R.string.changewifi), set,
                      ctx.getString(R.string.iknow), cancel, null);
            }
          }

          break;

        case -10:
          ToastUtil.TextToast(ctx, ctx.getString(R.string.relogin), 2000);
          break;

        case -11:
          // Cases -11 to -13 show an information dialog with only the dismiss button, because no
          // confirm text or listener is passed.
          if (dialog == null || !dialog.isShowing()) {
            dialog = DialogUtil.Confirm(ctx, ctx.getString(R.string.importantNotes),
                    ctx.getString(R.string.firmver_low), null, null,
                    ctx.getString(R.string.iknow), cancel, null);
          }
          break;

        case -12:
          if (dialog == null || !dialog.isShowing()) {
            dialog = DialogUtil.Confirm(ctx, ctx.getString(R.string.importantNotes),
                    ctx.getString(R.string.storage_usb), null, null,
                    ctx.getString(R.string.iknow), cancel, null);
          }
          break;

        case -13:
          if (dialog == null || !dialog.isShowing()) {
            dialog = DialogUtil.Confirm(ctx, ctx.getString(R.string.importantNotes),
                    ctx.getString(R.string.storage_null), null, null,
                    ctx.getString(R.string.iknow), cancel, null);
          }
          break;

        // -2 (login in progress) and -1 (normal) show nothing.
        case -2:
        case -1:

          break;

        // Any code not listed above falls back to the cloud offline toast.
        default:
          ToastUtil.TextToast(ctx, ctx.getString(R.string.cloudoffline), 2000);
          break;
      }

    }
  }

  public static boolean isCurrentStatusNormal(Context ctx) {
    int resultCode = currentStatusCheck();
    // Only -1 counts as normal. Every other code, -2 included, goes to the message method and the
    // result is false.
    if (resultCode == -1) {
      return true;
    }
    else {
      toastErrMsgByConnectResultCode(ctx, resultCode);
      return false;
    }
  }

}
