package com.github.gcacace.handwrite.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.evvevex.cloudstorage.bean.NoteContentType;
import com.evvevex.cloudstorage.interfaces.IShowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the handwriting pad {@code com.github.gcacace.handwrite.views.HandWriteView}, which
 * no registry serves under this name. The note editor's finger-writing pad: strokes are drawn
 * thinner the faster the finger moves, between the widths given to setWidth. saveHandlerWrite
 * turns what is written into one handwritten character: the ink is cut out, scaled to a line's
 * height, saved as a PNG file and handed to the activity given to setActivity as one note piece
 * of content type 4 (the bundle "FILE_IMAGE" + "CONTENT_TAYPE" that onPostExecuteTask reads, as
 * the note loader sends), which puts it at the cursor; the pad is then cleared. With nothing
 * written it hands a blank character, a space.
 */
public class HandWriteView extends View {

	public interface OnSignedListener {
		/** The empty pad got its first stroke. */
		void onSigned();

		/** The pad was cleared. */
		void onClear();
	}

	private static final String TAG = "HandWriteView";
	/** Content type of a handwritten piece in a note. */
	private static final int TYPE_HANDWRITING = 4;
	/** Height of a saved character, in dp. */
	private static final int CHAR_HEIGHT_DP = 32;
	/** Finger speed, in px per ms, at which a stroke is thinnest. */
	private static final float FAST = 3f;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect inkBounds = new Rect();
	private final float density;
	private Bitmap pad;
	private Canvas padCanvas;
	private boolean empty = true;

	private float minWidth;
	private float maxWidth;
	private float lastX, lastY, lastWidth;
	private long lastTime;

	private IShowActivity activity;
	private OnSignedListener onSignedListener;

	public HandWriteView(Context context) {
		this(context, null);
	}

	public HandWriteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		minWidth = 3 * density;
		maxWidth = 7 * density;
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		setFocusable(true);
	}

	/** The note editor that receives each saved character. */
	public void setActivity(IShowActivity activity) {
		this.activity = activity;
	}

	public void setOnSignedListener(OnSignedListener listener) {
		onSignedListener = listener;
	}

	/** Thinnest and thickest stroke, in dp. */
	public void setWidth(int min, int max) {
		minWidth = min * density;
		maxWidth = max * density;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0) {
			Bitmap old = pad;
			pad = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			padCanvas = new Canvas(pad);
			if (old != null) {
				padCanvas.drawBitmap(old, 0, 0, null);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pad != null) {
			canvas.drawBitmap(pad, 0, 0, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (padCanvas == null) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			getParent().requestDisallowInterceptTouchEvent(true);
			lastX = x;
			lastY = y;
			lastTime = event.getEventTime();
			lastWidth = (minWidth + maxWidth) / 2f;
			strokeTo(x, y, lastWidth);
			if (empty) {
				empty = false;
				if (onSignedListener != null) {
					onSignedListener.onSigned();
				}
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getHistorySize(); i++) {
				moveTo(event.getHistoricalX(i), event.getHistoricalY(i), event.getHistoricalEventTime(i));
			}
			moveTo(x, y, event.getEventTime());
			return true;
		case MotionEvent.ACTION_UP:
			moveTo(x, y, event.getEventTime());
			return true;
		default:
			return true;
		}
	}

	private void moveTo(float x, float y, long time) {
		float distance = (float) Math.hypot(x - lastX, y - lastY);
		long elapsed = Math.max(1, time - lastTime);
		float speed = Math.min(1f, distance / elapsed / FAST);
		// Eased towards the new width so a stroke thins and thickens smoothly.
		float width = lastWidth * 0.7f + (maxWidth - (maxWidth - minWidth) * speed) * 0.3f;
		strokeTo(x, y, width);
		lastX = x;
		lastY = y;
		lastTime = time;
		lastWidth = width;
	}

	private void strokeTo(float x, float y, float width) {
		paint.setStrokeWidth(width);
		padCanvas.drawLine(lastX, lastY, x, y, paint);
		int half = (int) Math.ceil(width / 2f);
		Rect segment = new Rect((int) Math.min(lastX, x) - half, (int) Math.min(lastY, y) - half,
				(int) Math.max(lastX, x) + half, (int) Math.max(lastY, y) + half);
		if (inkBounds.isEmpty()) {
			inkBounds.set(segment);
		} else {
			inkBounds.union(segment);
		}
		invalidate();
	}

	/** Hands what is written to the activity as one character and clears the pad. */
	public void saveHandlerWrite() {
		int charHeight = (int) (CHAR_HEIGHT_DP * density);
		Bitmap character;
		if (empty || pad == null) {
			character = Bitmap.createBitmap(charHeight / 2, charHeight, Bitmap.Config.ARGB_8888);
		} else {
			// The whole pad height is kept, so a small mark stays small beside a tall one.
			int left = Math.max(0, inkBounds.left);
			int right = Math.min(pad.getWidth(), inkBounds.right);
			Bitmap ink = Bitmap.createBitmap(pad, left, 0, Math.max(1, right - left), pad.getHeight());
			float scale = (float) charHeight / pad.getHeight();
			character = Bitmap.createScaledBitmap(ink, Math.max(1, Math.round(ink.getWidth() * scale)), charHeight, true);
		}
		File file = save(character);
		if (file != null && activity != null) {
			NoteContentType piece = new NoteContentType();
			piece.setContent(file.getAbsolutePath());
			piece.setContentType(TYPE_HANDWRITING);
			piece.setTotalSize(file.length());
			Bundle bundle = new Bundle();
			bundle.putParcelable("FILE_IMAGE", character);
			bundle.putSerializable("CONTENT_TAYPE", piece);
			activity.onPostExecuteTask(bundle);
		}
		clear();
	}

	private File save(Bitmap character) {
		File dir = new File(getContext().getFilesDir(), "handwrite");
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Log.e(TAG, "cannot make " + dir);
			return null;
		}
		File file = new File(dir, "hw_" + System.currentTimeMillis() + ".png");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			character.compress(Bitmap.CompressFormat.PNG, 100, out);
			return file;
		} catch (IOException e) {
			Log.e(TAG, "cannot save " + file, e);
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, "cannot close " + file, e);
				}
			}
		}
	}

	private void clear() {
		if (pad != null) {
			pad.eraseColor(Color.TRANSPARENT);
		}
		inkBounds.setEmpty();
		empty = true;
		invalidate();
		if (onSignedListener != null) {
			onSignedListener.onClear();
		}
	}
}
