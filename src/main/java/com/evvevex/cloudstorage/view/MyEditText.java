/*
 * An EditText that reports selection changes to one listener and keeps changes caused by touch
 * apart from other changes. onTouchEvent raises isTouchSelect around the default touch handling,
 * so onSelectionChanged skips the first change made during it and clears the flag. onTouchEvent
 * then sends a single notification with the resulting selection.
 */
package com.evvevex.cloudstorage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 作为一个EditText，能够在EditText中加入光标变化事件、双击全选时需要的监听事件等，使得编辑和全选等功能响应更及时、友好
 */
public class MyEditText extends EditText {

	public static final String TAG = "MyEditText";
	private OnSelectionChangedListener onSelectionListener = null;
	private boolean isTouchSelect = false;

	public MyEditText(Context context) {
		// Passes a null attribute set to the two-argument constructor.
		this(context, null);
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 监听光标改变
	 */
	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		Log.d(TAG, "onSelectionChanged------------" + selStart + "    " + selEnd + "  " + this.getSelectionStart());
		if (!isTouchSelect) {
			if (onSelectionListener != null) { // 如果光标不是通过touch事件改变的，通知监听器光标改变事件
				onSelectionListener.onChanged(selStart, selEnd);
			}
		} else {
			isTouchSelect = false;
		}
	}

	public void setOnSelectionListener(OnSelectionChangedListener onSelectionListener) {
		this.onSelectionListener = onSelectionListener;
	}

	/**
	 * 监听touch事件
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		isTouchSelect = true;
		boolean handled = super.onTouchEvent(e);
		// Cleared again here in case the touch caused no selection change, so that a later
		// programmatic change is still reported.
		isTouchSelect = false;
		if (onSelectionListener != null) {
			// Sent for every touch event, whatever its action, with the current selection.
			onSelectionListener.onChanged(getSelectionStart(), getSelectionEnd());
		}
		return handled;

	}

	/**
	 * 编辑框光标变化监听器回调接口
	 */
	public interface OnSelectionChangedListener {
		/**
		 * 当EditText的光标发生改变时该方法被回调
		 * 
		 * @param selStart
		 *            光标起始位置
		 * @param selEnd
		 *            光标终止位置
		 */
		public void onChanged(int selStart, int selEnd);
	}
}
