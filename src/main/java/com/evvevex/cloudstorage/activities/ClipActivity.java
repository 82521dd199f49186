package com.evvevex.cloudstorage.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.HeadFigureBean;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.CommConst;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Crops the centre square of the photo whose Uri comes in "path" (camera or gallery, from
 * AccountInfoActivity), scales it to CommConst.HEAD_IMG_W and sets it as the head image through
 * RequestManager.setFigureRequest. On success the account's figure is replaced (type 1) and the
 * saved square comes back with RESULT_OK in "path"; AccountInfoActivity then redraws the head from
 * the account's figure (request 5003).
 */
public class ClipActivity extends BaseActivity implements OnClickListener {

	private CommonLog log = LogFactory.createLog("ClipActivity");
	private ImageView clipImage;
	private TextView btnOk, btnCancel;
	private Bitmap square;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clip_activity);

		clipImage = (ImageView) findViewById(R.id.clip_image);
		btnOk = (TextView) findViewById(R.id.btn_ok);
		btnCancel = (TextView) findViewById(R.id.btn_cancel);
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		String path = getIntent().getStringExtra("path");
		square = path == null ? null : loadSquare(Uri.parse(path));
		if (square == null) {
			ToastUtil.TextToast(this, getString(R.string.clip_load_fail), 2000);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		clipImage.setImageBitmap(square);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btn_ok:
			upload();
			break;
		default:
			break;
		}
	}

	/** The centre square of the picture, HEAD_IMG_W pixels wide, or null when it cannot be read. */
	private Bitmap loadSquare(Uri uri) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			// Decoded at the smallest power-of-two reduction that keeps the square's side at
			// least HEAD_IMG_W.
			int side = Math.min(opts.outWidth, opts.outHeight);
			int sample = 1;
			while (side / (sample * 2) >= CommConst.HEAD_IMG_W) {
				sample *= 2;
			}
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			if (bitmap == null) {
				return null;
			}
			int s = Math.min(bitmap.getWidth(), bitmap.getHeight());
			Bitmap crop = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - s) / 2,
					(bitmap.getHeight() - s) / 2, s, s);
			return Bitmap.createScaledBitmap(crop, CommConst.HEAD_IMG_W, CommConst.HEAD_IMG_W, true);
		} catch (IOException e) {
			log.e("loadSquare:" + e);
		} catch (SecurityException e) {
			log.e("loadSquare:" + e);
		}
		return null;
	}

	private void upload() {
		final File file = new File(getCacheDir(), "head_clip.jpg");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		square.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(bytes.toByteArray());
		} catch (IOException e) {
			log.e("save head:" + e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					log.e("close:" + e);
				}
			}
		}

		// type 1 is a picture of the user's own; type 0 names one of the built-in heads.
		Map<String, String> map = new HashMap<String, String>();
		map.put("type", "1");
		map.put("pic", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
		DialogUtil.dialogDelayShow(this, "", 500);
		RequestManager.setFigureRequest(map, this, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				DialogUtil.cancelDialog();
				log.v("set_user_head:" + jsonObject);
				if (JSON2BeanManager.getCode(jsonObject) == 0) {
					// The server names the stored picture in "pic"; the local square stands in
					// when it does not.
					HeadFigureBean figure = new HeadFigureBean();
					figure.setPicType(1);
					figure.setPic(jsonObject.optString("pic", Uri.fromFile(file).toString()));
					SysApp.currentAccount.setFigure(figure);
					SysApp.currentAccount.getAccountInfoBean().setFiguer(figure);
					Intent data = new Intent();
					data.putExtra("path", file.getAbsolutePath());
					setResult(RESULT_OK, data);
					finish();
				} else {
					ToastUtil.TextToast(ClipActivity.this, getString(R.string.modifyFail), 2000);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DialogUtil.cancelDialog();
				log.e("set_user_head:" + error);
				ToastUtil.TextToast(ClipActivity.this, getString(R.string.modifyFail), 2000);
			}
		});
	}
}
