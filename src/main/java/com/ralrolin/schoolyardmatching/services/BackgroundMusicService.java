/*
 * Plays one looping background track for a bound client, which gets the service object through
 * LocalBinder and calls its methods directly. onCreate builds the player and a one-thread
 * scheduler. startMusic plays only when the screen is on, input is not keyguard-restricted and the
 * preference or override allows it. Pauses are either immediate or delayed 500 ms, and
 * cancelPauseMusic can drop a delayed one before it runs. onDestroy releases the player.
 */
package com.ralrolin.schoolyardmatching.services;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralrolin.schoolyardmatching.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BackgroundMusicService extends Service {
    private static final String TAG = "BackgroundMusicService";
    private boolean enableBgMusic;
    private SharedPreferences SP;
    private ScheduledFuture<?> mFuture;
    // Scheduler
    private ScheduledExecutorService mScheduleTaskExecutor;
    /**
     * Guards mFuture so scheduling and cancelling from different threads cannot leave a stray
     * pending pause.
     */
    final private Object mLock = new Object();

    // Binder given to clients
    IBinder mBinder = new LocalBinder();
    MediaPlayer mMediaPlayer;  // Android MediaPlayer

    // Returns this service instance so clients can call public methods
    public class LocalBinder extends Binder {
        public BackgroundMusicService getServerInstance() {
            return BackgroundMusicService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void startMusic(boolean overrideSharedPreferences){
        SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The preference defaults to true when never set, so music plays unless turned off;
        // passing true plays regardless of it.
        enableBgMusic = SP.getBoolean("enableBgMusic", true) || overrideSharedPreferences;

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        KeyguardManager kgMgr = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        // Keeps music silent while the screen is off or locked, and skips playback when onCreate
        // failed to build the player.
        if (pm.isScreenOn() && !kgMgr.inKeyguardRestrictedInputMode() && enableBgMusic && (mMediaPlayer != null)){
            mMediaPlayer.start();
        }
    }

    /**
     * Schedules the pause 500 ms later on the scheduler thread, so a cancelPauseMusic call inside
     * that window keeps the music playing without a pause. A pause still waiting is replaced.
     */
    public void pauseMusicDelayed(){
        synchronized(mLock) {
            cancelPauseMusic();
            // Create the task to be scheduled
            mFuture = mScheduleTaskExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    if (mMediaPlayer != null){
                        mMediaPlayer.pause();
                    }
                }
            }, 500, TimeUnit.MILLISECONDS);

        }

    }

    public void cancelPauseMusic() {
        // This method will cancel the scheduled task only if it has not yet started
        synchronized(mLock) {
            if (mFuture != null) {
                // Cancel the task
                mFuture.cancel(false);
                // Clearing the reference tells later calls that no pause is pending.
                mFuture = null;
            }
        }
    }

    @Override
    public void onCreate(){
        super.onCreate();
        Log.d(TAG, "onCreate");
        // A single thread runs the delayed pauses in submission order.
        mScheduleTaskExecutor = Executors.newScheduledThreadPool(1);

        try {
            // If create fails, the exception is logged (including the one from setLooping on a
            // null result) and mMediaPlayer stays null, which the other methods check for.
            mMediaPlayer = MediaPlayer.create(this, R.raw.menu_bg_music);
            mMediaPlayer.setLooping(true);
            // Volume is on the 0.0 to 1.0 scale per channel; setVolume can change it later.
            mMediaPlayer.setVolume(0.45f, 0.45f);
        }

        catch (Exception ex) {
            Log.e(TAG, "Exception occurred while preparing music", ex);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            // Nulling turns later start, pause and volume calls into no-ops instead of touching a
            // released player.
            mMediaPlayer = null;
        }
    }

    public void setVolume(float leftVolume, float rightVolume){
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(leftVolume, rightVolume);
            Log.d(TAG, "Changed Music Volume to " + leftVolume + " and " + rightVolume);
        }
    }

    /**
     * Does not cancel a pending delayed pause, which still runs.
     */
    public void pauseMusic(){
        if (mMediaPlayer != null){
            Log.d(TAG, "Pausing BG Music");
            mMediaPlayer.pause();
        }
    }
}
