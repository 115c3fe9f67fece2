/*
 * Receives one dictation outcome; the text is empty when an error occurred or nothing was
 * recognized.
 */
package voice;

/** Told what the speech recognizer heard; errorCode is 0 on success. */
public interface VoiceResultListener {
    void onResult(int errorCode, String text);
}
