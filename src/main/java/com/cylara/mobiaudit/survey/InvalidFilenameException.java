package com.cylara.mobiaudit.survey;

/**
 * Unchecked, so saveAudio throws it undeclared, and getAudioPath reports it as a generic failure.
 */
public class InvalidFilenameException extends RuntimeException {
	public InvalidFilenameException() {
		super("Invalid Filename detected.");
	}
}
