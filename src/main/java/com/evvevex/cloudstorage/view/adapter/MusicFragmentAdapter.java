/*
 * Shows music entries as rows that the user marks by tapping. Entries flagged as top beans also
 * show a header with their first character. The caller hands over the list through setData, and
 * getView binds each entry into a recycled row whose child views are cached in a holder. A tap
 * flips the entry's checked flag and the row's tick in place, then notifies the optional listener.
 * setSelectAll and getSelectAlbums work on the same checked flags, so the selection lives on the
 * beans, not in the adapter.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.MusicShowBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MusicFragmentAdapter extends BaseAdapter{

    private Context mContext;
    private LayoutInflater li;
    /**
     * May stay null; it is called only after a tap has changed a bean's checked flag.
     */
    private MusicFragmentAdapter.OnItemClickListener mOnItemClickListener;
    private ArrayList<MusicShowBean> allMusicBeans = new ArrayList<>();
    private ArrayList<MusicShowBean> noBackMusicBeans = new ArrayList<>();
    /**
     * Every row comes from this list; it starts empty so getCount and getView work before setData
     * is called.
     */
    private List<MusicShowBean> nowBeans = new ArrayList<>();

    public interface OnItemClickListener{
        void onItemClick();
    }

    public void setOnItemClickListener(OnItemClickListener l){
        mOnItemClickListener = l;
    }

    public MusicFragmentAdapter(Context context) {
        super();
        mContext = context;
        li = LayoutInflater.from(mContext);
    }

    public void setData(List<MusicShowBean> musics){
        // The caller's list is kept by reference, not copied, so its later changes show after the
        // next refresh; null becomes an empty list so the loops and getView never see null.
        nowBeans = musics == null ? new ArrayList<MusicShowBean>() : musics;
        notifyDataSetChanged();
    }

    public void setSelectAll(boolean isSelected){
        for (MusicShowBean bean:nowBeans){
            // Only beans whose flag differs are written, and the view is refreshed once after the
            // loop rather than once per bean.
            if (bean.isChecked() != isSelected){
                bean.setChecked(isSelected);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return nowBeans == null?0:nowBeans.size();
    }

    @Override
    public MusicShowBean getItem(int position) {
        return nowBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not stay with a bean when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MusicShowBean musicBean = nowBeans.get(position);
        // Final so the click listener below can reach this row's views after getView returns.
        final SurfaceHolder holder;
        if(convertView == null){
            holder=new SurfaceHolder();
            convertView=li.inflate(R.layout.music_list_top_item,null);
            holder.ivIcon = (ImageView)convertView.findViewById(R.id.iv_music_icon);
            holder.llChar = (LinearLayout) convertView.findViewById(R.id.ll_char);
            holder.tvChar = (TextView) convertView.findViewById(R.id.tv_char);
            holder.videoTitle = (TextView)convertView.findViewById(R.id.musictitle);
            holder.videoArtist = (TextView)convertView.findViewById(R.id.musicartist);
            holder.ivCheck = (ImageView)convertView.findViewById(R.id.iv_check);
            convertView.setTag(holder);
        }else{
            // A recycled row may still show an earlier bean, so every view below is set again.
            holder = (SurfaceHolder) convertView.getTag();
        }

        final boolean isTopBean= musicBean.isTopBean();
        if (isTopBean){
            holder.llChar.setVisibility(View.VISIBLE);
            String firstWord = musicBean.getFirstChar()+"";
            // The first character is turned into text and upper-cased with Locale.CHINA rules, so
            // 'a' shows as 'A'.
            holder.tvChar.setText(firstWord.toUpperCase(Locale.CHINA));
        }else {
            holder.llChar.setVisibility(View.GONE);
        }
        if (musicBean.isChecked()){
            holder.ivCheck.setVisibility(View.VISIBLE);
        }else {
            holder.ivCheck.setVisibility(View.GONE);
        }
        holder.videoTitle.setText(musicBean.getFilename());
        holder.videoArtist.setText(musicBean.getPeople());
        // The default icon is set first so a recycled row never keeps another bean's artwork; if
        // decodeFile cannot read the path it returns null and the image is cleared.
        holder.ivIcon.setImageResource(R.drawable.img_music);
        String imgStr = musicBean.getStrBitmapPath();
        if (imgStr != null){
            Bitmap iconBitmap = BitmapFactory.decodeFile(imgStr);
            holder.ivIcon.setImageBitmap(iconBitmap);
        }

        // A new listener is attached on each bind so it holds this position's bean and holder; it
        // updates the tick directly without notifyDataSetChanged.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!musicBean.isChecked()){
                    holder.ivCheck.setVisibility(View.VISIBLE);
                    musicBean.setChecked(true);
                }else{
                    holder.ivCheck.setVisibility(View.GONE);
                    musicBean.setChecked(false);
                }
                if (mOnItemClickListener != null){
                    mOnItemClickListener.onItemClick();
                }
            }
        });
        return convertView;
    }

    /**
     * Builds a new list of checked beans in display order, which is empty when none are checked.
     */
    public List<MusicShowBean> getSelectAlbums(){
        List<MusicShowBean> selectAlbums = new ArrayList<>();
        for (MusicShowBean bean:nowBeans){
            if (bean.isChecked()){
                selectAlbums.add(bean);
            }
        }
        return selectAlbums;
    }

    /**
     * Kept in the row's tag so findViewById runs only when a row is first inflated.
     */
    static class SurfaceHolder{
        ImageView ivIcon;
        ImageView ivCheck;
        TextView videoTitle;
        TextView videoArtist;
        LinearLayout llChar;
        TextView tvChar;
    }
}
