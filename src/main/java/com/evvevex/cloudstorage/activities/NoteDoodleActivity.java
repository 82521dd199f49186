/*
 * NoteDoodleActivity places a DoodleView in the canvas frame and sends each pen change to both
 * DoodlePopupWindowUtil and the view. DoodleView keeps a white off-screen bitmap. The stroke in
 * progress is held in a Path and drawn over that bitmap, and it is painted into the bitmap when
 * the finger lifts. saveDoodle compresses that bitmap.
 */
package com.evvevex.cloudstorage.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.doodle.DoodlePopupWindowUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws a doodle for a note. The pen size and colour come from DoodlePopupWindowUtil's popups.
 * Saving writes a PNG into the note cache and returns RESULT_OK with the file as the data Uri and
 * its path in "DOODLE_IMAGE_FILE", the two things NoteEditAndReadActivity reads for
 * REQUEST_ADD_DOODLE. Leaving without a stroke returns RESULT_CANCELED.
 */
public class NoteDoodleActivity extends BaseActivity implements OnClickListener {

	private CommonLog log = LogFactory.createLog("NoteDoodleActivity");
	private DoodlePopupWindowUtil doodleUtil;
	private DoodleView doodleView;
	private ImageView btnBack, btnSize, btnColor;
	private TextView btnSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_doodle_activity);

		btnBack = (ImageView) findViewById(R.id.btn_back);
		btnSave = (TextView) findViewById(R.id.btn_save);
		btnSize = (ImageView) findViewById(R.id.doodle_size);
		btnColor = (ImageView) findViewById(R.id.doodle_color);
		FrameLayout canvasLayout = (FrameLayout) findViewById(R.id.doodle_canvas);

		doodleView = new DoodleView(this);
		canvasLayout.addView(doodleView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// The first pen of each popup, so the popups open with the pen in use highlighted.
		doodleUtil = new DoodlePopupWindowUtil(this);
		// doodleView is created above because both setters write to it as well as to doodleUtil.
		setPaintColor(getResources().getColor(R.color.color_1));
		setPaintSize(getResources().getDimension(R.dimen.paint_size_0));

		btnBack.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		btnSize.setOnClickListener(this);
		btnColor.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btn_save:
			saveDoodle();
			break;
		case R.id.doodle_size:
			doodleUtil.getPaintSizePopupWindow(v);
			break;
		case R.id.doodle_color:
			doodleUtil.getColorPopupWindow(v);
			break;
		default:
			break;
		}
	}

	/** Pen width in pixels, from the size popup. */
	public void setPaintSize(float size) {
		// Strokes already painted into the bitmap keep their width; only the current and later
		// strokes use the new one.
		doodleUtil.setSize(size);
		doodleView.setStrokeWidth(size);
	}

	/** Pen colour, from the colour popup. */
	public void setPaintColor(int color) {
		doodleUtil.setColor(color);
		doodleView.setColor(color);
	}

	private void saveDoodle() {
		// Save with nothing drawn acts like back, so no blank file is written.
		if (!doodleView.hasDrawn()) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		File dir = new File(SysApp.LOCAL_NOTE_CACHE);
		if (!dir.exists()) {
			// The mkdirs result is not checked; if the folder is missing, FileOutputStream throws
			// FileNotFoundException, an IOException, which the catch below handles.
			dir.mkdirs();
		}
		File file = new File(dir, "doodle_" + System.currentTimeMillis() + ".png");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 has no effect.
			doodleView.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (IOException e) {
			log.e("save doodle:" + e);
			ToastUtil.TextToast(this, getString(R.string.doodle_save_fail), 2000);
			// The screen stays open with no result set; finally still closes the stream.
			return;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					log.e("close:" + e);
				}
			}
		}
		Intent data = new Intent();
		data.setData(Uri.fromFile(file));
		data.putExtra("DOODLE_IMAGE_FILE", file.getAbsolutePath());
		setResult(RESULT_OK, data);
		finish();
	}

	/** A white canvas that keeps each finger stroke in a bitmap of its own size. */
	static class DoodleView extends View {
		/**
		 * bitmap stays null until the first positive size; drawn becomes true only once
		 * bitmapCanvas exists, so saveDoodle never compresses a null bitmap.
		 */
		private Bitmap bitmap;
		private Canvas bitmapCanvas;
		private final Path path = new Path();
		private final Paint paint = new Paint();
		private boolean drawn = false;
		private float lastX, lastY;

		DoodleView(Context context) {
			super(context);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
		}

		void setColor(int color) {
			paint.setColor(color);
		}

		void setStrokeWidth(float width) {
			paint.setStrokeWidth(width);
		}

		boolean hasDrawn() {
			return drawn;
		}

		Bitmap getBitmap() {
			return bitmap;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// Bitmap.createBitmap throws on a zero width or height, so such sizes keep the old
			// bitmap.
			if (w <= 0 || h <= 0) {
				return;
			}
			Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas newCanvas = new Canvas(newBitmap);
			newCanvas.drawColor(Color.WHITE);
			// Strokes already drawn survive a size change.
			if (bitmap != null) {
				// The old picture is copied at the top-left; after a shrink, parts beyond the new
				// size are lost.
				newCanvas.drawBitmap(bitmap, 0, 0, null);
			}
			bitmap = newBitmap;
			bitmapCanvas = newCanvas;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, 0, 0, null);
			}
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				path.reset();
				path.moveTo(x, y);
				lastX = x;
				lastY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				// The previous point is the control point and the midpoint is the end point, which
				// smooths the line; from (0,0) to (10,4) the curve ends at (5,2).
				path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
				lastX = x;
				lastY = y;
				break;
			case MotionEvent.ACTION_UP:
				// The curve stopped at a midpoint, so this line reaches the exact lift point.
				path.lineTo(x, y);
				// A stroke made before any bitmap exists is dropped.
				if (bitmapCanvas != null) {
					bitmapCanvas.drawPath(path, paint);
					drawn = true;
				}
				path.reset();
				break;
			default:
				// Other actions are not consumed and cause no redraw.
				return false;
			}
			invalidate();
			return true;
		}
	}
}
