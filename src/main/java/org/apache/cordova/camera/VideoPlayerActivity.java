package org.apache.cordova.camera;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.welvoro.remotesalestouch.R;

import org.apache.cordova.CordovaActivity;

/**
 * Plays the URI given in the "videoPath" extra, with standard media controls anchored to the view.
 */
public class VideoPlayerActivity extends CordovaActivity {

    private VideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        videoView = findViewById(R.id.videoView);
        String videoPath = getIntent().getStringExtra("videoPath");
        Uri videoUri = Uri.parse(videoPath);
        videoView.setVideoURI(videoUri);

        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
        mediaController.setAnchorView(videoView);

        videoView.setOnPreparedListener(mediaPlayer -> {
            videoView.start();

            // Polls the playback position once per second on a background thread; the loop ends
            // once the position reaches the duration read at start or the video no longer plays
            // (paused, ended short, released when the player is left or prepared again).
            new Thread(() -> {
                int duration = videoView.getDuration();
                int currentPosition = 0;

                while (currentPosition < duration && videoView.isPlaying()) {
                    try {
                        Thread.sleep(1000);
                        currentPosition = videoView.getCurrentPosition();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }).start();
        });
    }
}
