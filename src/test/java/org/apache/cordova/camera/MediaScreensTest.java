package org.apache.cordova.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.test.core.app.ApplicationProvider;

import com.otaliastudios.transcoder.Transcoder;
import com.welvoro.remotesalestouch.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** J5 AudioRecorderActivity, J6 VideoPlayerActivity and J7 TranscodeListener. */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    private AudioRecorderActivity recorder(String fileName) {
        return Robolectric.buildActivity(AudioRecorderActivity.class,
                new Intent(context, AudioRecorderActivity.class).putExtra("fileName", fileName)).setup().get();
    }

    @Test
    public void recordPlayAndConfirmGiveTheFileUri() {
        AudioRecorderActivity screen = recorder("/audio/visita-17.m4a");
        File clip = new File(context.getFilesDir(), "audio/visita-17.m4a");
        assertFalse(screen.findViewById(R.id.confirm_button).isEnabled());
        screen.findViewById(R.id.record_button).performClick();
        assertEquals("Pausa", ((TextView) screen.findViewById(R.id.record)).getText().toString());
        assertFalse(screen.findViewById(R.id.listen_button).isEnabled());
        screen.findViewById(R.id.record_button).performClick();
        assertTrue(screen.findViewById(R.id.confirm_button).isEnabled());

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        screen.findViewById(R.id.listen_button).performClick();
        assertEquals("Pausa", ((TextView) screen.findViewById(R.id.play)).getText().toString());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("Escuchar", ((TextView) screen.findViewById(R.id.play)).getText().toString());

        screen.findViewById(R.id.confirm_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(Uri.fromFile(clip), shadowOf(screen).getResultIntent().getData());
    }

    @Test
    public void cancelDiscardsTheRecording() throws Exception {
        AudioRecorderActivity screen = recorder("/audio/visita-18.m4a");
        screen.findViewById(R.id.record_button).performClick();
        Files.write(new File(context.getFilesDir(), "audio/visita-18.m4a").toPath(), new byte[]{1, 2, 3});
        screen.findViewById(R.id.cancel_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertFalse(new File(context.getFilesDir(), "audio/visita-18.m4a").exists());
    }

    @Test
    public void videoPlaysWithControls() {
        String path = "file:///sdcard/Movies/visita-17.mp4";
        VideoPlayerActivity screen = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(context, VideoPlayerActivity.class).putExtra("videoPath", path)).setup().get();
        VideoView video = screen.findViewById(R.id.videoView);
        assertEquals(path, shadowOf(video).getVideoURIString());
        assertTrue(ReflectionHelpers.getField(video, "mMediaController") instanceof MediaController);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void transcodeEventsReachTheCallback() throws Exception {
        List<PluginResult> results = new CopyOnWriteArrayList<>();
        CallbackContext callback = new CallbackContext("transcode", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        File output = new File(context.getCacheDir(), "visita-17.mp4");
        Files.write(output.toPath(), new byte[1234]);
        TranscodeListener listener = new TranscodeListener(callback, output.getPath());
        listener.onTranscodeProgress(0.5);
        listener.onTranscodeCompleted(Transcoder.SUCCESS_TRANSCODED);
        Transcoder.into(output.getPath()).addDataSource(new File(context.getCacheDir(), "missing.mp4").getPath()).setListener(listener).transcode();
        for (int i = 0; i < 500 && results.size() < 3; i++, Thread.sleep(10)) ShadowLooper.idleMainLooper();

        assertTrue(results.get(0).getKeepCallback());
        assertEquals(0.5, new JSONObject(results.get(0).getMessage()).getDouble("progress"), 0);
        JSONObject done = new JSONObject(results.get(1).getMessage());
        assertEquals("visita-17.mp4 video/mp4 1234", done.getString("name") + " " + done.getString("type") + " " + done.getLong("size"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(2).getStatus());
        assertTrue(results.get(2).getMessage().startsWith("\"Error durante el transcoding: "));
    }
}
