/*
 * Drives one shared MediaPlayer to play a single source (a path, a content Uri, a media path or an
 * asset under audio/) or a playlist of paths. Each prepare method stops playback, clears hasError,
 * resets the player, sets the source, prepares synchronously and then starts. Failures set
 * hasError and are logged through LogManager, which must already exist. The completion listener
 * either advances the playlist or restarts the single source, and it does nothing after an error.
 */
package com.ralsania.glimmer.framework.core;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

public class MediaPlayerManager
{
	private static MediaPlayerManager instance;

	private MediaPlayer player;
	/**
	 * Set by any failed prepare or start, and cleared by the next prepare. While it is set, the
	 * completion listener stops advancing or looping.
	 */
	private boolean hasError = false;
	private String tag = "mediaPlayerManager";

	private String[] playlist;
	private int startIndex;
	private int playlistIndex;

	public MediaPlayerManager()
	{
		player = new MediaPlayer();
		player.reset();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				if (hasError == false)
				{
					// A playlistIndex of -1 marks single-source mode, so the current track is
					// restarted. In a playlist, the index wraps to startIndex rather than to 0:
					// with length 3 and startIndex 1, the order is 1, 2, 1, 2, so entry 0 never
					// plays.
					if (playlistIndex > -1 && playlistIndex < playlist.length)
					{
						playlistIndex++;
						if (playlistIndex >= playlist.length)
						{
							playlistIndex = startIndex;
						}
						prepareAndPlay(playlist[playlistIndex]);
					}
					else
						startPlayback();
				}
			}
		});
		// setVolume later divides its argument by 100, so 50 becomes 0.5 on both channels.
		player.setVolume(100f, 100f);
	}


	static public MediaPlayerManager getInstance()
	{
		if (instance == null)
			instance = new MediaPlayerManager();
		return instance;
	}

	private boolean prepareAndPlay(String path)
	{
		LogManager.getInstance().logEntry(tag,"setAudioSound path " + path);

		this.stopPlayback();
		hasError = false;
		player.reset();
		try
		{
			player.setDataSource(path);
			player.prepare();
			return startPlayback();
		}
		catch (Exception e)
		{
			hasError = true;
			LogManager.getInstance().logEntry(tag,"setAudioSound Exception " + e.getMessage());
		}
		catch (Error e)
		{
			hasError = true;
			LogManager.getInstance().logEntry(tag,"setAudioSound Error " + e.getMessage());
		}
		return false;
	}


	/**
	 * Sets the volume of the media player
	 * @param volume A value from 0-100
	 */
	public void setVolume(float volume ){
		// Clamps to 0–100 before scaling, for example 150 gives 1.0 and 40 gives 0.4.
		if(volume<0) volume=0;
		if(volume>100) volume = 100;
		Log.i(tag,"MEDIA PLAYER "+volume+"  "+(volume/100)+"  "+player);
		if(player!=null) player.setVolume(volume/100, volume/100);
	}

	public boolean prepareUri(Uri uri)
	{
		// Setting -1 makes the completion listener replay this Uri instead of stepping through a
		// playlist.
		playlistIndex = -1;
		this.stopPlayback();
		hasError = false;
		player.reset();
		try
		{
			player.setDataSource(GlimmerManager.getInstance().context, uri);
			player.prepare();
			return startPlayback();
		}
		catch (Exception e)
		{
			hasError = true;
			LogManager.getInstance().logEntry(tag,"setAudioSoundFromUri Exception " + e.getMessage());
		}
		catch (Error e)
		{
			hasError = true;
			LogManager.getInstance().logEntry(tag,"setAudioSoundFromUri Error " + e.getMessage());
		}
		return false;
	}

	public boolean prepareMediaPath(String path)
	{
		playlistIndex = -1;
		Uri uri = Uri.parse("content://media" + path);
		return prepareUri(uri);
	}

	public boolean playPlaylist(String[] playlist, int startIndex)
	{
		this.playlist = playlist;
		this.startIndex = startIndex;
		// startIndex is both the first entry played and the target the listener wraps back to.
		this.playlistIndex = this.startIndex;
		return prepareAndPlay(this.playlist[this.playlistIndex]);
	}

	public boolean isPlaying()
	{
		return player.isPlaying();
	}

	public boolean prepareAsset(String fileName)
	{
		playlistIndex = -1;
		this.stopPlayback();
		hasError = false;
		try
		{
			player.reset();
			AssetFileDescriptor assetDescriptor = GlimmerManager.getInstance().context.getResources().getAssets()
					.openFd("audio/" + fileName);
			player.setDataSource(assetDescriptor.getFileDescriptor(), assetDescriptor.getStartOffset(),
					assetDescriptor.getLength());
			// The descriptor is closed right after setDataSource, before prepare.
			assetDescriptor.close();
			player.prepare();
			return startPlayback();
		}
		catch (Exception e)
		{
			hasError = true;
			LogManager.getInstance().logEntry(tag,"setAudioSoundFromAssets Exception " + e.getMessage());
		}
		catch (Error e)
		{
			hasError = true;
			LogManager.getInstance().logEntry(tag,"setAudioSoundFromAssets Error " + e.getMessage());
		}
		return false;
	}

	public boolean startPlayback()
	{
		try
		{
			player.start();
			return true;
		}
		catch (Exception e)
		{
			LogManager.getInstance().logEntry("MFP",e.getMessage());
		}
		catch (Error e)
		{
			LogManager.getInstance().logEntry("MFP",e.getMessage());
		}
		// Reached only when start failed. Setting hasError keeps the completion listener from
		// looping.
		hasError = true;
		return false;
	}

	public void stopPlayback()
	{
		if (player.isPlaying())
			player.stop();
	}
}
