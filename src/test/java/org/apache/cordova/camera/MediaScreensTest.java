/*
 * Drives the audio recording screen, the video player screen and the transcoding listener under
 * Robolectric, and checks what the user sees and what each hands back. Audio tests build the
 * screen through recorder(), which passes a file name that the screen resolves under the app's
 * files directory. They then press its buttons and read labels, button enablement, toasts and the
 * activity result. One test swaps in DeviceRecorder so that prepare, start and stop fail the way
 * real hardware does. The video and transcode tests watch work on other threads: a polling thread
 * that must end, and results that arrive from outside the test thread.
 */
package org.apache.cordova.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** AudioRecorderActivity, VideoPlayerActivity and TranscodeListener. */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {
    /**
     * Application context whose files directory holds the recorded clips and whose cache directory
     * holds the transcode output.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    /**
     * Builds and sets up the screen with the fileName extra; a leading-slash name such as
     * /audio/visita-17.m4a ends up as audio/visita-17.m4a under the files directory, as the File
     * objects in the tests show.
     */
    private AudioRecorderActivity recorder(String fileName) {
        return Robolectric.buildActivity(AudioRecorderActivity.class,
                new Intent(context, AudioRecorderActivity.class).putExtra("fileName", fileName)).setup().get();
    }

    @Test
    public void recordPlayAndConfirmGiveTheFileUri() {
        AudioRecorderActivity screen = recorder("/audio/visita-17.m4a");
        File clip = new File(context.getFilesDir(), "audio/visita-17.m4a");
        // Nothing is recorded yet, so confirm starts disabled.
        assertFalse(screen.findViewById(R.id.confirm_button).isEnabled());
        // The first press starts recording: the record label switches to Pausa, and listening is
        // blocked while the microphone is in use.
        screen.findViewById(R.id.record_button).performClick();
        assertEquals("Pausa", ((TextView) screen.findViewById(R.id.record)).getText().toString());
        assertFalse(screen.findViewById(R.id.listen_button).isEnabled());
        // The second press stops recording, which enables confirm.
        screen.findViewById(R.id.record_button).performClick();
        assertTrue(screen.findViewById(R.id.confirm_button).isEnabled());

        // The shadow player only prepares sources it has info for; a length of 2000 ms lets the
        // clip reach its end within the 3 s idle below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        screen.findViewById(R.id.listen_button).performClick();
        assertEquals("Pausa", ((TextView) screen.findViewById(R.id.play)).getText().toString());
        // Idling 3 s runs past the 2000 ms clip length, so completion sets the play label back to
        // Escuchar.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("Escuchar", ((TextView) screen.findViewById(R.id.play)).getText().toString());

        // Confirm finishes with RESULT_OK and puts the clip's file URI in the result data.
        screen.findViewById(R.id.confirm_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(Uri.fromFile(clip), shadowOf(screen).getResultIntent().getData());
    }

    /** The microphone as on a device: prepare opens the output file, start needs it prepared, stop throws before any audio. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder {
        /**
         * Set by setOutputFile and opened by prepare, so setOutputFile must come first.
         */
        private String path;
        private boolean prepared;
        /**
         * Stays -1 until start succeeds; stop measures uptime from this value.
         */
        private long startedAt = -1;

        @Implementation
        protected void setOutputFile(String path) {
            this.path = path;
        }

        @Implementation
        protected void prepare() throws IOException {
            // Opening in rw mode creates the file, or throws an IOException when the path can't be
            // opened, as when a parent folder name is taken by a regular file.
            new RandomAccessFile(path, "rw").close();
            prepared = true;
        }

        @Implementation
        protected void start() {
            if (!prepared) throw new IllegalStateException("start called in an invalid state");
            startedAt = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void stop() {
            // Fails unless start ran and at least 500 ms of uptime has passed; two clicks with no
            // idling between them leave 0 ms, so stop throws.
            if (startedAt < 0 || SystemClock.uptimeMillis() - startedAt < 500) throw new RuntimeException("stop failed.");
        }
    }

    @Test
    @Config(shadows = DeviceRecorder.class)
    public void failedPrepareOrEarlyStopLeavesTheScreenReadyToRecord() throws Exception {
        // A regular file named blocked means the blocked folder can't exist, so prepare throws for
        // the first screen.
        Files.write(new File(context.getFilesDir(), "blocked").toPath(), new byte[]{1});
        AudioRecorderActivity blocked = recorder("/blocked/visita-19.m4a");
        blocked.findViewById(R.id.record_button).performClick();
        assertEquals("Recording preparation failed.", ShadowToast.getTextOfLatestToast());
        assertEquals("Grabar", ((TextView) blocked.findViewById(R.id.record)).getText().toString());
        assertFalse(blocked.findViewById(R.id.confirm_button).isEnabled());

        // Two presses with no time between them: stop runs under the 500 ms limit and throws, so
        // the screen returns to Grabar with confirm off.
        AudioRecorderActivity screen = recorder("/audio/visita-19.m4a");
        screen.findViewById(R.id.record_button).performClick();
        screen.findViewById(R.id.record_button).performClick();
        assertEquals("Grabar", ((TextView) screen.findViewById(R.id.record)).getText().toString());
        assertFalse(screen.findViewById(R.id.confirm_button).isEnabled());
        // The earlier prepare created this file, so its absence shows that the failed stop removed
        // it.
        assertFalse(new File(context.getFilesDir(), "audio/visita-19.m4a").exists());
    }

    @Test
    public void destroyWhileRecordingReleasesTheMicrophone() {
        ActivityController<AudioRecorderActivity> controller = Robolectric.buildActivity(AudioRecorderActivity.class,
                new Intent(context, AudioRecorderActivity.class).putExtra("fileName", "/audio/visita-20.m4a")).setup();
        controller.get().findViewById(R.id.record_button).performClick();
        // The microphone is read from the activity's private recorder field so its shadow state
        // can be checked after destroy.
        MediaRecorder mic = ReflectionHelpers.getField(controller.get(), "recorder");
        TextView timer = controller.get().findViewById(R.id.timer_text);
        // Tearing the activity down in the middle of a recording must release the recorder.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mic).getState());
        // If the timer text stays the same across 3 s of idling, its updates stopped along with
        // the activity.
        String shown = timer.getText().toString();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(shown, timer.getText().toString());
    }

    @Test
    public void cancelDiscardsTheRecording() throws Exception {
        AudioRecorderActivity screen = recorder("/audio/visita-18.m4a");
        screen.findViewById(R.id.record_button).performClick();
        // The output file gets content while recording, so its removal shows that cancel deletes
        // the take.
        Files.write(new File(context.getFilesDir(), "audio/visita-18.m4a").toPath(), new byte[]{1, 2, 3});
        screen.findViewById(R.id.cancel_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertFalse(new File(context.getFilesDir(), "audio/visita-18.m4a").exists());
    }

    @Test
    public void videoPlaysWithControls() throws Exception {
        String path = "file:///sdcard/Movies/visita-17.mp4";
        VideoPlayerActivity screen = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(context, VideoPlayerActivity.class).putExtra("videoPath", path)).setup().get();
        VideoView video = screen.findViewById(R.id.videoView);
        // The path extra is handed to the VideoView unchanged, and a MediaController is attached,
        // read from the view's private field.
        assertEquals(path, shadowOf(video).getVideoURIString());
        assertTrue(ReflectionHelpers.getField(video, "mMediaController") instanceof MediaController);
        shadowOf(video).setDuration(60000);
        // Snapshot of the threads alive before playback, so that the poll thread started by
        // onPrepared can be told apart.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Calling the prepared listener by hand starts playback with the 60000 ms duration set
        // above.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // the user pauses and leaves: the position poll ends with the playback
        Thread poll = null;
        // Looks up to 300 times, 10 ms apart (3 s in all), for a new thread whose stack runs
        // inside VideoPlayerActivity.
        for (int i = 0; poll == null && i < 300; i++, Thread.sleep(10)) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(thread) && Arrays.toString(thread.getStackTrace()).contains("VideoPlayerActivity")) poll = thread;
            }
        }
        video.pause();
        screen.finish();
        // Pausing and finishing must let that thread end within 3 s.
        poll.join(3000);
        assertFalse(poll.isAlive());
    }

    @Test
    public void transcodeEventsReachTheCallback() throws Exception {
        // A copy-on-write list, because the transcoder can report from its own threads while the
        // test reads the results.
        List<PluginResult> results = new CopyOnWriteArrayList<>();
        CallbackContext callback = new CallbackContext("transcode", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        File output = new File(context.getCacheDir(), "visita-17.mp4");
        // A 1234-byte output file lets the completion result report that size.
        Files.write(output.toPath(), new byte[1234]);
        TranscodeListener listener = new TranscodeListener(callback, output.getPath());
        // Calling the listener directly gives the first two results in order, progress first and
        // then completion.
        listener.onTranscodeProgress(0.5);
        listener.onTranscodeCompleted(Transcoder.SUCCESS_TRANSCODED);
        // A real transcode from a missing source fails asynchronously and supplies the third
        // result.
        Transcoder.into(output.getPath()).addDataSource(new File(context.getCacheDir(), "missing.mp4").getPath()).setListener(listener).transcode();
        // Idles the main looper up to 500 times, 10 ms apart, until three results have arrived, so
        // that any callback posted there gets to run.
        for (int i = 0; i < 500 && results.size() < 3; i++, Thread.sleep(10)) ShadowLooper.idleMainLooper();

        // Progress keeps the callback open so that later results can still be delivered.
        assertTrue(results.get(0).getKeepCallback());
        assertEquals(0.5, new JSONObject(results.get(0).getMessage()).getDouble("progress"), 0);
        JSONObject done = new JSONObject(results.get(1).getMessage());
        assertEquals("visita-17.mp4 video/mp4 1234", done.getString("name") + " " + done.getString("type") + " " + done.getLong("size"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(2).getStatus());
        // getMessage returns string messages JSON-quoted, which is why the expected text starts
        // with a quote.
        assertTrue(results.get(2).getMessage().startsWith("\"Error durante el transcoding: "));
    }
}
