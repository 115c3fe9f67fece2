/*
 * Runs one speech recognition session tied to an activity's resume and pause. resume creates a
 * platform SpeechRecognizer, registers this object as its listener and starts free-form listening,
 * and pause destroys the recognizer. The recognizer then calls onResults or onError, and each
 * passes a single text or error code to the VoiceResultListener; the other callbacks are ignored.
 */
package voice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

/** Dictation through the platform speech recognizer while its screen is in front. */
public class VoiceInputHelper implements RecognitionListener {
    private final Activity activity;
    private final VoiceResultListener listener;
    private SpeechRecognizer recognizer;

    public VoiceInputHelper(Activity activity, VoiceResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /** Starts listening, when the device has a recognizer. */
    public void resume() {
        // Nothing is created while a recognizer is still held, so repeated resumes do not start
        // parallel sessions. After a result, the recognizer stays set until pause, so a new
        // session needs a pause followed by a resume.
        if (recognizer == null && SpeechRecognizer.isRecognitionAvailable(activity)) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
            recognizer.setRecognitionListener(this);
            recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM));
        }
    }

    public void pause() {
        if (recognizer != null) {
            recognizer.destroy();
            // Clearing the field lets the next resume create a fresh recognizer.
            recognizer = null;
        }
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Only the top hypothesis is passed on, with 0 as the code; a missing or empty list gives
        // an empty text.
        listener.onResult(0, texts == null || texts.isEmpty() ? "" : texts.get(0));
    }

    @Override
    public void onError(int error) {
        // The recognizer's error constant, which is never 0, is passed as the code together with
        // an empty text.
        listener.onResult(error, "");
    }

    @Override public void onReadyForSpeech(Bundle params) {}
    @Override public void onBeginningOfSpeech() {}
    @Override public void onRmsChanged(float rmsdB) {}
    @Override public void onBufferReceived(byte[] buffer) {}
    @Override public void onEndOfSpeech() {}
    @Override public void onPartialResults(Bundle partialResults) {}
    @Override public void onEvent(int eventType, Bundle params) {}
}
