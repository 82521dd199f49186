/*
 * Collects the app's shared constants in one static holder. They cover storage folder and
 * thumbnail paths, database and table names, preference file and key names, broadcast actions,
 * timeouts, and integer codes for cloud kinds, file types, transfer states, task results, UI
 * messages and login outcomes. Nothing is computed at run time: every field is a compile-time
 * constant, so the compiler copies its value into each class that uses it, and a changed value
 * only takes effect once those classes are rebuilt. Integer codes are unique only within their own
 * family: 1001 is the uploading file status, the single-loop music mode, the group select-all
 * message and the download-start message. A reader therefore has to know which family a number
 * comes from.
 */
package com.evvevex.cloudstorage.comm;

/**
 * The login flags near the end are negative, from -1 (logged in) down to -14 (hard-disk storage),
 * with no -8. Only BACKUP_UNDISPLAY shares one of their values (-1). The timeouts are seconds
 * times 1000, so 60 * 1000 = 60000 for the one-minute login, request and GET limits and 5 * 1000 =
 * 5000 for the device hello reply. EVENT_TAG_FAIL_UP is assigned EVENT_TAG_START_UP, so a switch
 * on that tag reaches one case for both.
 */
public class CommConst {
    /**
     * These paths have no leading slash, so they only name a location once joined onto a root
     * directory. The two thumbnail paths end in a slash so a file name can be appended directly;
     * the album path does not.
     */
    public static final String APP_ALBUM_DIR = "Cloud/Cloud_album";
    /**
     * Each path constant here spells out this same first segment itself rather than referring to
     * this field, so renaming the app folder means editing every one of them.
     */
    public static final String APP_FOLDER_NAME = "Cloud";
    public static final String LOCAL_THUMB_DIR = "Cloud/Cloud_thumb/";
    /**
     * Despite its name, this is a second folder path (the cache subfolder), separate from the one
     * in LOCAL_THUMB_DIR.
     */
    public static final String LOCAL_THUMB_DIR_NAME = "Cloud/Cloud_cache/";
    // 服务器接口地址
    public static final String SERVER_URL = "http://api.cloud-storage.example";
    // 缩略图尺寸
    public static final int THUMB_IMG_W = 480;
    /**
     * Together with THUMB_IMG_W this gives a 480 by 800 bound, a taller-than-wide box with a 3:5
     * ratio. The head image has only a width (500) defined.
     */
    public static final int THUMB_IMG_H = 800;
    // 头像尺寸
    public static final int HEAD_IMG_W = 500;
    public static final String BACKUP_TIME = "backup_time";
    /**
     * The result and web database names hold the same string, so both constants resolve to one
     * file name.
     */
    public static final String LOCAL_CONSTRACTS_DB_FILE = "constacts.db";
    public static final String RESULT_CONSTRACTS_DB_FILE = "result.db";
    public static final String WEB_CONSTRACTS_DB_FILE = "result.db";
    // 用户和文件操作数据库
    public static final String USER_TABLE_NAME = "cloud_user";
    public static final String OPERATION_TABLE_NAME = "file_operation_record";
    public static final String Contracts_TABLE_NAME = "cloud_contracts";

    public static final String DB_NAME = "panbox.db";
    public static final int DB_VER = 1;

    /**
     * The three backup states are 1, 0 and -1. A test of value != UNBACKUP matches both backed-up
     * states, while value > 0 matches only the displayed one.
     */
    public static final int BACKUP_DISLPAY = 1;
    public static final int UNBACKUP = 0;
    public static final int BACKUP_UNDISPLAY = -1;

    // 云类型
    public static final int CLOUD_TYPE_PRIVATE_CLOUD = 2001;
    /**
     * The cloud kinds run consecutively from 2001 to 2006, a range no other integer family in this
     * class uses.
     */
    public static final int CLOUD_TYPE_PUBLIC_CLOUD = 2002;
    public static final int CLOUD_TYPE_MY_SHARE = 2003;
    public static final int CLOUD_TYPE_OTHER_SHARE = 2004;
    public static final int CLOUD_TYPE_LOCAL = 2005;
    public static final int CLOUD_TYPE_CLOUD_PWD_MANAGER = 2006;

    // 上传缓存文件
    public static final String UPLOAD_CONFIG_SUFFIX = ".uof";
    // 下载缓存文件
    public static final String DOWN_CONFIG_SUFFIX = ".cof";
    // 备注文件缓存目录
    public static final String NOTE_CACHE = ".NOTE_FILE_CACHE";
    // 下载通知广播
    public static final String INTENT_ACTION_DOWN_UP_SERVICE = "com.evvevex.homedisk.DOWN_UP_RECEIVER";
    // 下载通知广播
    public static final String INTENT_ACTION_DOWN_UP_UI = "com.evvevex.homedisk.DOWN_UP_ACT_RECEIVER";

    // 退出应用广播
    public static final String INTENT_ACTION_EXIT_APP = "Intent.action.exit.app";
    // 登陆超时时间 暂定1分钟
    public static final int LOGIN_TIMEOUT_TIME = 60 * 1000;
    // 请求超时时间 暂定1分钟
    public static final int REQUEST_TIMEOUT_TIME = 60 * 1000;
    // 连接服务器超时时间 暂定10s
    public static final int CONNECT_SERVER_REQUEST_TIMEOUT_TIME = 10 * 1000;
    // get 连接服务器超时时间 暂定60s
    public static final int GET_REQUEST_TIMEOUT_TIME = 60 * 1000;
    // 外网挂载服务器超时时间 暂定10s
    public static final int SERVER_REQUEST_TIMEOUT_TIME = 10 * 1000;
    //登录设备hello消息应答时间
    public static final int LOGIN_HELLO_TIMEOUT_TIME = 5 * 1000;
    //外网下尝试登录设备 wifi或者2G/3G 2s后提醒
    public static final int LOGIN_WAN_LAN_TIMEOUT_TIME = 2 * 1000;




    // 输入密码登录标志
    public static final String SP_VALUE_LOGIN_TYPE_IN = "inpwd";
    // 自动登录标志
    public static final String SP_VALUE_LOGIN_TYPE_AUTO = "auto";
    //app version
    public static final String APP_VERSION="15081715";
  //firm version
    public static final String FIRMVER="3.4.3.9-091";


    // sp文件名
    public static final String SP_NAME = "cloud.sp";
    // 密码问题编号
    public static final String PWDCOOKIE = "pwdcookie";
    // 登录方式
    public static final String SP_KEY_LOGIN_TYPE_FLAG = "flag";
    // 是否是首次运行
    public static final String SP_KEY_ISFIRSTRUN = "isFirstRun";
    // 上次连接用户的key
    public static final String SP_KEY_LOGIN_USER = "login.user";
    // 存放密码管理器的key
    public static final String SP_KEY_PWD_MANAGER = "pwd_manager";
    // 存放密码管理器密码错误次数的key
    public static final String SP_KEY_PWD_LOCK_ERR_NUM = "pwd_lock_err";
    // 终端总空间
    public static final String SP_KEY_TERMINAL_TOTAL_SPACE = "TerminalTotalSpace";
    // 终端已用空间
    public static final String SP_KEY_TERMINAL_USED_SPACE = "TerminalUsedSpace";
    // cookie
    public static final String SP_KEY_PWD_COOKIE = "pwdcookie";
    // token
    public static final String SP_KEY_TOKEN = "app_token";
    // 下载路径
    public static final String SP_KEY_DOWNLOAD_PATH = "downloadPath";
    //播放音乐广播
    public static final String INTENT_ACTION_PLAY_MUSIC ="com.evvevex.cloudstorage.service.PLAY_MUSIC";

    /**
     * This is a preference key whose text repeats the constant name, not the folder path held by
     * LOCAL_THUMB_DIR. PWDCOOKIE and SP_KEY_PWD_COOKIE likewise share one key text, so both
     * address the same stored entry.
     */
    public static final String SP_KEY_LOCAL_THUMB_DIR = "LOCAL_THUMB_DIR";

    //是否显示密码错误N次重新登录的界面 true显示 false不显示
    public static final String SP_KEY_PWD_DISPLAY = "is_display_pwd";

    // 下载路径
    public static final String SP_KEY_OFF_DOWNLOAD_PATH = "offlineDownloadPath";

    // 返回文件信息状态
    // 文件准备上传
    public static final int FILE_STATUS_READY_UP = 1000;
    // 文件正在上传
    public static final int FILE_STATUS_UPING = 1001;
    // 文件正在下载
    public static final int FILE_STATUS_DOWNING = 1002;
    // 文件下载失败
    public static final int FILE_STATUS_DOWN_FAIL = 1004;

    // 文件上传失败
    public static final int FILE_STATUS_UP_FAIL = 1003;
    // 文件上传完成
    public static final int FILE_STATUS_UP_OVER = 1005;
    // 文件下载完成
    public static final int FILE_STATUS_DOWN_OVER = 1006;
    // 文件上传暂停
    public static final int FILE_STATUS_UP_PAUSE = 1007;
    // 文件上传空间不足
    public static final int FILE_STATUS_UP_FAIL_SPACE_LOW = 1008;
    // 文件传输模式 1为上传 2为下载
    public static final int FILE_STATUS_UP = 1;
    /**
     * Transfer direction uses 1 for upload and 2 for download, well apart from the 1000-1021
     * status codes in the same block. The statuses are not grouped by direction: upload fail is
     * 1003, download fail 1004, upload done 1005 and download done 1006. No numeric range test can
     * therefore separate upload states from download states.
     */
    public static final int FILE_STATUS_DOWN = 2;
    // 文件下载暂停
    public static final int FILE_STATUS_DOWN_PAUSE = 1009;
    // 文件下载空间不足
    public static final int FILE_STATUS_DOWN_FAIL_SPACE_LOW = 1010;
    // 文件下载缺少原文件(文件被删除)
    public static final int FILE_STATUS_DOWN_FAIL_NO_FILE = 1011;
    // 文件准备下载
    public static final int FILE_STATUS_READY_DOWN = 1012;
    // 文件上传完成删除记录
    public static final int FILE_STATUS_UP_OVER_DEL_RECORD = 1013;
    // 文件下载完成删除记录
    public static final int FILE_STATUS_DOWN_OVER_DEL_RECORD = 1014;
    // 文件正在删除
    public static final int FILE_STATUS_DELING = 1015;
    // 文件移动中
    public static final int FILE_STATUS_MOVING = 1016;
    // 文件不存在了
    public static final int FILE_STATUS_NO_EXIST = 1017;
    // 文件删除失败
    public static final int FILE_STATUS_DEL_ERR = 1018;
    // 文件移动失败
    public static final int FILE_STATUS_MOVE_ERR = 1019;
    // 删除完成
    public static final int FILE_STATUS_DEL_END = 1020;
    // 文件移动完成
    public static final int FILE_STATUS_MOVE_END = 1021;

    // 上传数量限制
    public static final int UP_NUM = 3;
    // 音乐播放模式
    public static final int PLAY_MUSIC_MODE_V_ALL_LOOP = 1000;
    /**
     * The play modes 1000 to 1002 reuse numbers from the file status codes, so they must only be
     * compared against each other.
     */
    public static final int PLAY_MUSIC_MODE_V_SINGLE_LOOP = 1001;
    public static final int PLAY_MUSIC_MODE_V_RANDOM = 1002;
    /**
     * The text of this key differs from the constant's name, so search for the string itself when
     * tracing saved data.
     */
    public static final String PLAY_MUSIC_MODE_KEY = "PLAY_MUSIC_MODIFY";
    public static final String SP_KEY_NICKNAME = "UserNickName";
    // 密码管理器密钥
    public static final String PWD_MANAGER_KEY = "CHANGEME";
    /**
     * Starts and ends with a slash, so it sits between a root path and a file name. Its folder
     * name begins with a dot, which Unix-style listings hide.
     */
    public static final String PWD_MANAGER_IMG_PATH = "/.notes/";
    public static final String DOWN_APK_FILENAME = "update.apk";
    /**
     * These match what String.valueOf(boolean) returns, so a boolean saved as text can be compared
     * with equals against them.
     */
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    // 文件类型
    public static final int FILE_TYPE_FOLDER = 0;
    /**
     * Type codes run 0, then 2 through 9, with no 1; the two download kinds follow at 10 and 11.
     */
    public static final int FILE_TYPE_AUDIO = 2;
    public static final int FILE_TYPE_VIDEO = 3;
    public static final int FILE_TYPE_IMAGE = 4;
    public static final int FILE_TYPE_VOLUME = 5;
    public static final int FILE_TYPE_DOC = 6;
    public static final int FILE_TYPE_MY_CLOUD = 7;
    public static final int FILE_TYPE_PUBLIC_CLOUD = 8;
    public static final int FILE_TYPE_OTHER = 9;
    // 网络下载类型
    public static final int FILE_TYPE_HTTP_DOWN = 10;
    // BT下载类型
    public static final int FILE_TYPE_BT_DOWN = 11;

    // 移动文件返回信息
    public static final int MOVE_TASK_RESULT_SUCCEST = 4001;
    // 移动文件在新目录下存在同名文件
    public static final int MOVE_TASK_RESULT_FAILED_NEW_FOLDER = 4002;
    // 移动文件在新目录下存在同名文件夹
    public static final int MOVE_TASK_RESULT_FAILED_NEW_FOLEDR_HAD_EXIST = 4003;
    // 删除任务失败
    public static final int DEL_TASK_RESULT_FAILED = 4004;
    // 删除任务成功
    public static final int DEL_TASK_RESULT_SUCCESS = 4005;
    // 重命名成功
    public static final int RENAME_TASK_RESULT_SUCCESS = 4006;
    // 重命名失败
    public static final int RENAME_TASK_RESULT_FAILED = 4007;
    //在同步中断升级时  取出任务结果文件失败
    public static final int GET_FILE_TASK_RESULT_FAILED =4008 ;
    // 在同步中断升级时  取出任务结果文件成功
    public static final int GET_FILE_TASK_RESULT_SUCCESS = 4009;
    //在同步中断升级时 任务结果不存在
    public static final int GET_FILE_TASK_RESULT_FAILED_NOT_EXIST =4010 ;
    //设备所有文件夹选择广播
    public static final int BROADCAST_MSG_TASK_FILES_INIT =1100 ;

    // 创建文件夹成功
    public static final int ADD_FOLDER_SUCCESS = 4011;
    // 创建文件夹失败
    public static final int ADD_FOLDER_FAILED = 4012;

    // 添加或者删除music到列表成功
    public static final int ADD_OR_DEL_MUSIC_TO_SONG_LIST_SUCCESS = 5001;
    // 添加music到列表失败
    public static final int ADD_MUSIC_TO_SONG_LIST_FAILED = 5002;
    //从缓存列表删除music
    public static final int DEL_MUSIC_FROM_SONG_LIST_FAILED = 5004;
    //从SD删除music
    public static final int DEL_MUSIC_FROM_LOCAL_SUCCESS = 5005;

    //上传下载详情事件   多选按钮点击
    public static final int EVENT_TAG_CHECK_BOX_CLICK = 5001;
    //上传下载详情事件   去顶全选
    public static final int EVENT_TAG_OPER_SELECT_ALL = 5002;
    //上传下载详情事件   取消全选
    public static final int EVENT_TAG_OPER_CANCEL_ALL = 5003;
    //上传下载详情事件   网络请求
    public static final int EVENT_TAG_WEB_REQUEST = 5004;
    //上传下载详情事件   开始上传
    public static final int EVENT_TAG_START_UP = 5005;
    //上传下载详情事件   失败上传
    public static final int EVENT_TAG_FAIL_UP = EVENT_TAG_START_UP;
    //上传下载详情事件   暂停上传
    public static final int EVENT_TAG_PAUSE_UP = 5006;
    //上传下载详情事件   取消上传
    public static final int EVENT_TAG_CANCEL_UP = 5007;

    //设备所有文件夹选择广播扩展   未选择当前组
    public static final int GROUP_NOT_CHICK = 1003;
    //设备所有文件夹选择广播扩展  设置当前选择组内全部选择
    public static final int GROUP_CHICK_SELECT_ALL = 1001;
    //设备所有文件夹选择广播扩展 设置当前选择组取消全部选中
    public static final int GROUP_CHICK_CANCEL_ALL = 1002;

    //在传输文件的界面  下载单独界面  下载暂停
    public static final int BROADCAST_MSG_DOWN_PAUSE_ALL = 1004;
    //在传输文件的界面  上传单独界面 上传暂停
    public static final int BROADCAST_MSG_UP_PAUSE_ALL = 1014;
    //在传输文件的界面  下载单独界面  下载开始
    public static final int BROADCAST_MSG_DOWN_START = 1001;
    //在传输文件的界面下载单独界面  上传开始
    public static final int BROADCAST_MSG_UP_START = 1011;
    //在传输文件的界面  下载单独界面  消息原因是下载任务已经全部取消
    public static final int BROADCAST_MSG_DOWN_CANCEL_ALL = 1003;
    //在传输文件的界面  上传单独界面 上传任务全部取消
    public static final int BROADCAST_MSG_UP_CANCEL_ALL = 1013;
    //在传输文件的界面  下载单独界面 主要用于上传详情中cancel  current 终止当前
    public static final int BROADCAST_MSG_CURRENT_DOWN_PAUSE = 1002;
    //在传输文件的界面  上传单独界面  主要用于上传详情中cancel  current 终止当前
    public static final int BROADCAST_MSG_CURRENT_UP_PAUSE = 1012;
    //在传输文件的界面  服务单独界面 当所有下载任务结束时
    public static final int BROADCAST_MSG_DOWN_NEXT = 1006;
    //在传输文件的界面 服务单独界面 当所有上传任务结束时
    public static final int BROADCAST_MSG_UP_NEXT = 1016;
    //上传界面去重 切换当前用户  关闭所有上传/ 下载任务
    public static final int BROADCAST_MSG_UP_DOWN_START = 1015;
    //版本检测
    //更新消息地址
   public static final String UPDATE_CHECK_URL = "http://api.cloud-storage.example/api/client/check_version?softname=Android&product=T1S";
    //网络检测地址
    public static final String IS_CONNECT_URL
            = "http://api.cloud-storage.example/api/client/is_connectable";
    //配置参数
    public static final String SP_KEY_IS_SHOW_FLOAT = "isShowFloatWindows";
    /**
     * These SP_KEY_ auto-upload and Wi-Fi keys use different strings from the IS_ keys further
     * down. A value saved under one set is not seen through the other.
     */
    public static final String SP_KEY_IS_AUTO_UP_VIDEO = "isAutoUpVideo";
    public static final String SP_KEY_IS_AUTO_UP_IMG = "isAutoUpImg";
    public static final String SP_KEY_IS_UP_WITH_WIFI = "isUploadWithWifi";
    public static final String SP_KEY_MSG_NOTIFY = "msg_notify";
    public static final String SP_KEY_LOCK_SCREEN_SET = "lockScreenSet_display";
    public static final String SP_KEY_VOICE_NOTIFY = "voice_notify";
    public static final String SP_KEY_SHACK_NOTIFY = "shack_notify";
    public static final String SP_KEY_UPDATA_MSG = "updata_msg";
    public static final String SP_KEY_TERMINAL_URL = "TerminalURL";
    public static final String IS_AUTO_BACK_UP_PHOTO = "isBackUpPhoto";
    public static final String IS_AUTO_BACK_UP_VIDEO = "isBackUpVideo";
    public static final String IS_AUTO_UP_WITH_WIFI = "isUpWithWifi";
    public static final String IS_OPEN_FLOAT_WINDOW = "isOpenFloatWindow";
     //上传保存路径
    public static final String SP_KEY_UP_MUSIC_CLOUD_PATH = "upMusiclCloudPath";        //上传音频云路径
    /**
     * Upload destinations are kept under one key per media kind: music just above, then video,
     * image and document. The key strings are used exactly as spelled, so changing one loses any
     * value already saved under the old text.
     */
    public static final String SP_KEY_UP_VIDEO_CLOUD_PATH = "upVideolCloudPath";
    public static final String SP_KEY_UP_IMG_CLOUD_PATH = "upImglCloudPath";
    public static final String SP_KEY_UP_DOC_CLOUD_PATH = "upDoclCloudPath";



    public static final String SP_KEY_SEND_TO_CLOUD_PATH="send2CloudPath";
    //flag login
    // 网络错误 -3
    public static final int FLAG_NET_OFF_LINE = -3;
    // 用户密码错误5
    public static final int FLAG_USER_PWD_ERR = -5;
    // 网点没有联网 -4
    public static final int FLAG_CLOUD_CONNECT_ERR = -4;
    // 登录成功
    public static final int FLAG_USER_STATUS_LOGIN = -1;
    // 登录中
    public static final int FLAG_USER_STATUS_LOGIN_ING = -2;
    // 设备没连接上网络
    public static final int FLAG_CLOUD_OFF_LINE = -6;
    // 网速太差
    public static final int FLAG_NET_POOR=-7 ;
    // wifi is off
    public static final int FLAG_WIFI_OFF_LINE = -9;
    // login offf
    public static final int FLAG_USER_STATUS_OFF_LINE = -10;
    // firmversion too low
    public static final int FLAG_FIRMVER_LOW = -11;
    // storage is usb
    public static final int FLAG_STORAGE_USB = -12;
    // no storage
    public static final int FLAG_STORAGE_NULL = -13;
    // storage is hard disk
    public static final int FLAG_STORAGE_HARD = -14;
    // 发送Activity界面登陆后回到 Main 界面
    public static final int SEND_ACTIVITY_2_LOGIN_MAIN = 2;
    // 切换用户后发送Activity界面登陆后回到 Main 界面
    public static final int SWITCH_USER_2_LOGIN_MAIN = 1;

}
