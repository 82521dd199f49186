/*
 * Watches a directory tree for new photos and videos and hands them to AutoBackUpTask for upload.
 * startWatching walks the tree once, from mPath down, and starts one SingleFileObserver per
 * directory. Each child forwards its events, with the full path, to the outer onEvent. onEvent
 * records photo and video paths on CREATE and uploads them on CLOSE_WRITE, or uploads them at once
 * on MOVED_TO, with type 3 for video and 4 for photo; each kind is gated by its SysApp backup
 * flag. stopWatching stops the children, after which a later startWatching rescans the tree.
 */
package com.evvevex.cloudstorage.utils;

import android.content.Context;
import android.os.FileObserver;
import android.util.Log;

import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.tasks.AutoBackUpTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class MultiFileObserver extends FileObserver{
    /**
     * Mask given to every per-directory observer. It has no ACCESS, ATTRIB, CLOSE_NOWRITE or OPEN
     * bits, so those cases in onEvent are not reached through the children.
     */
    public static int CHANGES_ONLY = MODIFY | CREATE | DELETE | DELETE_SELF |CLOSE_WRITE | MOVE_SELF | MOVED_FROM | MOVED_TO;    
    /**
     * Null while not watching; startWatching fills it, and stopWatching sets it back to null.
     */
    private List<SingleFileObserver> mObservers;
    private String mPath;
    private int mMask;
    /**
     * Set only by the context constructor, and passed to AutoBackUpTask.getInstance on each
     * upload.
     */
    private Context ctx;
    private final String T = "MultiFileObserver";
    // 已创建、等待写关闭的视频和图片文件
    private List<String> autoBackUpFilePath = new ArrayList<String>();

    public MultiFileObserver(String path, int mask) {
        super(path, mask);
        mPath = path;
        mMask = mask;
    }

    /**
     * The outer observer's own ALL_EVENTS mask is never used, because startWatching is overridden
     * without calling super. Only the CHANGES_ONLY children deliver events.
     */
    public MultiFileObserver(Context ctx,String path) {
        this(path, ALL_EVENTS);
        this.ctx = ctx;
        mPath = path;
        Log.e("MultiFileObserver", "MultiFileObserver: ");
        
    }
    
    

    /**
     * Returns early if already started, so a second call creates no duplicate observers. The tree
     * is scanned only here, so a directory created later gets no observer.
     */
    @Override
    public void startWatching() {
        if (mObservers != null) return;
        
        mObservers = new ArrayList<SingleFileObserver>();
        Stack<String> stack = new Stack<String>();
        stack.push(mPath);
        
        while (!stack.isEmpty()) {
            String parent = stack.pop();
            mObservers.add(new SingleFileObserver(parent, CHANGES_ONLY));
            File path = new File(parent);            
            File[] files = path.listFiles();            
            // listFiles returns null for a non-directory or an unreadable path; an observer for
            // that path has still been added above.
            if (files == null) continue;
            for (File f : files) {
                if (f.isDirectory() && !f.getName().equals(".") && !f.getName().equals("..")) {
                    stack.push(f.getPath());
                }
            }
        }
        
        for (int i = 0; i < mObservers.size(); i++) {
            SingleFileObserver sfo = mObservers.get(i);
            Log.e("MultiFileObserver", "startWatching: " + i);            
            sfo.startWatching();
        }        
    }
    
    @Override
    public void stopWatching() {
        // Does nothing when not watching. Setting the list to null is what lets startWatching
        // rescan the tree.
        if (mObservers == null) return;
        
        for (int i = 0; i < mObservers.size(); i++) {
            SingleFileObserver sfo = mObservers.get(i);
            sfo.stopWatching();
            Log.e("MultiFileObserver", "stopWatching: " + i);
        }        
        mObservers.clear();
        mObservers = null;
    }
    
    public void onEvent(int event, String path) {
    	Log.e("MultiFileObserver", "onEvent: "+path);
        if (path != null) {
        	// The extension is the text after the last dot; with no dot, lastIndexOf gives -1 and
        	// the whole path is used. Matching is case-sensitive: "/sdcard/DCIM/a.jpg" gives "jpg"
        	// and counts as a photo, but "a.JPG" gives "JPG" and does not.
        	String postfix = path.substring(path.lastIndexOf(".") + 1);
			switch (event) {
				case FileObserver.ACCESS:
					Log.i(T, "ACCESS: " + path);
					break;
				case FileObserver.ATTRIB:
					Log.i(T, "ATTRIB: " + path);
					break;
				case FileObserver.CLOSE_NOWRITE:
		        	Log.i(T, "CLOSE_NOWRITE: " + path);            	
		            break;
				case FileObserver.CLOSE_WRITE://写关闭
					// A video or photo is uploaded only once CREATE has recorded its path and the writer
					// has closed it, so a partly written file is not sent. The path is then
					// removed, so a later rewrite is not sent unless the file is created again.
					if(SysApp.isBackUpVideo && isVideo(postfix)){
						//视频文件
						if(autoBackUpFilePath.contains(path)){
							AutoBackUpTask.getInstance(ctx).startUpload(path, 3);
							autoBackUpFilePath.remove(path);
						}						
					}					
					if(SysApp.isBackUpPhoto && isPhoto(postfix)){
						//图片
						if(autoBackUpFilePath.contains(path)){
							AutoBackUpTask.getInstance(ctx).startUpload(path, 4);
							autoBackUpFilePath.remove(path);
						}
					}
		        	Log.e(T, "CLOSE_WRITE: " + path);            	
		            break;
				// Each CREATE appends without checking for an existing entry, and CLOSE_WRITE
				// removes only the first match. So a path created twice before its first close
				// stays recorded once and is uploaded again on a later close.
				case FileObserver.CREATE:									
					Log.e(T, "CREATE: " + path);
					// Photos are recorded here and uploaded on CLOSE_WRITE, once written.
					if(SysApp.isBackUpPhoto && isPhoto(postfix)){
						//图片
						autoBackUpFilePath.add(path);
					}
					// Only video paths are recorded here; they are uploaded on CLOSE_WRITE.
					if(SysApp.isBackUpVideo && isVideo(postfix)){
						//视频文件
						autoBackUpFilePath.add(path);
					}					
					break;
				case FileObserver.DELETE_SELF:
					Log.i(T, "DELETE_SELF: " + path);
					break;
				case FileObserver.DELETE:
					Log.i(T, "DELETE: " + path);
					break;
				case FileObserver.MODIFY:
		        	Log.i(T, "MODIFY: " + path);            	
		            break;
				case FileObserver.MOVED_FROM:
					Log.i(T, "MOVED_FROM: " + path);
					break;
				case FileObserver.MOVED_TO://移动到目录
					Log.i(T, "MOVED_TO: " + path);
					// Files moved into a watched directory are uploaded at once, without the
					// CREATE record used above. The photo and video extension lists share no
					// entry, so at most one of these two branches runs.
					if(SysApp.isBackUpVideo && isVideo(postfix)){
						//视频文件
						AutoBackUpTask.getInstance(ctx).startUpload(path, 3);
					}
					if(SysApp.isBackUpPhoto && isPhoto(postfix)){
						//图片
						AutoBackUpTask.getInstance(ctx).startUpload(path, 4);
					}
					break;
				case FileObserver.MOVE_SELF:
					Log.i(T, "MOVE_SELF: " + path);
					break;
				case FileObserver.OPEN:
					Log.i(T, "OPEN: " + path);
					break;
				default:
					Log.i(T, "DEFAULT("+event+" : " + path);
				break;
			}    
	    }        
    }
    
    /**
     * Compares against a fixed list of lowercase extensions with exact matches; null gives false.
     */
    private static boolean isVideo(String postfix) {
        return postfix!=null
                && (postfix.equals("mp4")||postfix.equals("avi")||postfix.equals("mkv")||postfix.equals("m4v")
                        ||postfix.equals("flv")||postfix.equals("3gp")||postfix.equals("3g2")
                        ||postfix.equals("mpg")||postfix.equals("mpeg")||postfix.equals("rm")||postfix.equals("rmvb")
                        ||postfix.equals("wmv")||postfix.equals("asf")||postfix.equals("asx")||postfix.equals("mov")
                        ||postfix.equals("mpe")||postfix.equals("dat")||postfix.equals("dv")||postfix.equals("vob"));
    }

    /**
     * Same exact, case-sensitive comparison as isVideo, against image extensions.
     */
    private static boolean isPhoto(String postfix) {
        return postfix!=null
                && (postfix.equals("jpg")||postfix.equals("gif")||postfix.equals("png")
                        ||postfix.equals("jpeg")||postfix.equals("bmp")||postfix.equals("wbmp")
                        ||postfix.equals("ico")||postfix.equals("jpe"));
    }

    /**
     * An inner (non-static) class, so it can forward its events to the enclosing observer's
     * onEvent.
     */
    class SingleFileObserver extends FileObserver {
        String mPath;
        public SingleFileObserver(String path) {
            this(path, ALL_EVENTS);
            mPath = path;
        } 
        public SingleFileObserver(String path, int mask) {
            super(path, mask);
            mPath = path;
        }
        @Override
        public void onEvent(int event, String path) {
            // FileObserver passes a name relative to the watched directory, or null for events on
            // the directory itself. Example: mPath "/sdcard/DCIM" with path "a.jpg" gives
            // "/sdcard/DCIM/a.jpg", and null gives "/sdcard/DCIM".
            String newPath = path == null ? mPath : mPath + "/" + path;
            MultiFileObserver.this.onEvent(event, newPath);
        }
    }
}
