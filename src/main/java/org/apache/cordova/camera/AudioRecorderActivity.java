/*
 * Records up to fifteen seconds of microphone audio to a file in app storage, or plays back an
 * existing file, and returns the file's URI to the caller on confirm. The mode is fixed in
 * onCreate by whether the launching intent carries an audio file. With a file, only playback is
 * offered and the file is never deleted. Without one, the record, listen and confirm buttons drive
 * a cycle of record, stop, replay and confirm. The isRecording and isListening flags, the recorder
 * and player fields and one timer Runnable on the main-thread handler are shared state; each start
 * path removes pending ticks before posting the first, and stop, confirm, back and destroy remove
 * them.
 */
package org.apache.cordova.camera;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.welvoro.remotesalestouch.R;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CordovaActivity;

public class AudioRecorderActivity extends CordovaActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private final Handler handler = new Handler();
    private MediaRecorder recorder = null;
    private MediaPlayer mediaPlayer = null;
    private String fileName;
    private String fileToListen = null;
    private boolean isRecording = false;
    private boolean isListening = false;
    private TextView recordText;
    private TextView playText;
    private TextView timerText;
    private ImageButton recordButton;
    private ImageButton confirmButton;
    private ImageButton listenButton;
    private long startTime = 0;
    private String originalFileName;


    /**
     * Ticks once a second while either flag is set and shows the time since startTime as mm:ss.
     * For example, 75000 ms gives 75 seconds, which is minutes 1 and remainder 15, shown as 01:15.
     * A tick that finds both flags cleared does not repost, which ends the chain.
     */
    private final Runnable updateTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRecording || isListening) {
                int seconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;

                timerText.setText(String.format("%02d:%02d", minutes, seconds));

                // Recording stops on the tick that computes 15 seconds since start (shown as
                // 00:15), which caps each take at fifteen seconds.
                if(isRecording && seconds == 15) {
                    stopRecording();
                    Toast.makeText(AudioRecorderActivity.this, "Se alcanzó el tiempo máximo de grabación", Toast.LENGTH_SHORT).show();
                }

                // This reposts even when the check above has just stopped the recording; the next
                // tick then sees both flags cleared and does not repost.
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_player);

        timerText = findViewById(R.id.timer_text);
        recordButton = findViewById(R.id.record_button);
        confirmButton = findViewById(R.id.confirm_button);
        listenButton = findViewById(R.id.listen_button);
        recordText = findViewById(R.id.record);
        playText = findViewById(R.id.play);
        ImageButton cancelButton = findViewById(R.id.cancel_button);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel shares the back key's cleanup: it releases the recorder and player and,
                // in record mode, deletes the file.
                onBackPressed();
            }
        });

        Intent intent = getIntent();
        // A non-null audioFile selects play-only mode. The fileName extra is the name under app
        // file storage that recordings are written to.
        fileToListen = intent.getStringExtra("audioFile");
        originalFileName = intent.getStringExtra("fileName");

        // In play-only mode, record and confirm stay disabled and playback of the given path
        // starts at once. In record mode, listen and confirm wait for a successful recording.
        if (fileToListen != null) {
           disabledConfirmButton();
           disabledRecordButton();
           enabledListenButton();
           fileName = fileToListen;
           listenRecording();
        }else{
            disabledListenButton();
            disabledConfirmButton();
        }

        // One button toggles playback: a tap while playing stops and releases the player, and any
        // other tap creates a new player for fileName.
        listenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isListening){
                    stopListening();
                } else {
                    listenRecording();
                }
            }
        });


        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isRecording){
                    stopRecording();
                }else{
                    startRecording();
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               confirmRecording();
            }
        });




    }

    private void startRecording(){
        // A player left over from a replay is stopped and released before the microphone is taken.
        if (mediaPlayer != null) {
            releaseMediaPlayer(true);
        }

        isRecording = true;
        isListening = false;

        setStopButton();
        disabledConfirmButton();
        disabledListenButton();

        // Any earlier recording at this path is deleted here, so each take starts a new file and
        // the previous take is lost.
        fileName = getFileName();

        recorder = new MediaRecorder();
        // MediaRecorder needs this order: audio source, then output format, then output file and
        // encoder, then prepare and start. Setting the format before the source throws
        // IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(fileName);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try {
            recorder.prepare();
        } catch (IOException e) {
            Toast.makeText(AudioRecorderActivity.this, "Recording preparation failed.", Toast.LENGTH_SHORT).show();
            // An unprepared recorder cannot start: it is released and the screen goes back to
            // record.
            recorder.release();
            recorder = null;
            isRecording = false;
            setRecordButton();
            return;
        }

        // startTime is taken after start, so the display and the 15-second cap count from when
        // capture begins. Pending ticks are removed first so that only one tick chain runs.
        recorder.start();
        startTime = System.currentTimeMillis();
        handler.removeCallbacks(updateTimerRunnable);
        handler.postDelayed(updateTimerRunnable, 0);
    }

    private void stopRecording(){

        // Flags are cleared first so the tick loop stops reposting. Listen and confirm were
        // disabled when recording began and are enabled again only if the stop succeeded, because
        // a failed stop has already deleted the file.
        setToFalseIsListeningIsRecording();
        boolean recorded = releaseRecorder();
        handler.removeCallbacks(updateTimerRunnable);

        setRecordButton();
        if (recorded) {
            enabledConfirmButton();
            enabledListenButton();
        }
    }

    /**
     * Stop must precede release, and recorder must be non-null here. Stop throws when no audio
     * was captured yet (a stop right after start); the unfinished file is then deleted and false
     * returned.
     */
    private boolean releaseRecorder() {
        boolean recorded = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            recorded = false;
            deleteOriginalFile();
        }
        recorder.release();
        recorder = null;
        return recorded;
    }

    private void confirmRecording(){

        // Playback and the tick chain are stopped before the result is set. The file is kept and
        // its file URI is returned as the intent data with RESULT_OK. With no fileName, the tap
        // does nothing and the activity stays open.
        setToFalseIsListeningIsRecording();
        handler.removeCallbacks(updateTimerRunnable);
        if (mediaPlayer != null) {
            releaseMediaPlayer(true);
        }

        if(fileName != null){

            Intent intent = new Intent();
            intent.setData(Uri.fromFile(new File(fileName)));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void listenRecording() {

        // The flag is set and the buttons switched before the data source is read, so the error
        // path below can reset them through stopListening. prepare is synchronous and blocks until
        // the file is ready.
        isListening = true;
        mediaPlayer = new MediaPlayer();
        try {

            setStopListenButton();
            disabledRecordButton();
            disabledConfirmButton();
            mediaPlayer.setDataSource(fileName);
            mediaPlayer.prepare();
            mediaPlayer.start();
            startTime = System.currentTimeMillis();
            handler.removeCallbacks(updateTimerRunnable);
            handler.postDelayed(updateTimerRunnable, 0);

            // When playback reaches the end, the player is released and the buttons are restored
            // as if stop had been tapped.
            mediaPlayer.setOnCompletionListener(mp -> stopListening());

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Error al reproducir el audio", Toast.LENGTH_SHORT).show();
            // The unprepared player is released and the buttons reset, so back or a new tap on
            // listen does not stop a player that never started.
            stopListening();
        }
    }

    /**
     * mediaPlayer must be non-null. Pass true to call stop before release. stopListening passes
     * false on every path, including a tap while playing, and goes straight to release.
     */
    public void releaseMediaPlayer(boolean isPlayerStarted) {

        if (isPlayerStarted) {
            mediaPlayer.stop();
        }
        mediaPlayer.release();
        mediaPlayer = null;
    }

    private String getFileName() {
        // originalFileName is appended to the files directory path with no separator added.
        // Missing parent directories are created so the recorder can open the file.
        String origFile = getFilesDir().getAbsolutePath() + originalFileName;
        File file = new File(origFile);
        if (file.exists()) {
            file.delete();
        }
        file.getParentFile().mkdirs();
        return origFile;
    }

    private void deleteOriginalFile() {
        // Deletes the file at the current fileName, which is the recording path in record mode;
        // fileName must be non-null here.
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    private void enabledConfirmButton(){
        confirmButton.setEnabled(true);
        confirmButton.setImageResource(R.drawable.confirm);
    }

    private void disabledConfirmButton(){
        confirmButton.setEnabled(false);
        confirmButton.setImageResource(R.drawable.confirm_disabled);
    }

    private void enabledListenButton(){
        listenButton.setEnabled(true);
        listenButton.setImageResource(R.drawable.play);
        playText.setText(R.string.play);
    }

    private void disabledListenButton(){
        listenButton.setEnabled(false);
        listenButton.setImageResource(R.drawable.play_disabled);
    }

    private void setStopListenButton(){
        listenButton.setImageResource(R.drawable.microphone_stop);
        playText.setText(R.string.pause);
    }

    private void setStopButton(){
        recordButton.setImageResource(R.drawable.microphone_stop);
        recordText.setText(R.string.pause);
    }

    private void setRecordButton(){
        recordButton.setEnabled(true);
        recordButton.setImageDrawable(null);
        recordButton.setImageResource(R.drawable.microphone);
        recordText.setText(R.string.record);
    }

    private void disabledRecordButton(){
        recordButton.setEnabled(false);
        recordButton.setImageResource(R.drawable.microphone_disabled);
    }

    private void setToFalseIsListeningIsRecording(){
        isRecording = false;
        isListening = false;
    }

    public void stopListening() {
        handler.removeCallbacks(updateTimerRunnable);
        releaseMediaPlayer(false);
        enabledListenButton();

        // In play-only mode only the listen button comes back. In record mode, the take can be
        // confirmed or redone after listening.
        if(fileToListen == null){
            enabledConfirmButton();
            setRecordButton();
        }
        setToFalseIsListeningIsRecording();
    }

    @Override
    public void onBackPressed() {

        // The result of stop is ignored here, because a failed stop has already deleted the file
        // and the deletion below covers a successful one.
        if (recorder != null) {
            releaseRecorder();
        }

        if (mediaPlayer != null) {
            releaseMediaPlayer(true);
        }

        // Leaving record mode by back or cancel discards the take: the file is deleted, unlike
        // after confirm. A file passed in for play-only mode is never deleted.
        if(fileToListen == null && fileName != null){
            deleteOriginalFile();
        }

        handler.removeCallbacks(updateTimerRunnable);
        super.onBackPressed();
    }

    /**
     * Destroyed without the back button (rotation, system kill): the recorder, the player and the
     * timer ticks are released. The recorded file stays, as it does after confirm.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacks(updateTimerRunnable);
        // After confirm or back these fields are already null, so only a destroy during recording
        // or playback releases anything here.
        if (recorder != null) {
            releaseRecorder();
        }
        if (mediaPlayer != null) {
            releaseMediaPlayer(true);
        }
        super.onDestroy();
    }
}
