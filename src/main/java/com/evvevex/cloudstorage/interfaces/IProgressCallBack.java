/*
 * Callback pair: progress reports a long size, and executeResult reports an integer error code.
 */
package com.evvevex.cloudstorage.interfaces;

public interface IProgressCallBack {

	public abstract void progress(long size);

	public abstract void executeResult(int errorCode);

}
