package com.cylara.mobiaudit.survey;

import android.media.MediaRecorder;

import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.ActivityLog;
import com.cylara.mobiaudit.model.AttachmentImageRepository;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import u3.FileStorage;

/**
 * Class that abstracts a silent audio recording saved as a survey attachment.
 * The MediaRecorder object is controlled from outside and a readable, reasonable file name 
 * may also be built.
 */
public class SilentAudioRecorder {
	
	private Survey survey;
	private MediaRecorder recorder;
	private String recordingId;
	private String baseName;
	private final boolean internalFile = true ;
	private int fileIndex;
	private final String questionId;
    private MediaRecorder.OnErrorListener errorListener;
    private MediaRecorder.OnInfoListener infoListener;

	public SilentAudioRecorder(Survey survey, String name, String qid) {
		// sets base file name - will be complemented
		this.baseName = name;
		this.questionId = qid;
		this.survey = survey;
	}
	
	private String getAudioFilePath() {
		return "/" + survey.getProfile().getId()
			+ "/" + survey.getId() + "/" + recordingId + ".txt";
	}

	private String getMetaFilePath() {
		return "/" + survey.getProfile().getId()
				+ "/" + survey.getId() + "/" + recordingId + "meta.txt";
	}

	/**
	 * Index 0 gives "name.mp4", and index 2 gives "name_2.mp4".
	 */
	private String buildFileName() {
		return baseName +
			(fileIndex > 0 ? "_" + fileIndex : "") + ".mp4";
	}
	
	/**
	 * Raises fileIndex until the name differs from every attachment's original name. The raised
	 * index carries over to later recordings.
	 */
	private String getUniqueFileName() {
		String fileName = buildFileName();
		HashSet<String> usedNames = new HashSet<>();
		AttachmentImageRepository repository = AttachmentImageRepository.getInstance();
		HashMap<String, AttachmentImage> attachedImages = repository.getAttachments(survey.getProfile(), survey);
		if(attachedImages != null) {
			for(AttachmentImage image : attachedImages.values()) {
				usedNames.add(image.getOriginalName());
			}
		}
		while(usedNames.contains(fileName)) {
			fileIndex++;
			//new name
			fileName = buildFileName();
		}
		return fileName;
	}

	public void stopRecording() {
		stopAndSave();
	}

	/**
	 * Starts a new segment with the next index only when stopped. Returns true without starting
	 * anything while already recording.
	 */
	public boolean restartRecording() throws IOException {
		if(recorder == null) {
			fileIndex++;
			return startRecording();
		}
		return true;
	}

	public void setErrorListener(MediaRecorder.OnErrorListener listener) {
		errorListener = listener;
	}

	/**
	 * Returns false while a recording is running. Each start gets a fresh id and file. The error
	 * listener must be set before this call to take effect.
	 */
	public synchronized boolean startRecording() throws IOException {
		if(recorder != null) {
			//already recording
			return false;
		}
		recordingId = UUID.randomUUID().toString();
		final String path = getAudioFilePath();
		FileStorage.createFile(internalFile, path);

		final File voiceFile = FileStorage.getFile(internalFile, path);
		
		recorder = new MediaRecorder();
		recorder.setOnErrorListener(errorListener);
		recorder.setOnInfoListener(infoListener);
		
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setOutputFile(voiceFile.getPath());
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setAudioSamplingRate(8000);
		// At 12800 bits per second, audio takes about 1600 bytes per second, roughly 96 KB per
		// minute.
		recorder.setAudioEncodingBitRate(12800);
		recorder.setAudioChannels(1);

		try {
			recorder.prepare();
			recorder.start();
		} catch (IOException | RuntimeException e) {
			// A recorder that did not start holds the microphone until released.
			recorder.release();
			recorder = null;
			throw e;
		}
		return true;
	}

	/**
	 * Does nothing when not recording. The recorder is stopped and released before the file size
	 * is read. An empty file is only logged and gets no attachment.
	 */
	public synchronized void stopAndSave() {
		if(recorder == null) return;
		try {
			recorder.stop();
		} finally {
			recorder.release();
			recorder = null;
		}
		final String audioFilePath = getAudioFilePath();
		String fileName = getUniqueFileName();
		File voiceFile = FileStorage.getFile(internalFile, audioFilePath);
		long fileSize = FileStorage.getFileSize(voiceFile.getPath());
		if(fileSize == 0) {
			String errmsg = "Empty audio recording file.";
			try {
				ActivityLog.log(survey.getProfile().getId(), survey.getId(), "A RECORD", errmsg);
			} catch(Exception ex) {}
			return;
		}

		// build json metadata for this file

		String metaData = new AudioAttachmentCapture().buildMetadataJson(
				voiceFile.getPath(),
				fileSize,
				fileName.substring(0, fileName.length() - 4)
		);

		String metaDataPath = getMetaFilePath();

		FileStorage.writeText(internalFile, metaDataPath, metaData, false);

		// ---- add the attachment reference
		AttachmentImageRepository repository = AttachmentImageRepository.getInstance();
		HashMap<String, AttachmentImage> attachedImages = repository.getAttachments(survey.getProfile().getId(), survey.getId());
		
		AttachmentImage image = new AttachmentImage();
		image.setOriginalName(fileName);
		image.setDeleted(false);
		image.setInternalFile(internalFile);
		image.setFilename(getAudioFilePath());
		image.setMataFilePath(metaDataPath);
		image.setId(recordingId);
		image.setQid(questionId == null ? "" : questionId);
		image.setSilentAudioRecording(true);
		image.setType("audio");
		image.setSynced(false);

		attachedImages.put(recordingId, image);
		repository.saveAttachments(survey.getProfile().getId(), survey.getId(), attachedImages);
		
		survey.addToImageCount(1);
	}
}
