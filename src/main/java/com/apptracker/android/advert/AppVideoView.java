package com.apptracker.android.advert;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.apptracker.android.module.AppAd;

/**
 * The video of a module: holds its MediaPlayer and the position it was paused at.
 */
public class AppVideoView extends VideoView
{
	private AppAd ad;
	private MediaPlayer mediaPlayer;
	private int lastPausedPosition;

	public AppVideoView(Context context, AppAd ad)
	{
		super(context);
		this.ad=ad;
	}

	/**
	 * The seconds after which the ad may be skipped.
	 */
	public int getSkipAllowTime()
	{
		return ad.getAllowSkip();
	}

	public void onPause()
	{
		lastPausedPosition=getCurrentPosition();
		pause();
	}

	public void onResume()
	{
		seekTo(lastPausedPosition);
		start();
	}

	public MediaPlayer getMediaPlayer()
	{
		return mediaPlayer;
	}

	public void setMediaPlayer(MediaPlayer mediaPlayer)
	{
		this.mediaPlayer=mediaPlayer;
	}

	public int getLastPausedPosition()
	{
		return lastPausedPosition;
	}

	public void setLastPausedPosition(int lastPausedPosition)
	{
		this.lastPausedPosition=lastPausedPosition;
	}
}
