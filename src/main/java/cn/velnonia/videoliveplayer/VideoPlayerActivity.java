/*
 * Fills the screen with one VideoView with playback controls and starts the video named by the
 * videoPath extra as soon as the activity is created. It pauses playback when the activity leaves
 * the foreground.
 */
package cn.velnonia.videoliveplayer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * 播放 videoPath 指向的录像
 */
public class VideoPlayerActivity extends Activity {
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("videoPath"));
        videoView.requestFocus();
        // Calling start before the media is prepared only records the wish to play; VideoView
        // starts playback once preparation finishes.
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }
}
