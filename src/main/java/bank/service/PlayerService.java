/*
 * Plays a short message sound from a raw resource in a started service, with each start intent
 * handled in order on a background HandlerThread. An intent's play extra (default true) starts
 * playback and false stops it, while isLooping decides whether the sound repeats. The playing flag
 * blocks a new start while a looping sound is running.
 */
package bank.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import cn.velnonia.workgroupgaochun.R;

public class PlayerService extends Service {
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private Looper sLooper;
    private PlayerHandler sHandler;
    /**
     * playing is set only for looping playback and cleared by stopPlayback; isLooping keeps the
     * value from the last handled intent.
     */
    private boolean playing = false, isLooping = false;

    /**
     * Does nothing unless a sound is marked playing; an IllegalStateException from stop is printed
     * and leaves playing unchanged.
     */
    private void stopPlayback() {
        try {
            if (mediaPlayer != null && playing) {
                mediaPlayer.stop();
                playing = false;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mediaPlayer == null) {
            int ringerMode = audioManager.getRingerMode();
            // In silent or vibrate ringer mode the music stream volume is set to 0 before the
            // player is created, so the sound is inaudible; the volume is not restored here.
            if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            }
            mediaPlayer = MediaPlayer.create(this, R.raw.gp_msg);
        }

        // 创建并启动一个新线程执行Service的工作
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        sLooper = thread.getLooper();
        sHandler = new PlayerHandler(sLooper);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper discards any intents still queued, then the player is stopped and
        // released.
        sLooper.quit();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Hands the intent to the handler thread and returns at once; START_NOT_STICKY means the
        // system does not recreate the service after killing it.
        Message msg = sHandler.obtainMessage();
        msg.obj = intent;
        sHandler.sendMessage(msg);
        return START_NOT_STICKY;
    }

    private final class PlayerHandler extends Handler {

        public PlayerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Intent intent = (Intent) msg.obj;
            isLooping = intent.getBooleanExtra("isLooping", false);
            boolean play = intent.getBooleanExtra("play", true);
            if (play) { //是否要播放
                try {
                    if (!playing && mediaPlayer != null) {
                        // stop then prepare is needed because a stopped MediaPlayer must be
                        // prepared again before start is allowed.
                        mediaPlayer.stop();
                        mediaPlayer.prepare();
                        mediaPlayer.setLooping(isLooping);
                        mediaPlayer.start();
                        if (isLooping) {
                            playing = true;
                        } else {
                            // For one-shot playback playing is still false here, so this call
                            // stops nothing; the sound runs to its end and the next play request
                            // can restart it.
                            stopPlayback();
                        }
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                stopPlayback();
            }
        }
    }
}
