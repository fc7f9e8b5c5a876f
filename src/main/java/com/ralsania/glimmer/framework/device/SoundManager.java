/*
 * Maps 0–100 percentages onto Android stream volumes and ringer modes, through an AudioManager
 * fetched lazily from GlimmerManager's context. Setters scale the percent by the stream's maximum
 * and round with toVolumeLevel, while getters scale back with integer division, so a round trip
 * can lose a few percent. For ringer and notification, -1 means silent, 0 means vibrate and
 * positive values switch to normal mode with a volume. Every public method does nothing, or
 * returns 0, until a context exists, and it retries on each call.
 */
package com.ralsania.glimmer.framework.device;

import android.content.Context;
import android.media.AudioManager;

import com.ralsania.glimmer.framework.core.GlimmerManager;

public class SoundManager {
    private static String settingsTag="soundSetting";

    private static SoundManager instance;

    /**
     * Rounds a fractional stream level, except that anything strictly between 0.2 and 0.5 becomes
     * 1 instead of 0. For example, maximum 15 at 2% gives 0.3, which becomes 1, so a small nonzero
     * percentage stays audible.
     */
    public static int toVolumeLevel(float level){
        if(level>0.2f && level<0.5f){
            return 1;
        }
        return Math.round(level);
    }


    static public SoundManager getInstance() {
        if(instance==null){
            instance = new SoundManager();
        }
        return instance;
    }

    public void setMusicVolume(int value){
        if (!ensureAudioManager())
            return;
        // hide volume UI
        int volume = toVolumeLevel(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * value / 100.0f);
        // For example, maximum 15 at 50% gives 7.5, which Math.round turns into 8.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,

                volume,
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    public void setRingerVolume(int value){
        if(!ensureAudioManager()) return;
        // Compares against the truncated percent read back. With maximum 7 and level 4 the reading
        // is 57, so a request for 57 returns early.
        if (getRingerVolume() == value)
        {
            //already at that value
            return;
        }
        // Values below -1 match no branch and leave everything unchanged.
        if (value > 0)
        {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            int volume = toVolumeLevel(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING) * value / 100.0f);
            audioManager.setStreamVolume(AudioManager.STREAM_RING, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
        else if (value == 0)
        {

            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        }
        else if (value == -1)
        {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
    }


    /**
     * Package-private, and null until ensureAudioManager finds a context.
     */
    AudioManager audioManager = null;
    public boolean ensureAudioManager()
    {
        if (audioManager == null)
        {
            Context context = GlimmerManager.getInstance().context;
            if (context != null)
            {
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            }
        }
        return audioManager != null;
    }

    public int getMusicVolume(){
        if(!ensureAudioManager())
            return 0;
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // For example, level 8 of 15 gives 800/15, which truncates to 53.
        return volume * 100 / maxVolume;
    }






    //this controls ringer too
    public void setNotificationVolume(int value)
    {
        if(!ensureAudioManager()) return;
        // getNotificationVolume reports -1 or 0 from the shared ringer mode, so in vibrate mode a
        // request for 0 returns without any call.
        if (getNotificationVolume() == value)
        {
            return; //already at that value
        }
        if (value > 0)
        {
            int volume = toVolumeLevel(audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) * value / 100.0f);
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
        else if (value == 0)
        {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        }
        else if (value == -1)
        {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
    }

    public int getRingerVolume()
    {
        if (!ensureAudioManager()) return 0;
        // Ringer mode takes precedence: silent reports -1 and vibrate reports 0 whatever the ring
        // stream level is.
        if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT){
            return -1;
        }else if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE){
            return 0;
        }else{//normal
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            return volume * 100 / maxVolume;
        }
    }


    public int getNotificationVolume()
    {
        if(!ensureAudioManager()) return 0;
        if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT){
            return -1;
        }else if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE){
            return 0;
        }else{
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            return volume * 100 / maxVolume;
        }
    }
}
