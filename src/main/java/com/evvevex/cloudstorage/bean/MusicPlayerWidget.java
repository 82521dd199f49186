/*
 * Public-field holder grouping a music player screen's image, text, seek bar, play button and
 * loading views so they travel as one object.
 */
package com.evvevex.cloudstorage.bean;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

public class MusicPlayerWidget 
{
	public ImageView musicImg;
	public  ImageView musicBgImg;
    public TextView musicName,musicSinger,musicAlbum,mAllTime;
    public SeekBar timeBar;
    public TextView mTextTime;
    public ImageView playBtn ;
    public ProgressBar musicLoad;
    
}
