/*
 * Loads one note's content items on a background thread and hands each item to the screen as soon
 * as it is ready. doInBackground asks NoteJsonUtil to fill the bean's content list. For every
 * non-text item it downloads the file when the copy under SysApp.LOCAL_ROOT_FLODER is missing or
 * has the wrong size, and decodes types 2 and 4 into a width-fitted bitmap. Each item passes
 * through publishProgress to onProgressUpdate, which on the UI thread draws other non-text types
 * as a file card and passes a Bundle to IShowActivity.onPostExecuteTask. onPostExecute then sends
 * a final Bundle flagged isLoaded, plus isSuccess for non-negative results.
 */
package com.evvevex.cloudstorage.tasks;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.CloudNoteContentsBean;
import com.evvevex.cloudstorage.bean.NoteContentType;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.interfaces.IShowActivity;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.BitmapUtil;
import com.evvevex.cloudstorage.utils.DensityUtil;
import com.evvevex.cloudstorage.utils.NoteCheckForServerUtil;
import com.evvevex.cloudstorage.utils.NoteJsonUtil;
import com.evvevex.cloudstorage.utils.StringUtil;

import java.io.File;

/**
 * 用于加载某一篇笔记的加载，可能有图片加载或文件加载或文本加载
 */
public class NoteLoadOneTask extends AsyncTask<CloudNoteContentsBean, Object, Integer> {

    private static final String TAG = "NoteLoadOneTask";

    private IShowActivity uiActivity;

    /**
     * Error code handed to AppCheckUtil when doInBackground ends with -101.
     */
    private int resultCode = -100;

    /**
     * Off-screen file card layout, looked up on first use in getFileBitmap and reused for every
     * later file item.
     */
    private LinearLayout fileBitmap = null;

    /**
     * Used only for its width, which caps how wide a note bitmap may be in scaleBitmap.
     */
    private TextView noteContent;

    public NoteLoadOneTask(IShowActivity ableActivity, TextView _noteContent) {
        this.uiActivity = ableActivity;
        this.noteContent = _noteContent;
    }

    @Override
    protected Integer doInBackground(CloudNoteContentsBean... params) {
        CloudNoteContentsBean contentsBean = null;
        if (params.length > 0) {
            contentsBean = params[0];
        }
        // Items are walked only when the content list could be built; otherwise the method falls
        // through to return 0, which onPostExecute reports as success.
        if (NoteJsonUtil.getNoteContentTypeList(contentsBean)) {// 开始加载网络数据，此处拼数据源

            for (NoteContentType contentType : contentsBean.getContentList()) {
                // Cancellation is checked before each item, so a cancelled load stops between
                // items but still finishes any download already running.
                if (!isCancelled()) {
                    Bitmap bitmap = null;
                    if (contentType.getContentType() != 1) {// 文件和图片
                        String file = SysApp.LOCAL_ROOT_FLODER + contentType.getContent();
                        File fileLocal = new File(file);
                        // Items with a server file id are cached at LOCAL_ROOT_FLODER plus the
                        // item's content path; comparing the length with getTotalSize also catches
                        // a partial earlier download, not just a missing file.
                        if (contentType.getFileId() > 0
                                && (!fileLocal.exists() || fileLocal.length() != contentType.getTotalSize())) {// 远程有，且本地没有该文件，则需要下载
                            if (contentType.getFileId() > 0) {// 不是文本，此时去下载
                                int result_down = NoteCheckForServerUtil.downloadNoteFile(uiActivity, contentType, this);
                                // A negative download result ends the whole task at once with that
                                // code, and items after it are never published.
                                if (result_down < 0) {
                                    return result_down;
                                }
                            }
                        }

                        if (contentType.getContentType() == 2 || contentType.getContentType() == 4) {
                            // Local-only items (fileId 0 or less) hold their own path in content
                            // and are decoded in place; cloud items are decoded from the cached
                            // copy.
                            if (contentType.getFileId() > 0) {// 云端加载的
                                bitmap = getImageFromPhoto(file);
                            } else {
                                bitmap = getImageFromPhoto(contentType.getContent());
                            }
                        }
                    }
                    // The bitmap is null for text items and for non-image files; file cards are
                    // drawn later on the UI thread because they need views.
                    publishProgress(contentType, bitmap);
                } else {
                    break;
                }
            }
        }
        return 0;
    }

    /**
     * Renders the off-screen file card for a non-image item into a bitmap: it fills in the icon,
     * name and readable size, grabs the view's drawing cache, and returns a forced copy fitted by
     * scaleBitmap. It must run on the UI thread, as onProgressUpdate does. Type 3 gets the video
     * icon, type 5 the album icon, and any other type the document icon.
     */
    private Bitmap getFileBitmap(String filePath, int fileType, long fileSize) {
        if (fileBitmap == null) {
            fileBitmap = (LinearLayout) uiActivity.findViewById(R.id.note_get_bitmap_by_file);
        }

        fileBitmap.setDrawingCacheEnabled(true);

        ImageView img = (ImageView) fileBitmap.findViewById(R.id.icon);

        TextView title = (TextView) fileBitmap.findViewById(R.id.title);

        TextView info = (TextView) fileBitmap.findViewById(R.id.info);

        File file = new File(filePath);

        String name = file.getName();

        name = name.substring(name.lastIndexOf(File.separator) + 1);

        title.setText(name);

        info.setText(StringUtil.getSuitByteUnit(fileSize));

        if (fileType == 3) {
            img.setImageResource(R.drawable.img_video);
        } else if (fileType == 5) {
            img.setImageResource(R.drawable.mini_default_album);
        } else {
            img.setImageResource(R.drawable.img_doc);
        }

        Bitmap temp = fileBitmap.getDrawingCache();

        Bitmap innerBitmap = null;

        if (temp != null) {
            // isScaleMust is true, so a separate bitmap is made even when the card already fits;
            // when a new bitmap is made, scaleBitmap already recycles temp, and the isRecycled
            // check below keeps it from being recycled twice.
            innerBitmap = scaleBitmap(temp, true);

            fileBitmap.setDrawingCacheEnabled(false);

            if (!temp.isRecycled()) {
                temp.recycle();
            }
        }
        return innerBitmap;
    }

    /**
     * Decodes an image file bounded by the screen width minus 22dp in both directions, then
     * shrinks it again if it is still wider than the note text view.
     */
    private Bitmap getImageFromPhoto(String imgPath) {
        int screenWidth = SysApp.SCREEN_WIDTH - DensityUtil.dip2px(uiActivity, 22f);
        Bitmap bitmap = BitmapUtil.getImageScaleByPath(imgPath, screenWidth, screenWidth);
        return scaleBitmap(bitmap, false);
    }

    /**
     * Fits a bitmap to the note view width minus 10px with one uniform scale. Example: a 710px
     * view and a 1400x1000 bitmap give scale 700/1400 = 0.5 and a 700x500 result. A bitmap that
     * already fits is returned as is, unless isScaleMust asks for a 1:1 copy. Whenever a new
     * bitmap is produced the input is recycled, so callers must use only the return value.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, boolean isScaleMust) {
        Matrix matrix = new Matrix();
        Bitmap bmp = null;
        if (bitmap != null) {
            if (bitmap.getWidth() > noteContent.getWidth() - 10) {
                float scale = 1.0f * (noteContent.getWidth() - 10) / bitmap.getWidth();
                matrix.postScale(scale, scale);
                bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } else if (isScaleMust) {
                matrix.postScale(1f, 1f);
                bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }

        if (bmp != null) {
            if (!bmp.isRecycled()) {
                bitmap.recycle();
            }
        } else {
            bmp = bitmap;
        }
        return bmp;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // The only publishProgress call passes (NoteContentType, Bitmap or null), in that order.
        NoteContentType contentType = (NoteContentType) values[0];
        Bitmap bitmap = null;

        Log.d(TAG, "Type ----------- " + contentType.getContentType() + "   " + contentType.getContent());
        // Text items (type 1) get a null FILE_IMAGE, images use the decoded bitmap, and any other
        // type is drawn here as a file card because that touches views.
        if (contentType.getContentType() == 2 || contentType.getContentType() == 4) {
            bitmap = (Bitmap) values[1];
        } else if (contentType.getContentType() != 1) {
            bitmap = getFileBitmap(contentType.getContent(), contentType.getContentType(), contentType.getTotalSize());
        }

        Bundle result = new Bundle();
        result.putParcelable("FILE_IMAGE", bitmap);
        result.putSerializable("CONTENT_TAYPE", contentType);
        uiActivity.onPostExecuteTask(result);
    }

    @Override
    protected void onPostExecute(Integer result) {
        Bundle bundle = new Bundle();

        // A result of -10000 suppresses the final callback entirely; every other result, error or
        // not, tells the screen that loading has finished.
        if (result != -10000) {
            if (result == -101) {
                AppCheckUtil.toastErrMsgByConnectResultCode(uiActivity, resultCode);
            } else if (result == -1) {
                Toast.makeText(uiActivity, R.string.cloudconnecterr, 1000).show();
            } else if (result >= 0) {
                bundle.putBoolean("isSuccess", true);
            }
            bundle.putBoolean("isLoaded", true);
            uiActivity.onPostExecuteTask(bundle);
        }
    }
}
