/*
 * Maps a profile id plus a survey, form or resource id to a file under the app's private files,
 * then reads, writes or deletes it through FileStorage. A survey's data, summary and view state
 * share a folder named by the profile id and then the survey id. Forms live in protos and
 * resources in resources under the profile folder. The reader methods load a file's bytes fully
 * and wrap them in a UTF-8 reader, so no file stays open while the caller parses.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Proto;
import com.cylara.mobiaudit.dao.Resource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import u3.FileStorage;
import util.HtmlText;

/**
 * The files of surveys, forms and resources in the app's private files: a survey's data and view
 * state in &lt;profile&gt;/&lt;survey&gt;/, forms in &lt;profile&gt;/protos/, resources in
 * &lt;profile&gt;/resources/.
 */
public final class SurveyFileStore {
    private SurveyFileStore() {}

    private static File surveyFile(String profileId, String surveyId, String name) {
        // All paths here are relative and resolved through FileStorage.getFile with true, the same
        // call the other stores use for session.log and geolocations.json.
        return FileStorage.getFile(true, profileId + "/" + surveyId + "/" + name);
    }

    private static File protoFile(String profileId, String protoId) {
        return FileStorage.getFile(true, profileId + "/protos/" + protoId + ".xml");
    }

    private static String read(File f) {
        return FileStorage.readText(f.getPath());
    }

    private static void write(File f, String text, boolean append) {
        FileStorage.writeText(f.getPath(), text, append);
    }

    public static void writeSurveyData(String profileId, String surveyId, String data) {
        write(surveyFile(profileId, surveyId, "survey.xml"), data, false);
    }

    /** A file's bytes; none for a missing file. */
    private static byte[] bytes(File f) {
        try {
            // Any read error, a missing file included, gives an empty array instead of an
            // exception.
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            return new byte[0];
        }
    }

    public static InputStreamReader getSurveyXmlReader(String profileId, String surveyId) {
        // A missing file gives a reader that is empty from the start.
        return new InputStreamReader(new ByteArrayInputStream(getEncryptedSurveyXml(profileId, surveyId)), StandardCharsets.UTF_8);
    }

    public static byte[] getEncryptedSurveyXml(String profileId, String surveyId) {
        return bytes(surveyFile(profileId, surveyId, "survey.xml"));
    }

    /** The survey's summary as the server sent it, or "" when there is none. */
    public static String getSurveySummary(String profileId, String surveyId) {
        String text = read(surveyFile(profileId, surveyId, "summary.txt"));
        return text == null ? "" : text;
    }

    public static String readViewState(String profileId, String surveyId, boolean v2) {
        return read(surveyFile(profileId, surveyId, "viewstate.txt"));
    }

    public static void writeViewState(String profileId, String surveyId, String viewState) {
        write(surveyFile(profileId, surveyId, "viewstate.txt"), viewState, false);
    }

    public static void appendViewState(String profileId, String surveyId, String viewState, boolean encrypted) {
        // Writes to the same viewstate.txt as writeViewState, but with append set instead of
        // cleared.
        write(surveyFile(profileId, surveyId, "viewstate.txt"), viewState, true);
    }

    public static void clearViewState(String profileId, String surveyId) {
        surveyFile(profileId, surveyId, "viewstate.txt").delete();
    }

    /** Deletes all files of a survey. */
    public static void deleteSurvey(String profileId, String surveyId) {
        File dir = FileStorage.getFile(true, profileId + "/" + surveyId);
        // listFiles returns null when the folder does not exist, so a missing survey is a no-op.
        // Only files directly inside are deleted. If a subfolder is present, dir.delete, which
        // removes only an empty directory, leaves the folder in place.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        dir.delete();
    }

    /** Where a downloaded form is saved (an absolute path). */
    public static String getProtoFilename(Profile profile, Proto proto) {
        File f = protoFile(profile.getId(), proto.getProtoSurveyID());
        // Creates the protos folder so the caller can write to the returned path.
        f.getParentFile().mkdirs();
        return f.getPath();
    }

    public static void writeProto(String profileId, String protoId, String xml) {
        write(protoFile(profileId, protoId), xml, false);
    }

    public static void deleteProto(Profile profile, String protoId) {
        protoFile(profile.getId(), protoId).delete();
    }

    public static InputStreamReader getProtoXmlReader(String profileId, String protoId) {
        return new InputStreamReader(new ByteArrayInputStream(getEncryptedProtoXml(profileId, protoId)), StandardCharsets.UTF_8);
    }

    public static byte[] getEncryptedProtoXml(String profileId, String protoId) {
        return bytes(protoFile(profileId, protoId));
    }

    /** Where a downloaded resource file is kept, relative to the private files. */
    public static String getResourceFilename(Profile profile, Resource resource) {
        // This path is relative, unlike getProtoFilename's absolute one; deleteResource resolves
        // it through FileStorage.getFile.
        return profile.getId() + "/resources/" + resource.getGuid();
    }

    public static void deleteResource(Profile profile, Resource resource) {
        FileStorage.getFile(true, getResourceFilename(profile, resource)).delete();
    }

    /** The file name of a downloaded image, from its URL (see SurveyAdapter.loadLogo). */
    public static String getFileNameForUrl(String url) {
        return HtmlText.toFileName(url);
    }
}
