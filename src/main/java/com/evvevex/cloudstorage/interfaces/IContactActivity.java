/*
 * Base activity whose subclasses must accept an integer task result.
 */
package com.evvevex.cloudstorage.interfaces;

import com.evvevex.cloudstorage.comm.BaseActivity;

public abstract class IContactActivity extends BaseActivity {
	public abstract void onPostExecute(int result);
}
