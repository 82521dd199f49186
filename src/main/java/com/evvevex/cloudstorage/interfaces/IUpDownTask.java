/*
 * AsyncTask base taking String parameters and reporting Integer progress and an Integer result.
 * Subclasses supply a byte status code, stop, pause and context replacement.
 */
package com.evvevex.cloudstorage.interfaces;

import android.content.Context;
import android.os.AsyncTask;

public abstract class IUpDownTask extends AsyncTask<String, Integer, Integer> {
    
    /**
     * 任务状态
     * 
     * @return
     */
    public abstract byte getTaskStatusCode();
    
    /**
     * 停止任务
     */
    public abstract void stopTask();
    
    /**
     * 更新context
     * 
     * @param context
     */
    public abstract void updateContext(Context context);
    
    public abstract void pauseTask();
    
}
