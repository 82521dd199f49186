/*
 * Lists cloud note entries in one of two modes, notes or password entries, both held as
 * CloudNoteContentsBean. current_content_type decides which list getCount, getItem and getView
 * read from. Note rows show a title, time, a 64-character text preview, an attachment icon picked
 * by content type and a sync marker. Password rows show only the title, time and sync marker. Each
 * setter switches the mode, but only setPwdInfoList refreshes the list itself.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.CloudNoteContentsBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.imgloader.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NoteContensListAdapter extends BaseAdapter {

    /**
     * Static, so it is shared by every instance, and each new adapter rebuilds it.
     */
    private static DisplayImageOptions options_load_img;

    LayoutInflater inflater = null;

    private ImageLoader imageLoader = null;


    /**
     * getView reads only indexes 2, 3, 4 and 6 of this table.
     */
    private int[] images = {R.drawable.folder, R.drawable.img_doc, R.drawable.img_music, R.drawable.img_video,
            R.drawable.img_photo, R.drawable.folder_albums, R.drawable.img_doc};
    private List<CloudNoteContentsBean> noteLists = null;
    private List<CloudNoteContentsBean> pwdInfolist = null;
    private Activity uiActivity;

    private final int NOTE_CONTENT = 1;
    private final int PWD_INFO_CONTENT = 2;
    /**
     * Starts in note mode, so the adapter shows notes until setPwdInfoList is called.
     */
    private int current_content_type = NOTE_CONTENT;

    static class SurfaceHolder {
        TextView noteBookTitle;
        TextView noteTime;
        ImageView ivFile;
        TextView ivAsync;
        TextView noteText;
    }

    public NoteContensListAdapter(Activity uiActivity, ImageLoader imageLoader) {
        this.uiActivity = uiActivity;
        inflater = LayoutInflater.from(uiActivity);
        this.imageLoader = imageLoader;
        options_load_img = new DisplayImageOptions.Builder().
                bitmapConfig(Bitmap.Config.RGB_565).
                showImageForEmptyUri(R.drawable.load_img_err).
                showImageOnFail(R.drawable.load_img_err).
                cacheInMemory(false).cacheOnDisk(true).
                considerExifParams(false).
                imageScaleType(ImageScaleType.IN_SAMPLE_INT).
                build();
    }

    @Override
    public int getCount() {
        // Counts only the list for the current mode and gives 0 while that list is null.
        int count = 0;
        if (current_content_type == NOTE_CONTENT) {
            if (noteLists != null) {
                count = noteLists.size();
            }
        } else {
            if (pwdInfolist != null) {
                count = pwdInfolist.size();
            }
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        CloudNoteContentsBean item = null;
        if (current_content_type == NOTE_CONTENT) {
            item = noteLists.get(position);
        } else {
            item = pwdInfolist.get(position);
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SurfaceHolder surfaceHolder = null;
        if (convertView == null) {
            surfaceHolder = new SurfaceHolder();
            convertView = inflater.inflate(R.layout.note_content_list_item, null);
            surfaceHolder.noteBookTitle = (TextView) convertView.findViewById(R.id.note_content_item_title);
            surfaceHolder.noteTime = (TextView) convertView.findViewById(R.id.note_content_item_time);
            surfaceHolder.ivAsync = (TextView) convertView.findViewById(R.id.note_content_item_async);
            surfaceHolder.noteText = (TextView) convertView.findViewById(R.id.note_content_item_text);
            surfaceHolder.ivFile = (ImageView) convertView.
                    findViewById(R.id.note_content_item_file);
            convertView.setTag(surfaceHolder);
        } else {
            surfaceHolder = (SurfaceHolder) convertView.getTag();
        }
        // Rows are recycled across both modes, so the password branch must hide the file icon and
        // text explicitly, and the note branch makes them visible again.
        if (current_content_type == PWD_INFO_CONTENT) {
            CloudNoteContentsBean pwdInfo = pwdInfolist.get(position);
            surfaceHolder.noteBookTitle.setText(pwdInfo.getTitle());
            // Times are multiplied from seconds to milliseconds. The long literal keeps the math
            // in long even if the getter returns int, since any int above 2,147,483 seconds times
            // 1000 would overflow.
            surfaceHolder.noteTime.setText(formatDate(pwdInfo.getClientUpdateTime() * 1000L));
            surfaceHolder.ivFile.setVisibility(View.GONE);
            surfaceHolder.noteText.setVisibility(View.GONE);
            // A nonzero state shows the sync marker for password entries.
            if (pwdInfo.getState() != 0) {
                surfaceHolder.ivAsync.setVisibility(View.VISIBLE);
            } else {
                surfaceHolder.ivAsync.setVisibility(View.GONE);
            }

        } else {
            CloudNoteContentsBean mb = noteLists.get(position);
            // A null entry skips all binding, so a recycled row keeps whatever it showed before.
            if (mb != null) {
                surfaceHolder.ivFile.setVisibility(View.VISIBLE);
                surfaceHolder.noteText.setVisibility(View.VISIBLE);
                surfaceHolder.noteBookTitle.setText(mb.getTitle());
                String str = mb.getContentText();
                // Only the first 64 characters are shown, and null text stays null, which the
                // TextView shows as empty.
                if (mb.getContentText() != null && mb.getContentText().length() > 64) {
                    str = mb.getContentText().substring(0, 64);
                }
                surfaceHolder.noteTime.setText(formatDate(mb.getClientUpdateTime() * 1000L));
                surfaceHolder.noteText.setText(str);
                // The loading placeholder is set first so that a recycled row does not keep the
                // previous row's picture while the new icon is chosen or loaded.
                surfaceHolder.ivFile.setImageResource(R.drawable.image_loading_drawable);
                if (mb.getContentFileType() != null) {
                    surfaceHolder.ivFile.setVisibility(View.VISIBLE);
                    // icon by attachment content type
                    switch (mb.getContentFileType().getContentType()) {
                        // Types 0 and any unknown type get images[6], type 3 gets images[3], and
                        // type 5 gets images[2]. Types 2 and 4 try to show the file itself.
                        case 0:
                            surfaceHolder.ivFile.setImageResource(images[6]);
                            break;
                        case 2:
                        case 4:
                            String filePath = mb.getContentFileType().getContent();
                            // A positive file id means the content is a path under
                            // SysApp.LOCAL_ROOT_FLODER. For example, content "a.jpg" with id 5 is
                            // looked up as that root plus "a.jpg". Otherwise the content is used
                            // as the path as it stands.
                            if (mb.getContentFileType().getFileId() > 0) {
                                filePath = new StringBuilder(String.valueOf(SysApp.LOCAL_ROOT_FLODER)).
                                        append(mb.getContentFileType().getContent()).toString();
                            }
                            // If the file is not on disk, the row falls back to images[4] instead
                            // of calling the loader.
                            if (new File(filePath).exists()) {
                                imageLoader.DisplayImage(filePath, surfaceHolder.ivFile, false, false);
                            } else {
                                surfaceHolder.ivFile.setImageResource(images[4]);
                            }
                            break;
                        case 3:
                            surfaceHolder.ivFile.setImageResource(images[3]);
                            break;
                        case 5:
                            surfaceHolder.ivFile.setImageResource(images[2]);
                            break;
                        default:
                            surfaceHolder.ivFile.setImageResource(images[6]);
                            break;
                    }
                } else {
                    surfaceHolder.ivFile.setVisibility(View.GONE);
                }
                // The sync marker is hidden only when the note has a positive sync version and a
                // zero state. Any other combination shows it.
                if (mb.getSnycVersion() > 0 && mb.getState() == 0) {
                    surfaceHolder.ivAsync.setVisibility(View.GONE);
                } else {
                    surfaceHolder.ivAsync.setVisibility(View.VISIBLE);
                }
            }
        }
        return convertView;
    }

    /**
     * Uses minute precision with the default locale and time zone, and builds a new formatter on
     * each call.
     */
    private String formatDate(long date) {
        Date d = new Date(date);
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sf.format(d);
    }

    /**
     * Keeps the caller's list by reference and does not notify, so the caller has to refresh the
     * view.
     */
    public void setNoteList(List<CloudNoteContentsBean> noteList) {
        this.noteLists = noteList;
        current_content_type     = NOTE_CONTENT;
    }
    /**
     * Also keeps the list by reference, and notifies straight away so the rows redraw in password
     * mode.
     */
    public void setPwdInfoList(List<CloudNoteContentsBean> pwdInfoList){
        this.pwdInfolist = pwdInfoList;
        current_content_type = PWD_INFO_CONTENT;
        notifyDataSetChanged();
    }
    /**
     * Clears the caller's own note list, since the adapter holds that same object, and leaves the
     * password list untouched. After this, note mode reports a count of 0.
     */
    public void dispose(){
        if(noteLists!=null){
            noteLists.clear();
            noteLists = null;
        }
    }
}
