/*
 * Base activity whose subclasses must implement a selection-count update.
 */
package com.evvevex.cloudstorage.interfaces;

import com.evvevex.cloudstorage.comm.BaseActivity;

public abstract class IUploadActivity extends BaseActivity {
	
	public abstract void updateSelectNum();
	
}
