/*
 * Plays a video-meeting ring tone in a started service until told to stop. A start intent whose
 * play extra is true (the default) starts the tone when it is not already playing, and false stops
 * it. The first play runs once, then the completion callback restarts it with looping on so it
 * repeats from then on.
 */
package bank.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;

import cn.velnonia.workgroupgaochun.R;

public class VideoMeetingMusicService extends Service implements MediaPlayer.OnCompletionListener {
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private boolean playing = false;
    private HandlerThread thread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // After the first run finishes, playback restarts and looping is turned on; while looping
        // is on, the player does not report completion again.
        playing = true;
        mediaPlayer.start();
        mediaPlayer.setLooping(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mediaPlayer == null) {
            int ringerMode = audioManager.getRingerMode();
            // Mutes the music stream in silent or vibrate ringer mode before the player is
            // created; the volume is not restored here.
            if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            }
            mediaPlayer = MediaPlayer.create(this, R.raw.gp_ring_video);
            mediaPlayer.setOnCompletionListener(this);
        }

        // 创建并启动一个新线程执行Service的工作
        thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        thread.quit();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean play = intent.getBooleanExtra("play", true);
        if (play) { //是否要播放
            try {
                // Runs on the main thread; stop then prepare puts the player back into a state
                // where start is allowed.
                if (!playing && mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    playing = true;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Stops only when marked playing, and resets playing so the next play intent goes
                // through prepare again.
                if (mediaPlayer != null && playing) {
                    mediaPlayer.stop();
                    playing = false;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return START_NOT_STICKY;
    }

}
