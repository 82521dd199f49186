/*
 * Drives a microphone recording panel whose record, pause and stop buttons reach startAudio,
 * pauseAudio and stopAudio through onClick. startAudio either builds a new MediaRecorder that
 * writes into SysApp.LOCAL_NOTE_CACHE or resumes the paused one. startThread then starts a polling
 * loop: its runnable reads the peak amplitude and sends it to mHandler, which draws it on volbar
 * and posts the runnable again 200 ms later. stopAudio and onStop release the recorder and end the
 * loop, and only stopAudio hands the finished file to the activity. mediaRecorder and isLuYin
 * together decide whether a record tap starts a new file or resumes.
 */
package com.evvevex.cloudstorage.view.audio;

import android.annotation.SuppressLint;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.NoteEditAndReadActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.utils.CapacityUtil;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MyRecordView implements View.OnClickListener
{
    private static final String TAG = "MyRecordView";
    private NoteEditAndReadActivity uiActivity = null;
    private View recordRelative = null;
	private View recordView = null;
	private View pauseView = null;
	private View stopView = null;

	private WmtRatingBar volbar = null;
	
	private Runnable runnable;
    /**
     * The what-code for amplitude messages; stopAudio removes pending ones by this value.
     */
    private int MSG_WHAT_PARAMS = 1;

    private MediaRecorder mediaRecorder;
    /**
     * Becomes true once recording starts and goes back to false only in stopAudio or onStop, so a
     * pause leaves it true.
     */
    private boolean isLuYin = false;
    private String fileAudioName;
    private File fileAudio;
    
    public MyRecordView(NoteEditAndReadActivity uiActivity, View recordRelative)
    {
        this.uiActivity = uiActivity;

        this.recordRelative = recordRelative;
        recordView = recordRelative.findViewById(R.id.audio_record);
        recordView.setOnClickListener(this);
        pauseView = recordRelative.findViewById(R.id.audio_pause);
        pauseView.setOnClickListener(this);
        stopView = recordRelative.findViewById(R.id.audio_stop);
        stopView.setOnClickListener(this);

		volbar = (WmtRatingBar)recordRelative.findViewById(R.id.volume);
	}
	
    public void displayAudio() 
    {
    	/* 更新录音显示界面  */
        recordRelative.setVisibility(View.VISIBLE);
        stopView.setEnabled(false);
        stopView.setVisibility(View.GONE);
        recordView.setEnabled(true);
        recordView.setVisibility(View.VISIBLE);
    }

	public void startAudio()
	{
		recordView.setEnabled(false);
		stopView.setEnabled(true);
		recordView.setVisibility(View.GONE);
		stopView.setVisibility(View.VISIBLE);

		// A new recording is made only when there is no recorder and nothing is recording; any
		// other state is treated as a paused session.
		if((mediaRecorder == null) && (!isLuYin))
		{
		    // The current time plus two random characters makes two recordings started close
		    // together less likely to share a name.
		    fileAudioName = "audio" + TimeUtil.now() + StringUtil.getRandomString(2) + ".mp3";

		    mediaRecorder = new MediaRecorder();
		    // MediaRecorder needs source, output format, encoder and output file set in this order
		    // before prepare(), or it throws IllegalStateException.
		    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		    mediaRecorder.setOutputFile(SysApp.LOCAL_NOTE_CACHE + "/" + fileAudioName);
		    
	        Log.d(TAG, "filePath ------- " + SysApp.LOCAL_NOTE_CACHE + "/" + fileAudioName);
		    
		    try
		    {
				mediaRecorder.prepare();
				mediaRecorder.start();
				fileAudio = new File(SysApp.LOCAL_NOTE_CACHE + "/" + fileAudioName);
				// Set only after prepare() and start() both succeed. If either throws, it stays
				// false, polling never starts, and the recorder is released below.
				isLuYin = true;
				startThread();
			}
		    catch(IllegalStateException e)
		    {
				e.printStackTrace();
			}
		    catch(IOException e)
		    {
				e.printStackTrace();
			}
		    // On failure, nulling the recorder makes the next tap take the new-recording branch
		    // again, and displayAudio puts the record button back.
		    if(!isLuYin)
		    {
				mediaRecorder.release();
				mediaRecorder = null;
				displayAudio();
			}

	        Log.d(TAG, "isLuYin ------- " + isLuYin );
		}
		else
		{
			isLuYin = true;
			// A paused recorder goes on into the same file (a stopped one cannot start again).
			mediaRecorder.resume();
			startThread();
			
		}
	}

	/**
	 * Polling is not stopped here, so the handler keeps refreshing volbar while the recorder is
	 * paused.
	 */
	private void pauseAudio()
	{
		recordView.setVisibility(View.VISIBLE);
		pauseView.setVisibility(View.GONE);

        if(mediaRecorder != null) 
        {
            pauseView.setEnabled(false);
            recordView.setEnabled(true);
            stopView.setEnabled(true);
            mediaRecorder.pause();
        }
	}

	private void stopAudio()
	{
		recordRelative.setVisibility(View.GONE);
		
        if(mediaRecorder != null)
        {
			try
			{
				// stop() throws a RuntimeException when too little data was captured; catching it
				// lets release() still run.
				mediaRecorder.stop();
			}
			catch(RuntimeException e)
			{
				e.printStackTrace();
			}
			mediaRecorder.release();
			mediaRecorder = null;
			isLuYin=false;

            recordView.setEnabled(true);
            stopView.setEnabled(false);

            // Drops the queued message and the next tick, and nulling runnable lets startThread
            // build a new loop for the next recording.
            mHandler.removeMessages(MSG_WHAT_PARAMS);
            mHandler.removeCallbacks(runnable);
			runnable = null;
			
        	// Passes the finished file's path to the activity as a one-item list.
        	List<String> mediaList = new ArrayList<String>();
        	mediaList.add(SysApp.LOCAL_NOTE_CACHE + "/" + fileAudioName);
            uiActivity.setFileType(0);
            uiActivity.startTask(-1,mediaList);
        }
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.audio_stop:
			stopAudio();
			break;

		case R.id.audio_pause:
			pauseAudio();
			break;

		case R.id.audio_record:
			startAudio();
			break;
		}
	}

    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
    {
    	@Override
    	public void dispatchMessage(Message msg)
        {
            super.dispatchMessage(msg);
            Bundle result = msg.getData();
            if(msg.what == MSG_WHAT_PARAMS)
            {
                int audio = (result.getInt("currentValue"));
                // Maps the peak amplitude (0 to 32767) onto a 0 to 30 rating, e.g. 16384 / 32767 *
                // 30 ≈ 15.0, truncated to 15.
                volbar.setRating((int) ((audio/32767.0f)*30));
				// Reposting comes before the storage check so that stopAudio below can remove this
				// tick again.
				mHandler.postDelayed(runnable, 200);

                // Checked on every tick against 1048576 bytes (1 MiB) of free space: below it the
                // recording stops and what was recorded goes into the note.
                if(!CapacityUtil.isStorageEnough(1048576)){
                    stopAudio();
                    DialogUtil.Alert(uiActivity, R.string.hint,
                            R.string.local_space_is_insuffcient,R.string.confirm,
                            null);
                }
            }
        }
    };

	/**
	 * Releases a running recorder without passing its file to the activity; polling is cleared
	 * even when nothing was recording.
	 */
	public void onStop()
	{
		recordRelative.setVisibility(View.GONE);
		
		if(mediaRecorder != null && isLuYin)
		{
			try
			{
				mediaRecorder.stop();
			}
			catch(RuntimeException e)
			{
				e.printStackTrace();
			}
			mediaRecorder.release();
			mediaRecorder = null;
			isLuYin = false;
		
			recordView.setEnabled(true);
			stopView.setEnabled(false);
		}
		mHandler.removeCallbacks(runnable);
		runnable = null;
	}

	private void startThread()
	{
        // Keeps one loop at most: a resume after pause finds runnable set and posts nothing new.
        if(runnable == null)
        {
            runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_WHAT_PARAMS;

                    Bundle bundle = new Bundle();
                    if(mediaRecorder != null)
                    {
                        try
						{
							// If this throws, the bundle has no key and the handler's getInt
							// returns 0.
							int amplitude = mediaRecorder.getMaxAmplitude(); 
							Log.e("LuYin----", "getMaxAmplitude()-------------" + amplitude  );
                            bundle.putInt("currentValue", amplitude);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
                        
					}
					else
					{
						// The handler reads this with getInt, so a long value also comes back as
						// 0.
						bundle.putLong("currentValue", 0);
					}

                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                }
            };
            mHandler.post(runnable);
        }
	}
}
