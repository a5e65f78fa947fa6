/*
 * Each startSpeak starts a new thread that POSTs the text to Cloud Text-to-Speech. The thread
 * decodes the base64 "audioContent" of the JSON reply into MP3 bytes, writes them to a temp file
 * and plays it with a fresh MediaPlayer. Only one player is held at a time: each new playback
 * stops and releases the previous one, and pause, resume and dispose act on whichever player is
 * current.
 */
package kr.cylevia.bizcardrecognition.ttsgoogle;

import android.media.MediaPlayer;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kr.cylevia.recognitionlib.google.PackageManagerUtils;

/**
 * Google Cloud Text-to-Speech client: synthesises text through PackageManagerUtils' URL, key
 * header and key, and plays the returned audio. Without a key (PackageManagerUtils returns null)
 * nothing is requested and nothing is spoken.
 */
public class GCPTTSAdapter extends AbstractSpeechManager {
    public static final String TAG = GCPTTSAdapter.class.getSimpleName();

    /**
     * Sent with every request as the voice's languageCode and, by enum constant name, its
     * ssmlGender.
     */
    public String languageCode = "ko-KR";
    public ESSMLlVoiceGender voiceGender = ESSMLlVoiceGender.NEUTRAL;
    public MediaPlayer mediaPlayer;

    public GCPTTSAdapter() { }

    @Override
    public void startSpeak(final String text) {
        final String apiKey = PackageManagerUtils.getNativeCloudTTSApiKey();
        if (apiKey == null) {
            Log.w(TAG, "Cloud TTS key unavailable; nothing spoken");
            return;
        }
        // Network and playback run off the caller's thread. Any failure is only printed, including
        // an HTTP error status, which HttpURLConnection.getInputStream throws as an IOException.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    play(synthesize(text, apiKey));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /** Returns the synthesised MP3 bytes. */
    public byte[] synthesize(String text, String apiKey) throws Exception {
        // The body carries input.text, voice.languageCode and voice.ssmlGender, and
        // audioConfig.audioEncoding set to MP3.
        JSONObject request = new JSONObject()
                .put("input", new JSONObject().put("text", text))
                .put("voice", new JSONObject().put("languageCode", languageCode).put("ssmlGender", voiceGender.name()))
                .put("audioConfig", new JSONObject().put("audioEncoding", "MP3"));

        HttpURLConnection connection = (HttpURLConnection) new URL(PackageManagerUtils.getNativeCloudTTSUrl()).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        // The key goes in a request header whose name PackageManagerUtils supplies, not in the
        // URL.
        connection.setRequestProperty(PackageManagerUtils.getNativeCloudTTSApiKeyHeader(), apiKey);
        try (OutputStream os = connection.getOutputStream()) {
            os.write(request.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream is = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            // read blocks until it has at least one byte or reaches the end, so the loop stops
            // only at the end of the body.
            for (int n; (n = is.read(buffer)) > 0; ) body.write(buffer, 0, n);
        }
        // The reply's "audioContent" field holds the audio as base64 text.
        String audioContent = new JSONObject(body.toString("UTF-8")).getString("audioContent");
        return Base64.decode(audioContent, Base64.DEFAULT);
    }

    public void play(byte[] audio) throws Exception {
        // MediaPlayer is given a file path here, so the bytes are first written to a temp file in
        // the default temp directory.
        File file = File.createTempFile("gcptts", ".mp3");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(audio);
        }
        // Stops and releases any earlier player first so only one exists. This runs on the worker
        // thread, as does the blocking prepare below.
        stopSpeak();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(file.getAbsolutePath());
        mediaPlayer.prepare();
        mediaPlayer.start();
    }

    @Override
    public void stopSpeak() {
        if (mediaPlayer != null) {
            // The field is nulled after release, so pause and resume do nothing until the next
            // playback.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void pause() {
        if (mediaPlayer != null) mediaPlayer.pause();
    }

    @Override
    public void resume() {
        if (mediaPlayer != null) mediaPlayer.start();
    }

    @Override
    public void dispose() { stopSpeak(); }
}
