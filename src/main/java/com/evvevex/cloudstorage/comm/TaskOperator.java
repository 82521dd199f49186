/*
 * Keeps six in-memory queues of FileBean transfer tasks and routes each bean to a queue by its
 * integer file status. The six queues are pending, failed and finished, each for uploads and for
 * downloads. taskInit rebuilds the queues from one user's database rows, and addTask and
 * removeTask put beans in or take them out by status. updataTaskStatus moves a bean from its old
 * status's queue to its new one and updates its row. The queues are shared static lists that the
 * methods lock while iterating, and duplicates are found by user name plus file name, not by
 * object identity.
 */
package com.evvevex.cloudstorage.comm;

import android.content.Intent;

import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.imgloader.utils.FileHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

/**
 * 用于任务管理 缓存 上传任务/下载任务.下载完成/上传完成
 *
 */
public class TaskOperator {
	private static final String T = "TaskOperator";

	/**
	 * Finished downloads; addTask fills it for status 1006, and cancelTask(1006) drains it.
	 */
	private static List<FileBean> downOverTasks;

	/**
	 * Pending and active downloads: statuses 1012, 1009 and 1002, plus 1004, 1010 and 1011, which
	 * are also mirrored into downFailTasks.
	 */
	private static List<FileBean> downTasks;

	/**
	 * Failed downloads, added alongside downTasks for statuses 1004, 1010 and 1011; cleared by
	 * cancelTask(2) and taskInit.
	 */
	private static List<FileBean> downFailTasks;

	/**
	 * Finished uploads, holding status 1005 items.
	 */
	private static List<FileBean> uploadOverTasks;

	/**
	 * Pending, active and failed uploads: statuses 1000, 1001, 1003, 1007 and 1008 all land here.
	 */
	private static List<FileBean> uploadTasks;

	/**
	 * Only ever cleared here; addTask never places an item in it.
	 */
	private static List<FileBean> uploadFailedTasks;

	static {
		// synchronizedList guards single calls, but iterating still needs a lock on the list
		// itself, which is why the methods below wrap their loops in synchronized blocks on these
		// same objects.
		downOverTasks = Collections.synchronizedList(new ArrayList<FileBean>());
		downTasks = Collections.synchronizedList(new ArrayList<FileBean>());
		downFailTasks = Collections.synchronizedList(new ArrayList<FileBean>());
		uploadOverTasks = Collections.synchronizedList(new ArrayList<FileBean>());
		uploadTasks = Collections.synchronizedList(new ArrayList<FileBean>());
		uploadFailedTasks = Collections.synchronizedList(new ArrayList<FileBean>());
	}

	/**
	 * 任务初始化
	 */
	public static void taskInit(String userName) {

		// 清除所有队列，再加载
		List<FileBean> files = SysApp.getDbUtil().queryFileByUserName(userName);
		// The queues are emptied even when the query returns nothing, so switching users leaves no
		// stale tasks behind.
		downTasks.clear();
		downFailTasks.clear();
		downOverTasks.clear();

		uploadTasks.clear();
		uploadFailedTasks.clear();
		uploadOverTasks.clear();

		if (files != null && files.size() > 0) {
			synchronized (files) {

				for (FileBean fb : files) {
					if(fb == null){
						continue ;
					}
					// Uploads that were running or failed (1003, 1008, 1001) are reset to 1000, so
					// after a restart they queue again instead of showing a stale state.
					if (fb.getFileStatus() == 1003 || fb.getFileStatus() == 1008
							|| fb.getFileStatus() == 1001) {
						fb.setFileStatus(1000);
					}
					// Likewise, download states 1004, 1010 and 1002 become 1012. For example, a
					// row saved as 1010 reloads as 1012 into downTasks only, not into
					// downFailTasks.
					if (fb.getFileStatus() == 1004 || fb.getFileStatus() == 1010
							|| fb.getFileStatus() == 1002) {
						fb.setFileStatus(1012);
					}
					// isSaveDB is false because these beans came from the database. A bean whose
					// status is 1000 is accepted by addTask only if its local file exists and is
					// non-empty.
					addTask(fb, false);
				}
			}
		}
	}

	/**
	 * 只返回列表中的任务数，不会把任务加入队列
	 * 
	 * @param taskListToLoad
	 *            任务列表
	 * @return 列表中的任务数，列表为空时返回 0
	 */
	public static int addTaskList(List<FileBean> taskListToLoad) {
		int taskCount = 0;

		List<FileBean> above10 = Collections.synchronizedList(new ArrayList<FileBean>());
		if (taskListToLoad != null && taskListToLoad.size() > 0) {
			synchronized (above10) {
				taskListToLoad.get(0).getFileStatus();
			}
			// The result is just the list size: three beans give 3, and a null or empty list gives
			// 0.
			taskCount = taskListToLoad.size();
			
		}
		return taskCount;
	}

	/**
	 * 向任务缓存队列中添加任务，
	 * 
	 * @param addItem
	 *            需要添加的 item
	 * @param isSaveDB
	 *            是否需要立即保存到本地数据库， true 立即保存
	 * @return 1 插入成功, -1 已在队列中或状态无对应队列, 0 未满足添加条件
	 */
	public static int addTask(FileBean addItem, boolean isSaveDB) {
		int result = -1;
		if (addItem == null) {
			return 0;
		}

		// Status decides both whether the item is accepted and which queue receives it.
		int status = addItem.getFileStatus();

		// Because && binds tighter than ||, the item passes when its status is one of the listed
		// codes, or when a file exists at its absolute path with size above zero, whatever its
		// status. A status-1000 upload therefore passes only through the file check.
		if (addItem != null && status == 2 || status == 1004 || status == 1011
				|| status == 1010 || status == 1006 || status == 1009
				|| status == 1002 || status == 1012
				|| (addItem != null && FileHelper.fileIsExist(addItem.getAbsPath()) && FileHelper.getFileSize(addItem.getAbsPath()) > 0)) {// 针对正在下载的，以及下载完成的 文件，可以强制启动下载
			status = addItem.getFileStatus();
			// contains and remove compare userName with equals, so a bean must carry a user name
			// before it is queued. The current user is preferred; otherwise the name stored under
			// the "login.user" preference is used.
			if (addItem.getUserName() == null) {
				if (SysApp.getCurrentUser() == null) {
					Object obj = SysApp.getSp().get("login.user");
					if (obj != null) {
						addItem.setUserName(String.valueOf(obj));
					}
				} else {
					addItem.setUserName(SysApp.getCurrentUser());
				}
			}

			// Status 2 passes the check above but has no case here, so it returns -1 and nothing
			// is saved.
			switch (status) {
			case 1012:
				synchronized (downTasks) {
					if (!contains(downTasks, addItem)) {
						downTasks.add(addItem);
						result = 1;
					} else {
						return -1;
					}
				}
				break;
			case 1009:
				synchronized (downTasks) {
					if (!contains(downTasks, addItem)) {
						downTasks.add(addItem);
						result = 1;
					} else {
						return -1;
					}
				}
				break;
			case 1002:
				synchronized (downTasks) {
					if (!contains(downTasks, addItem)) {
						downTasks.add(addItem);
						result = 1;
					} else {
						return -1;
					}
				}
				break;
			case 1006:
				synchronized (downOverTasks) {
					if (!contains(downOverTasks, addItem)) {
						downOverTasks.add(addItem);
						result = 1;
					} else {
						return -1;
					}
				}
				break;
			// A 1004 item goes into both downFailTasks and downTasks; an existing downFailTasks
			// entry does not stop it from being added to downTasks.
			case 1004:
				synchronized (downFailTasks) {
					if (!contains(downFailTasks, addItem)) {
						downFailTasks.add(addItem);
					}
				}
				synchronized (downTasks) {
					if (!contains(downTasks, addItem)) {
						downTasks.add(addItem);
						result = 1;
					} else {
						return -1;
					}
				}
				break;
			// Like 1004, an existing downFailTasks entry does not stop the item from being added
			// to downTasks.
			case 1011:
			case 1010:
				if (!contains(downFailTasks, addItem)) {
					downFailTasks.add(addItem);
				}
				synchronized (downTasks) {
					if (!contains(downTasks, addItem)) {
						downTasks.add(addItem);
						result = 1;
					} else {
						return -1;
					}
				}
				break;
			case 1000:
				synchronized (uploadTasks) {
					if (!contains(uploadTasks, addItem)) {
						uploadTasks.add(addItem);
						result = 1;
					} else {
						return -1;
					}
				}
				break;
			case 1001:
				synchronized (uploadTasks) {
					if (!contains(uploadTasks, addItem)) {
						uploadTasks.add(addItem);
						result = 1;
					} else {
						return -1;
					}
				}
				break;
			case 1007:
				synchronized (uploadTasks) {
					if (!contains(uploadTasks, addItem)) {
						uploadTasks.add(addItem);
						result = 1;
					} else {
						return -1;
					}
				}
				break;
			case 1005:
				synchronized (uploadOverTasks) {
					if (!contains(uploadOverTasks, addItem)) {
						uploadOverTasks.add(addItem);
						result = 1;
					} else {
						return -1;
					}
				}
				break;
			case 1003:
				synchronized (uploadTasks) {
					if (!contains(uploadTasks, addItem)) {
						uploadTasks.add(addItem);
						result = 1;
					} else {
						return -1;
					}
				}
				break;
			case 1008:
				synchronized (uploadTasks) {
					if (!contains(uploadTasks, addItem)) {
						uploadTasks.add(addItem);
						result = 1;
					} else {
						return -1;
					}
				}
				break;
			default:
			}
			// The row is written only when the bean was newly queued. A duplicate (-1) or an
			// unhandled status never reaches the database here.
			if (isSaveDB && result == 1) {
				// 插入数据库
				SysApp.getDbUtil().insertOperation(addItem);
			}
			return result;
		}
		return 0;
	}

	/** 根据状态，从某一个待处理队列中删除 对应对象
	 * 
	 * @param rmIem
	 *            要从对应队列中删除的实体Bean
	 * @param isDbAlsoDelete
	 *            true 从数据库中删除对应task, false 不从数据库中删除
	 */
	public static void removeTask(FileBean rmIem, boolean isDbAlsoDelete) {
		// rmIem must be non-null. Statuses without a case, such as 1010 and 1011, leave every
		// queue untouched, but the database delete below still runs when requested.
		int status = rmIem.getFileStatus();
		switch (status) {
		case 1:
			synchronized (uploadTasks) {
				remove(uploadTasks, rmIem);
			}
			break;
		case 1000:
			synchronized (uploadTasks) {
				remove(uploadTasks, rmIem);
			}
			break;
		case 1001:
			synchronized (uploadTasks) {
				remove(uploadTasks, rmIem);
			}
			break;
		case 1004:
			synchronized (downTasks) {
				remove(downTasks, rmIem);
			}
			break;
		case 1012:
			synchronized (downTasks) {
				remove(downTasks, rmIem);
			}
			break;
		case 1006:
			synchronized (downOverTasks) {
				remove(downOverTasks, rmIem);
			}
			break;
		case 1009:
			synchronized (downTasks) {
				remove(downTasks, rmIem);
			}
			break;
		case 1002:
			synchronized (downTasks) {
				remove(downTasks, rmIem);
			}
			break;
		case 1003:
			synchronized (uploadTasks) {
				remove(uploadTasks, rmIem);
			}
			break;
		case 1005:
			synchronized (uploadOverTasks) {
				remove(uploadOverTasks, rmIem);
			}
			break;
		case 1008:
			synchronized (uploadTasks) {
				remove(uploadTasks, rmIem);
			}
			break;
		case 1007:
			synchronized (uploadTasks) {
				remove(uploadTasks, rmIem);
			}
			break;
		default:
			break;
		}
		// The database delete does not depend on whether a queue entry was actually found and
		// removed.
		if (isDbAlsoDelete) {
			SysApp.getDbUtil().deleteOperation(rmIem);
		}

	}

	/**
	 * @param taskStatus
	 *            用来表示要获取的 任务 种类
	 * @return 返回对应 任务列表 对象对象
	 */
	public static List<FileBean> getTask(int taskStatus) {
		// Returns the live shared list, not a copy, so callers that change it change the queue.
		// uploadFailedTasks is never returned, and any other code gives null.
		switch (taskStatus) {
		case 1:
			return uploadTasks;
		case 1001:
			return uploadTasks;
		case 1005:
			return uploadOverTasks;
		case 2:
			return downTasks;
		case 1002:
			return downTasks;
		case 1004:
			return downFailTasks;
		case 1006:
			return downOverTasks;
		default:
			break;
		}

		return null;
	}

	/**
	 * @param taskStatus
	 *            任务队列的 状态
	 * @param filesq
	 *            这个暂时不需要传递
	 * 
	 *            根据不同的 任务状态 停止 所有的任务，停止任务之后，任务从数据库中删除， 机器下次启动后不再加载该任务
	 */
	public static void cancelTask(int taskStatus, List<FileBean> filesq) {
		// filesq is not read. For status 1, rows are deleted only for beans in an upload state,
		// and then both upload queues are emptied.
		if (taskStatus == 1) {
			List<FileBean> fileBeans = getTask(1);
			synchronized (uploadTasks) {
				for (FileBean bean : fileBeans) {
					if (bean.getFileStatus() == 1000 || bean.getFileStatus() == 1001
							|| bean.getFileStatus() == 1007 || bean.getFileStatus() == 1003
							|| bean.getFileStatus() == 1008) {
						SysApp.getDbUtil().deleteOperation(bean);// 从本地存储中删除
					}
				}
			}
			synchronized (uploadTasks) {
				uploadTasks.clear();
				uploadFailedTasks.clear();
			}
		}
		// Download cancel: rows for the six download states are deleted, and then downTasks and
		// downFailTasks are both cleared.
		if (taskStatus == 2) {
			List<FileBean> fileBeans = getTask(2);
			synchronized (downTasks) {
				for (FileBean bean : fileBeans) {
					if (bean.getFileStatus() == 1012 || bean.getFileStatus() == 1002
							|| bean.getFileStatus() == 1009
							|| bean.getFileStatus() == 1004
							|| bean.getFileStatus() == 1011
							|| bean.getFileStatus() == 1010) {
						SysApp.getDbUtil().deleteOperation(bean);// 从本地存储中删除
					}
				}
			}
			synchronized (downTasks) {
				downTasks.clear();
				downFailTasks.clear();
			}

		}
		if (taskStatus == 1005) {
			// fileBeans is uploadOverTasks itself, so removeAll empties it; the database rows are
			// deleted first.
			List<FileBean> fileBeans = getTask(1005);
			synchronized (uploadOverTasks) {
				for (FileBean loopTemp : fileBeans) {
					if (loopTemp.getFileStatus() == 1005) {
						SysApp.getDbUtil().deleteOperation(loopTemp);
					}
				}
				uploadOverTasks.removeAll(fileBeans);
			}
		}

		if (taskStatus == 1006) {
			// fileBeans is downOverTasks itself, so removeAll empties the queue after each 1006
			// row has been deleted.
			List<FileBean> fileBeans = getTask(1006);
			synchronized (downOverTasks) {
				for (FileBean loopTemp : fileBeans) {
					if (loopTemp.getFileStatus() == 1006) {
						SysApp.getDbUtil().deleteOperation(loopTemp);
					}
				}

			}
			synchronized (downOverTasks) {
				downOverTasks.removeAll(fileBeans);
			}
		}
	}

	/**
	 * @param tempBean
	 *            需要更新的 转态Bean 当 之前的任务状态结束时（上传成功、下载成功、上传失败、下载失败），需要调用本方法进行转态更新 1 从之前的 任务缓存队列中删除
	 *            - fromCache2 从本地数据库更新
	 */
	public static void updataTaskStatus(FileBean tempBean, int oldStatus) {

		// The incoming bean's user name is overwritten with the current user so that contains
		// matches it against queued entries.
		tempBean.setUserName(SysApp.getCurrentUser());// 避免 userName 为 null

		// A probe bean carrying the old status lets removeTask pick the queue the task was in.
		// Matching there uses only file name and user name, so the other fields are not needed.
		FileBean fileBean = new FileBean();
		fileBean.setUserName(SysApp.getCurrentUser());
		fileBean.setFileName(tempBean.getFileName());
		fileBean.setFileType(tempBean.getFileType());
		fileBean.setAbsPath(tempBean.getAbsPath());
		fileBean.setFileStatus(oldStatus);

		// Removal must come before addTask. Otherwise contains would find the old entry with the
		// same name and user, and addTask would return -1 without queueing the new state.
		removeTask(fileBean, false);

		addTask(tempBean, false);
		// The row is updated even if addTask declined the bean.
		SysApp.getDbUtil().updataOperation(tempBean);
	}

	/**
	 * 启动 失败的任务
	 */
	public static void activateFailTask() {
		List<FileBean> upFailTasks = getTask(1);
		// This local list shadows the field and is never null, so the download block below always
		// runs.
		List<FileBean> downFailTasks = Collections.synchronizedList(new ArrayList<FileBean>());

		if (upFailTasks != null) {
			synchronized (uploadTasks) {
				for (FileBean loopItem : uploadTasks) {
					// Failed uploads (1003 and 1008) go back to 1000 and are persisted one by one.
					// Only statuses change, so iterating with for-each over the locked list is
					// fine.
					if (loopItem.getFileStatus() == 1003) {
						uploadTasks.get(uploadTasks.indexOf(loopItem)).setFileStatus(1000);

						SysApp.getDbUtil().updataOperation(loopItem);
					}
					if (loopItem.getFileStatus() == 1008) {
						uploadTasks.get(uploadTasks.indexOf(loopItem)).setFileStatus(1000);
						SysApp.getDbUtil().updataOperation(loopItem);
					}

				}
			}
		}

		if (downFailTasks != null) {
			synchronized (downTasks) {
				List<FileBean> tasks = getTask(2);
				// getTask(2) returns downTasks, so this loop walks the same list it is locked on.
				for (int i = 0; i < tasks.size(); i++) {
					FileBean loopItem = tasks.get(i);
					// Download failures 1004, 1010 and 1011 are reset to 1012 and saved. The
					// checks run in sequence, and a reset item no longer matches the later checks.
					if (loopItem.getFileStatus() == 1004) {
						downTasks.get(downTasks.indexOf(loopItem)).setFileStatus(1012);
						SysApp.getDbUtil().updataOperation(loopItem);
					}
					if (loopItem.getFileStatus() == 1010) {
						downTasks.get(downTasks.indexOf(loopItem)).setFileStatus(1012);
						SysApp.getDbUtil().updataOperation(loopItem);
					}
					if (loopItem.getFileStatus() == 1011) {
						downTasks.get(downTasks.indexOf(loopItem)).setFileStatus(1012);
						SysApp.getDbUtil().updataOperation(loopItem);
					}
				}
			}
		}
	}

	public static void uping2Ready() {
	}

	/**
	 * 按文件名和用户名从队列中删除对应任务
	 * 
	 * @param tasks
	 * @param filebean
	 * @return 队列中有 null 项或 filebean 为 null 时返回 false
	 */
	private static boolean remove(List<FileBean> tasks, FileBean filebean) {
		// Every entry matching both the file name and the user name is removed, not just the
		// first. For example, two queued beans named "a.jpg" for the same user are both dropped.
		synchronized (tasks) {
			for (Iterator<FileBean> iter = tasks.iterator(); iter.hasNext();) {
				FileBean fb = iter.next();

				// The first null entry ends the scan with false, even if matching items follow it.
				if (fb == null || filebean == null) {
					return false;
				}
				// Entries with a null file name are skipped, as is everything when the probe's own
				// file name is null.
				if (fb.getFileName() != null && filebean.getFileName() != null) {
					if (fb.getFileName().equals(filebean.getFileName()) && fb.getUserName().equals(filebean.getUserName())) {
						iter.remove();
					}
				}
			}
		}
		return true;
	}

	/** 按用户名和文件名判断队列中是否已有该任务
	 * 
	 * @param filebeans
	 * @param file
	 * @return
	 */
	private static boolean contains(List<FileBean> filebeans, FileBean file) {
		boolean result = false;
		try {
			synchronized (filebeans) {
				for (Iterator<FileBean> iter = filebeans.iterator(); iter.hasNext();) {
					FileBean fb = iter.next();
					// Matches on user name and file name only, so a bean with a different path but
					// the same name counts as present.
					if (fb.getUserName().equals(file.getUserName()) && fb.getFileName().equals(file.getFileName())) {
						result = true;
						break;
					}
				}
			}
		} catch (ConcurrentModificationException e) {
			// If the list changes during the scan, the answer found so far is returned, which is
			// false unless a match was already seen.
			return result;
		}
		return result;
	}
	
	/**
	 *  发送广播通知界面刷新上传/下载列表
	 */
	private static void updataUI() {
		// The same intent is sent twice: first with status 1002, then with that extra replaced by
		// 1001. Receivers of this action get one broadcast for each code.
		Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_ACT_RECEIVER");
		intent.putExtra("status", 1002);
		SysApp.getAppContext().sendBroadcast(intent);
		intent.putExtra("status", 1001);
		SysApp.getAppContext().sendBroadcast(intent);
	}

}
