/*
 * Keeps the upload and download tasks for the current user in four shared static lists: pending
 * uploads, finished uploads, pending downloads and finished downloads. The list a task goes into
 * is chosen by its integer file status, and the database from SysApp.getDbUtil() holds the same
 * records. taskInit rebuilds the lists from the database, and addTask and removeTask route each
 * bean into or out of a list by status, using contains as the test for a duplicate. A status
 * change goes through updateTaskStatus, which removes the entry under its old status and adds it
 * under the new one. Workers take the first entry with status 1000 or 1012, while pauseAllTask and
 * restartAllTask rewrite statuses in bulk on a single background thread.
 */
package com.evvevex.cloudstorage.managers;

import android.content.Intent;
import android.text.TextUtils;

import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.imgloader.utils.FileHelper;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskManager {
	private static final String T = "TaskOperator";
	/**
	 * Holds beans whose status is 1006; addTask puts no other status here.
	 */
	private static List<FileBean> downOverTasks = Collections
			.synchronizedList(new LinkedList<FileBean>());
	/**
	 * Holds pending downloads, which addTask accepts with status 1002, 1004, 1009, 1010, 1011 or
	 * 1012.
	 */
	private static List<FileBean> downTasks = Collections
			.synchronizedList(new LinkedList<FileBean>());
	/**
	 * Holds beans whose status is 1005.
	 */
	private static List<FileBean> uploadOverTasks = Collections
			.synchronizedList(new LinkedList<FileBean>());
	/**
	 * Holds pending uploads, which addTask accepts with status 1000, 1001, 1003, 1007 or 1008.
	 */
	private static List<FileBean> uploadTasks = Collections
			.synchronizedList(new LinkedList<FileBean>());
	/**
	 * Each entry maps ADD_FLAG or REMOVE_FLAG to a map from bean to a database flag;
	 * executeQueueTask replays the entries and then empties the list.
	 */
	private static List<Map> tasksQueue = new ArrayList<Map>();
	private static CommonLog log = LogFactory.createLog(T);
	private static boolean isOperating = false;
	private static final int ADD_FLAG = 1;
	private static final int REMOVE_FLAG = 2;
	/**
	 * With a single thread, pause and restart jobs run one at a time in the order they were
	 * submitted, so two bulk rewrites never overlap.
	 */
	private static ExecutorService executor = Executors
			.newSingleThreadExecutor();
	/**
	 * One shared Intent; pauseAllTask sets its "status" extra just before each broadcast.
	 */
	private static final Intent serviceIntent = new Intent(
			"com.evvevex.homedisk.DOWN_UP_RECEIVER");
	private TaskCallback taskCallback;

	/**
	 * Clears all four lists first, so a user with no records ends up with empty lists rather than
	 * another user's tasks. Each record is then rewritten to 1000 or 1012 where needed and handed
	 * to addTask. For example, a record with status 1004 becomes 1012 and lands in downTasks.
	 */
	public static void taskInit(String userName) {

		List<FileBean> fileBeans = SysApp.getDbUtil().queryFileByUserName(
				userName);
		downTasks.clear();
		downOverTasks.clear();
		uploadTasks.clear();
		uploadOverTasks.clear();

		if (fileBeans == null || fileBeans.size() <= 0) {
			return;
		}
		synchronized (fileBeans) {
			for (FileBean fileBean : fileBeans) {
				if (fileBean == null) {
					continue;
				}
				// unfinished uploads are queued again as ready
				if (fileBean.getFileStatus() == 1003
						|| fileBean.getFileStatus() == 1008
						|| fileBean.getFileStatus() == 1
						|| fileBean.getFileStatus() == 1001) {
					// An upload reset to 1000 is still dropped by addTask if its source file is
					// missing or empty, so it stays in the database but not in memory.
					fileBean.setFileStatus(1000);
					addTask(fileBean, false);
					continue;
				}
				if (fileBean.getFileStatus() == 1000
						|| fileBean.getFileStatus() == 1007
						|| fileBean.getFileStatus() == 1005) {
					addTask(fileBean, false);
					continue;
				}

				// unfinished downloads are queued again as ready
				if (fileBean.getFileStatus() == 1004
						|| fileBean.getFileStatus() == 1010
						|| fileBean.getFileStatus() == 2
						|| fileBean.getFileStatus() == 1002) {
					fileBean.setFileStatus(1012);
					addTask(fileBean, false);
					continue;
				}
				if (fileBean.getFileStatus() == 1012
						|| fileBean.getFileStatus() == 1006
						|| fileBean.getFileStatus() == 1009) {
					addTask(fileBean, false);
					continue;
				}

			}
			// Writes the rewritten statuses back; only the pending lists are written, since the
			// finished lists keep their stored status.
			SysApp.getDbUtil().updateOperationBatch(uploadTasks);
			SysApp.getDbUtil().updateOperationBatch(downTasks);
		}
	}

	/**
	 * Sets every bean to the same status and counts the beans for which addTask returns 1 (added)
	 * or 2 (already present). For example, three beans where one is a duplicate and one has a
	 * missing source file give 2. With isInsertDB the whole batch is inserted, rejected beans
	 * included, and taskInit then rebuilds every list from the database.
	 */
	public static int addTaskList(List<FileBean> fileBeans, boolean isInsertDB,
			int status) {
		int addSuccessNum = 0;
		for (FileBean file : fileBeans) {
			file.setFileStatus(status);
			if (addTask(file, false) >= 1)
				addSuccessNum++;
		}
		if (isInsertDB) {
			SysApp.getDbUtil().inertOperationBatch(fileBeans);
			taskInit(SysApp.getCurrentUser());

		}
		return addSuccessNum;
	}

	public static boolean isOperTask() {
		return isOperating;
	}

	/**
	 * Returns 0 for a null bean or for an upload status whose source file is absent or empty. It
	 * returns 1 when the bean is added, 2 when contains finds a match, and -1 when the status has
	 * no list. Status 1 passes the file check but reaches the default branch, so it gives -1.
	 */
	public static int addTask(FileBean fileBean, boolean isInsertDB) {
		int result = -1;

		if (fileBean != null) {
			int status = fileBean.getFileStatus();
			// upload tasks need an existing, non-empty source file
			if ((status == 1 || status == 1003 || status == 1008
					|| status == 1005 || status == 1007 || status == 1001
					|| status == 1000)
					&& !(FileHelper.fileIsExist(fileBean.getSourcePath())
							&& FileHelper.getFileSize(fileBean.getSourcePath()) > 0L)) {
				return 0;
			}
			// contains compares user names first, so the name is filled in before any lookup: from
			// the current user, or else from the saved "login.user" preference.
			if (fileBean.getUserName() == null) {
				if (SysApp.getCurrentUser() == null) {
					Object savedUser = SysApp.getSp().get("login.user");
					if (savedUser != null) {
						fileBean.setUserName(String.valueOf(savedUser));
					}
				} else {
					fileBean.setUserName(SysApp.getCurrentUser());
				}
			}
			switch (fileBean.getFileStatus()) {
			case 1008:
				synchronized (uploadTasks) {
					if (!contains(uploadTasks, fileBean)) {
						uploadTasks.add(fileBean);
						result = 1;
					} else {
						result = 2;
					}
				}
				break;
			case 1000:
				synchronized (uploadTasks) {
					if (!contains(uploadTasks, fileBean)) {
						uploadTasks.add(fileBean);
						result = 1;
					} else {
						result = 2;
					}
				}
				break;
			case 1002:
				synchronized (downTasks) {
					if (!contains(downTasks, fileBean)) {
						downTasks.add(fileBean);
						result = 1;
					} else {
						result = 2;
					}
				}
				break;
			case 1004:
				synchronized (downTasks) {
					if (!contains(downTasks, fileBean)) {
						downTasks.add(fileBean);
						result = 1;
					} else {
						result = 2;
					}
				}
				break;
			case 1003:
				synchronized (uploadTasks) {
					if (!contains(uploadTasks, fileBean)) {
						uploadTasks.add(fileBean);
						result = 1;
					} else {
						result = 2;
					}
				}
				break;
			case 1011:
			case 1010:
				synchronized (downTasks) {
					if (!contains(downTasks, fileBean)) {
						downTasks.add(fileBean);
						result = 1;
					} else {
						result = 2;
					}
				}
				break;
			case 1012:
				synchronized (downTasks) {
					if (!contains(downTasks, fileBean)) {
						downTasks.add(fileBean);
						result = 1;
					} else {
						result = 2;
					}
				}
				break;
			case 1009:
				synchronized (downTasks) {
					if (!contains(downTasks, fileBean)) {
						downTasks.add(fileBean);
						result = 1;
					} else {
						result = 2;
					}
				}
				break;
			case 1007:
				synchronized (uploadTasks) {
					if (!contains(uploadTasks, fileBean)) {
						uploadTasks.add(fileBean);
						result = 1;
					} else {
						result = 2;
					}
				}
				break;
			case 1001:
				synchronized (uploadTasks) {
					if (!contains(uploadTasks, fileBean)) {
						uploadTasks.add(fileBean);
						result = 1;
					} else {
						result = 2;
					}
				}
				break;
			case 1005:
				synchronized (uploadOverTasks) {
					if (!contains(uploadOverTasks, fileBean)) {
						uploadOverTasks.add(fileBean);
						result = 1;
					} else {
						result = 2;
					}
				}
				break;
			case 1006:
				synchronized (downOverTasks) {
					if (!contains(downOverTasks, fileBean)) {
						downOverTasks.add(fileBean);
						result = 1;
					} else {
						result = 2;
					}
				}
				break;
			default:
				break;
			}
			// Only a newly added bean is inserted, so a duplicate never creates a second database
			// row.
			if (isInsertDB && result == 1) {
				SysApp.getDbUtil().insertOperation(fileBean);
			}
			return result;
		}
		return 0;
	}

	private static void executeQueueTask() {
		// Runs each queued add with its stored database flag.
		for (Map taskCatch : tasksQueue) {
			if (taskCatch.get(ADD_FLAG) != null && taskCatch.get(ADD_FLAG) instanceof HashMap) {

				HashMap<FileBean, Boolean> task = (HashMap<FileBean, Boolean>) taskCatch
						.get(ADD_FLAG);
				Set<Map.Entry<FileBean, Boolean>> entries = task.entrySet();
				if (entries != null) {
					Iterator iterator = entries.iterator();
					while (iterator.hasNext()) {
						Map.Entry<FileBean, Boolean> entry = (Map.Entry<FileBean, Boolean>) iterator
								.next();
						FileBean key = entry.getKey();
						Boolean value = entry.getValue();
						addTask(key, value);
					}
				}

			} else if (taskCatch.get(REMOVE_FLAG) instanceof HashMap) {
				HashMap<FileBean, Boolean> task = (HashMap<FileBean, Boolean>) taskCatch
						.get(ADD_FLAG);
				Set<Map.Entry<FileBean, Boolean>> entries = task.entrySet();
				if (entries != null) {
					Iterator iterator = entries.iterator();
					while (iterator.hasNext()) {
						Map.Entry<FileBean, Boolean> entry = (Map.Entry<FileBean, Boolean>) iterator
								.next();
						FileBean key = entry.getKey();
						Boolean value = entry.getValue();
						removeTask(key, value);
					}
				}
			}
		}
		// Clearing after the replay keeps the same queued operations from being applied twice.
		tasksQueue.clear();
	}

	/**
	 * Chooses the list from the bean's current status and removes every matching entry, then
	 * optionally deletes the database row whether or not anything was in memory. It always returns
	 * 1. A status with no case, such as 2, touches no list.
	 */
	public static int removeTask(FileBean fileBean, boolean isDelDb) {

		switch (fileBean.getFileStatus()) {
		case 1008:
			synchronized (uploadTasks) {
				remove(uploadTasks, fileBean);
			}
			break;
		case 1000:
			synchronized (uploadTasks) {
				remove(uploadTasks, fileBean);
			}
			break;
		case 1002:
			synchronized (downTasks) {
				remove(downTasks, fileBean);
			}
			break;
		case 1004:
			synchronized (downTasks) {
				remove(downTasks, fileBean);
			}
			break;
		case 1003:
			synchronized (uploadTasks) {
				remove(uploadTasks, fileBean);
			}
			break;
		case 1012:
			synchronized (downTasks) {
				remove(downTasks, fileBean);
			}
			break;
		// 1009 and 1010 fall through to the following cases
		case 1009:
			synchronized (downTasks) {
				remove(downTasks, fileBean);
			}
		case 1010:
			synchronized (downTasks) {
				remove(downTasks, fileBean);
			}
		case 1011:
			synchronized (downTasks) {
				remove(downTasks, fileBean);
			}
			break;
		case 1007:
			synchronized (uploadTasks) {
				remove(uploadTasks, fileBean);
			}
			break;
		case 1:
		case 1001:
			synchronized (uploadTasks) {
				remove(uploadTasks, fileBean);
			}
			break;
		case 1005:
			synchronized (uploadOverTasks) {
				remove(uploadOverTasks, fileBean);
			}
			break;
		case 1006:
			synchronized (downOverTasks) {
				remove(downOverTasks, fileBean);
			}
			break;
		}
		if (isDelDb) {
			SysApp.getDbUtil().deleteOperation(fileBean);
		}
		return 1;
	}

	/**
	 * Returns the shared list itself, so a caller that iterates it should hold the list's lock.
	 * Types 1, 1000 and 1001 all give uploadTasks, and 2 and 1002 give downTasks. A type with no
	 * case, such as 1003, gives null.
	 */
	public static List<FileBean> getTask(int taskType) {
		List<FileBean> tasks = null;
		switch (taskType) {
		case 1:
			tasks = uploadTasks;
			return tasks;
		case 1001:
			tasks = uploadTasks;
			break;
		case 1000:
			tasks = uploadTasks;
			break;
		case 1005:
			tasks = uploadOverTasks;
			break;
		case 2:
			tasks = downTasks;
			break;
		case 1002:
			tasks = downTasks;
			break;
		case 1006:
			tasks = downOverTasks;
			break;
		}
		return tasks;
	}

	/**
	 * Types 1, 2 and 1006 delete the rows and clear the list. Type 1005 clears the finished-upload
	 * records in the database and sets each bean's backup type to -1, but the beans stay in
	 * uploadOverTasks. Any other value does nothing.
	 */
	public static void cancelTask(int taskType) {
		if (taskType == 1) {
			synchronized (uploadTasks) {
				SysApp.getDbUtil().deleteOperationBatch(uploadTasks);
				uploadTasks.clear();
			}
		}
		if (taskType == 2) {
			synchronized (downTasks) {
				SysApp.getDbUtil().deleteOperationBatch(downTasks);
				downTasks.clear();
			}
		}
		if (taskType == 1005) {
			SysApp.getDbUtil().clearUpOverRecord(uploadOverTasks);
			for (FileBean bean : uploadOverTasks) {
				bean.setBackUpType(-1);
			}
		}
		if (taskType == 1006) {
			SysApp.getDbUtil().deleteOperationBatch(downOverTasks);
			downOverTasks.clear();
		}
	}

	/**
	 * removeTask chooses the list by status, so the entry must be removed under lastStatus.
	 * Removing by the new status would search the wrong list when the move crosses lists, for
	 * example 1000 to 1005 (pending to finished upload). The copy carries the user, source path
	 * and key, which are all that contains compares.
	 */
	public static void updateTaskStatus(FileBean filebean, int lastStatus) {

		filebean.setUserName(SysApp.getCurrentUser());
		FileBean oldFilebean = new FileBean();
		oldFilebean.setUserName(SysApp.getCurrentUser());
		oldFilebean.setFileName(filebean.getFileName());
		oldFilebean.setFileType(filebean.getFileType());
		oldFilebean.setSourcePath(filebean.getSourcePath());
		oldFilebean.setKey(filebean.getKey());
		oldFilebean.setTargetpath(filebean.getTargetPath());
		oldFilebean.setFileStatus(lastStatus);
		// Removal comes before addTask; otherwise a bean that stays in the same list would be seen
		// as a duplicate and then removed.
		removeTask(oldFilebean, false);
		addTask(filebean, false);
		// The database gets the new status even if addTask rejected the bean.
		SysApp.getDbUtil().updateOperation(filebean);
	}

	/**
	 * Returns the earliest-added pending upload with status 1000, or null if there is none.
	 */
	public static FileBean getReadyUploadFile() {
		synchronized (uploadTasks) {
			Iterator<FileBean> iterator = uploadTasks.iterator();
			while (iterator.hasNext()) {
				FileBean task = iterator.next();
				if (task != null
						&& task.getFileStatus() == 1000) {
					return task;
				}
			}
			return null;
		}
	}

	/**
	 * Returns the earliest-added pending download with status 1012, or null if there is none.
	 */
	public static FileBean getReadyDownloadFile() {
		synchronized (downTasks) {
			Iterator<FileBean> iterator = downTasks.iterator();
			while (iterator.hasNext()) {
				FileBean task = iterator.next();
				if (task != null
						&& task.getFileStatus() == 1012) {
					return task;
				}
			}
			return null;
		}
	}

	/**
	 * Type 1002 searches downTasks and every other value searches uploadTasks. It returns the
	 * first bean whose status equals type exactly.
	 */
	public static FileBean getExecuteFileBean(int type) {

		List<FileBean> tasks = new ArrayList<FileBean>();
		if (type == 1002) {
			tasks = downTasks;
		} else {
			tasks = uploadTasks;
		}
		synchronized (tasks) {
			Iterator<FileBean> iterator = tasks.iterator();
			while (iterator.hasNext()) {
				FileBean task = iterator.next();
				if (task != null && task.getFileStatus() == type) {
					return task;
				}
			}
		}

		return null;
	}

	/**
	 * Puts 1003 and 1008 uploads back to 1000, and 1004, 1010 and 1011 downloads back to 1012,
	 * saving each bean as it changes. Statuses 1007 and 1009 are left alone here; restartAllTask
	 * resets them.
	 */
	public static void activateFailTask() {
		Iterator<FileBean> iterator;
		FileBean fb;
		if (uploadTasks != null) {

			synchronized (uploadTasks) {
				iterator = uploadTasks.iterator();
				while (iterator.hasNext()) {
					fb = iterator.next();
					if (fb.getFileStatus() == 1003) {
						fb.setFileStatus(1000);
						SysApp.getDbUtil().updateOperation(fb);
					}
					if (fb.getFileStatus() == 1008) {
						fb.setFileStatus(1000);
						SysApp.getDbUtil().updateOperation(fb);
					}

				}
			}
		}
		if (downTasks != null) {
			synchronized (downTasks) {
				iterator = downTasks.iterator();
				while (iterator.hasNext()) {
					fb = iterator.next();
					if (fb.getFileStatus() == 1004) {
						fb.setFileStatus(1012);
						SysApp.getDbUtil().updateOperation(fb);
					}
					if (fb.getFileStatus() == 1010) {
						fb.setFileStatus(1012);
						SysApp.getDbUtil().updateOperation(fb);
					}
					if (fb.getFileStatus() == 1011) {
						fb.setFileStatus(1012);
						SysApp.getDbUtil().updateOperation(fb);
					}
				}
			}
		}

	}

	/**
	 * Receives 0 from pauseAllTask and restartAllTask once the rewritten statuses are saved.
	 */
	public static interface TaskCallback {
		void executeResult(int flag);
	}

	/**
	 * Type 1 resets 1007, 1003 and 1008 uploads to 1000, and any other type resets 1009, 1004,
	 * 1010 and 1011 downloads to 1012. The callback runs on the executor thread, is called without
	 * a null check, and is invoked after the batch update.
	 */
	public static void restartAllTask(final int taskType,
			final TaskCallback mTaskCallback) {

		// stopExecutor leaves the executor shut down, so a new one is created to keep later jobs
		// from being rejected.
		if (executor.isShutdown()) {
			executor = Executors.newSingleThreadExecutor();
		}

		if (taskType == 1) {
			executor.submit(new Runnable() {

				@Override
				public void run() {
					synchronized (uploadTasks) {
						for (FileBean file : uploadTasks) {
							if (file.getFileStatus() == 1007
									|| file.getFileStatus() == 1003
									|| file.getFileStatus() == 1008) {
								file.setFileStatus(1000);
							}
						}
					}
					SysApp.getDbUtil().updateOperationBatch(uploadTasks);
					mTaskCallback.executeResult(0);
				}
			});

		} else {
			executor.submit(new Runnable() {
				@Override
				public void run() {
					synchronized (downTasks) {
						for (FileBean file : downTasks) {
							if (file.getFileStatus() == 1009
									|| file.getFileStatus() == 1004
									|| file.getFileStatus() == 1010
									|| file.getFileStatus() == 1011) {
								file.setFileStatus(1012);
							}
						}
					}
					SysApp.getDbUtil().updateOperationBatch(downTasks);
					mTaskCallback.executeResult(0);
				}
			});
		}
	}

	/**
	 * The broadcast goes out on the caller's thread before the statuses change, with extra 1013
	 * for uploads and 1003 for downloads. Uploads at 1000 or 1001 then become 1007, and downloads
	 * at 1002 or 1012 become 1009. getReadyUploadFile and getReadyDownloadFile stop returning them
	 * until a restart.
	 */
	public static void pauseAllTask(final int taskType,
			final TaskCallback mTaskCallback) {
		if (executor.isShutdown()) {
			executor = Executors.newSingleThreadExecutor();
		}
		if (taskType == 1) {
			serviceIntent.putExtra("status", 1013);
			SysApp.getAppContext().sendBroadcast(serviceIntent);
			executor.submit(new Runnable() {
				@Override
				public void run() {
					synchronized (uploadTasks) {
						for (FileBean file : uploadTasks) {
							if (file.getFileStatus() == 1001
									|| file.getFileStatus() == 1000)
								file.setFileStatus(1007);
						}
					}
					SysApp.getDbUtil().updateOperationBatch(uploadTasks);
					mTaskCallback.executeResult(0);
				}
			});

		} else {
			serviceIntent.putExtra("status", 1003);
			SysApp.getAppContext().sendBroadcast(serviceIntent);
			executor.submit(new Runnable() {
				@Override
				public void run() {
					synchronized (downTasks) {
						for (FileBean file : downTasks) {
							if (file.getFileStatus() == 1002
									|| file.getFileStatus() == 1012)
								file.setFileStatus(1009);
						}
					}
					SysApp.getDbUtil().updateOperationBatch(downTasks);
					mTaskCallback.executeResult(0);
				}
			});
		}
	}

	/**
	 * shutdownNow interrupts a running job and drops any queued ones; the next pause or restart
	 * call creates a fresh executor.
	 */
	public static void stopExecutor() {
		if (executor != null)
			executor.shutdownNow();
	}

	/**
	 * Removes every entry that contains counts as the same task, not just the first. Returns false
	 * at the first null element or when filebean is null, and true otherwise even if nothing
	 * matched.
	 */
	private static boolean remove(List<FileBean> tasks, FileBean filebean) {
		synchronized (tasks) {
			Iterator<FileBean> iter = tasks.iterator();
			while (iter.hasNext()) {
				FileBean fb = iter.next();
				if (fb == null || filebean == null)
					return false;

				// Wrapping the entry in a one-element list reuses the matching rule in contains
				// for a single pair.
				if (contains(Collections.singletonList(fb), filebean)) {
					iter.remove();
					log.i("del filename:" + fb.getFileName());
				}
			}
			synchronized (downTasks) {
				for (FileBean fb : downTasks) {
					log.e("fail name22:" + fb.getFileName() + "file status:"
							+ fb.getFileStatus());
				}
			}
		}
		return true;
	}

	/**
	 * Two beans match when they have the same user name and either the same source path, or, when
	 * file has no source path, the same non-empty key. For example, two beans with empty source
	 * paths and the key "a" match, while an empty key on either side never matches.
	 */
	private static boolean contains(List<FileBean> filebeans, FileBean file) {
		try {
			synchronized (filebeans) {
				Iterator<FileBean> iterator = filebeans.iterator();
				while (iterator.hasNext()) {
					FileBean fb = iterator.next();
					if (fb.getUserName().equals(file.getUserName())) {
						if (TextUtils.isEmpty(file.getSourcePath())) {
							if (TextUtils.isEmpty(fb.getKey())
									|| TextUtils.isEmpty(file.getKey())) {
								continue;
							}
							if (fb.getKey().equals(file.getKey())) {
								return true;
							}
						} else {
							if (fb.getSourcePath().equals(file.getSourcePath()))
								return true;
						}
					}
				}
				return false;
			}
		} catch (ConcurrentModificationException e) {
			return false;
		}
	}
}
