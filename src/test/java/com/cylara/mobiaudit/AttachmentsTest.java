/*
 * Drives the survey screen's JavaScript bridge under Robolectric to check how attachments are
 * captured, stored, reported to the page, uploaded, downloaded and played. setUp signs in, grants
 * camera and microphone permission, starts MobiAudit and opens survey s6, keeping the bridge
 * object the WebView registered as "MobiAudit". Each capture leaves the screen as an activity
 * started for result. The tests write the file that capture would have produced, then answer the
 * same request intent with receiveResult. They read the page's reaction from the last script the
 * WebView evaluated and check stored records through AttachmentImageRepository for the same user
 * and survey.
 */
package com.cylara.mobiaudit;

import static com.cylara.mobiaudit.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.WebView;

import androidx.exifinterface.media.ExifInterface;

import com.cylara.mobiaudit.audio.AudioHandler;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AttachmentImageRepository;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.survey.AttachmentTypeDialog;
import com.cylara.mobiaudit.survey.MobiAuditJSStuff;
import com.cylara.mobiaudit.survey.SurveyActivity;
import com.cylara.mobiaudit.video.VideoPlayerActivity;
import com.cylara.mobiaudit.videoRecorder.VideoRecorder;
import com.cylara.mobiaudit.videoRecorder.VideoRecorderPreview;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.SurveyServer;
import u3.FileStorage;

@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {
    /**
     * Test server from AppTestSupport; its recorded requests list show which endpoints a sync
     * called.
     */
    private SurveyServer server;
    private MobiAudit main;
    private SurveyActivity screen;
    /**
     * Calling methods on this object does what the page's own JavaScript calls into the app would
     * do.
     */
    private MobiAuditJSStuff page;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.server();
        AppTestSupport.signIn("anna");
        // Granted before the main activity starts, because the capture and recording tests below
        // need camera and microphone access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        main = AppTestSupport.start(MobiAudit.class);
        open();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.tearDown();
    }

    private void open() {
        screen = AppTestSupport.openSurvey(main, "anna", "s6");
        // If nothing is registered under "MobiAudit" this yields null, and the first bridge call
        // in a test fails with a NullPointerException.
        page = (MobiAuditJSStuff) shadowOf((WebView) screen.findViewById(R.id.survey_web_view)).getJavascriptInterface("MobiAudit");
    }

    private static Survey survey() {
        return InboxStore.getInstance().getInbox("anna").getSurveyById("s6");
    }

    private String lastScript() {
        // Work posted to the main looper runs first, so scripts queued by callbacks have been
        // evaluated before the last one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) screen.findViewById(R.id.survey_web_view)).getLastEvaluatedJavascript();
    }

    /** The id the page's callback was given: callback("id","type"). */
    private String callbackId(String callback, String type) {
        // The whole script must be callback("<id>","<type>"), so onPhoto("abc","image") yields
        // abc. The callback name is quoted so its characters are taken literally, and type must be
        // a plain word.
        Matcher m = Pattern.compile(Pattern.quote(callback) + "\\(\"([^\"]+)\",\"" + type + "\"\\)").matcher(lastScript());
        // The failure message is the script itself, so a failing test shows what the page was
        // really sent.
        assertTrue(lastScript(), m.matches());
        return m.group(1);
    }

    private static Map<String, AttachmentImage> attachments() {
        return AttachmentImageRepository.getInstance().getAttachments("anna", "s6");
    }

    /** Picks a kind in the attachment dialog and returns the capture request it started. */
    private Intent pick(int kind) {
        // The dialog arrives through a fragment transaction, so the looper is idled before the
        // dialog is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        AttachmentTypeDialog dialog = (AttachmentTypeDialog) screen.getSupportFragmentManager().findFragmentByTag("ATTACHMENT_TYPE");
        dialog.getView().findViewById(kind).performClick();
        // The returned intent is the request the tests later answer with receiveResult, which
        // pairs the result with this request.
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    /** A camera app's answer: a photo, with a position south and west, written where it was asked. */
    private String takePhoto(String callback) throws Exception {
        // Starting a capture opens the kind dialog; choosing the image kind must start
        // ACTION_IMAGE_CAPTURE.
        page.captureImage(callback, "q1", "r1");
        Intent camera = pick(R.id.attachment_image);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 640x480 JPEG is written so that decoding, thumbnailing and EXIF reading have
            // valid image data.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        // EXIF GPS values are degree, minute and second rationals: 33/1,30/1,0/1 is 33 + 30/60 =
        // 33.5, and reference S makes it -33.5. Likewise 70/1,15/1,0/1 with W gives -70.25, the
        // values asserted later.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "33/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "70/1,15/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        exif.saveAttributes();
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file goes where the request's EXTRA_OUTPUT uri points: the survey folder in
        // FileStorage under that uri's last path segment. It is written before the result is
        // delivered, as a camera app would do.
        Files.copy(photo.toPath(), FileStorage.getFile(true, "/anna/s6/" + out.getLastPathSegment()).toPath());
        // A RESULT_OK answer with no data intent; the app finds the photo from the output location
        // it asked for.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        return callbackId(callback, "image");
    }

    @Test
    public void photoFromTheCameraIsListedThumbnailedLocatedAndDeleted() throws Exception {
        String id = takePhoto("onPhoto");

        JSONObject listed = new JSONObject(page.getAttachmentKeysJSON()).getJSONObject(id);
        assertEquals("image", listed.getString("type"));
        assertEquals("q1", listed.getString("qid"));
        // The thumbnail comes back as a JPEG data URI the page can use as an image source.
        assertTrue(page.getImageThumb(id).startsWith("data:image/jpeg;base64,"));

        // Ids are joined by commas, and "missing" names no attachment. The bridge fills %s with
        // unescape('<url-encoded JSON>'), so the JSON is recovered by stripping that wrapper and
        // decoding it with Uri.decode.
        page.fetchAttachmentsExifData(id + ",missing", "onExif(\"%s\")");
        // The EXIF result arrives asynchronously, so the test waits until a script starting with
        // onExif has been evaluated.
        idleUntil(() -> lastScript().startsWith("onExif"));
        String script = lastScript();
        String json = Uri.decode(script.substring("onExif(unescape('".length(), script.length() - "'))".length()));
        JSONObject exif = new JSONObject(json);
        assertEquals(-33.5, exif.getJSONObject(id).getDouble("lat"), 1e-9);
        assertEquals(-70.25, exif.getJSONObject(id).getDouble("lon"), 1e-9);
        // An id with no attachment is listed with a JSON null rather than left out.
        assertTrue(exif.isNull("missing"));

        page.deleteImage(id);
        // Deleting only marks the record deleted; it stays in the repository, and the survey then
        // no longer counts as having attachments.
        assertTrue(attachments().get(id).isDeleted());
        assertFalse(survey().isHasAttachments());

        // a file the survey does not hold is not found
        for (String kind : new String[] {"attachment", "thumbnail"}) {
            // The app's content provider answers both attachment and thumbnail paths; a name the
            // survey does not hold must raise FileNotFoundException instead of opening a file.
            Uri missing = Uri.parse(AppContext.getContentProviderUrl() + "/" + kind + "/anna/s6/missing");
            org.junit.Assert.assertThrows(java.io.FileNotFoundException.class,
                    () -> screen.getContentResolver().openFileDescriptor(missing, "r"));
        }
    }

    @Test
    public void cancelledCaptureTellsThePageAndKeepsNothing() {
        page.captureAttachmentWithName("onPhoto", "q1", "r1", "shelf");
        Intent camera = pick(R.id.attachment_image);
        shadowOf(screen).receiveResult(camera, Activity.RESULT_CANCELED, null);
        // A cancelled capture calls back with a null id and the reason "user cancel", and no
        // record is kept.
        assertEquals("onPhoto(null,\"user cancel\")", lastScript());
        assertTrue(attachments().isEmpty());

        // the kind dialog cancelled by back tells the page too
        page.captureAttachmentWithName("onAudio", "q2", "r2", "voice");
        shadowOf(Looper.getMainLooper()).idle();
        ((AttachmentTypeDialog) screen.getSupportFragmentManager().findFragmentByTag("ATTACHMENT_TYPE")).getDialog().cancel();
        assertEquals("onAudio(null,\"user cancel\")", lastScript());

        // a screen rebuilt while the dialog is open closes it
        page.captureAttachmentWithName("onAudio", "q2", "r2", "voice");
        shadowOf(Looper.getMainLooper()).idle();
        // The recreated activity has a new fragment manager, and the kind dialog must not be
        // restored into it.
        screen = AppTestSupport.recreate(screen);
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("ATTACHMENT_TYPE"));
    }

    @Test
    public void photoGoesUpWithTheSurveyAndComesBackWithItsThumbnail() throws Exception {
        takePhoto("onPhoto");
        // The survey is saved and finished before the sync, and the server must then have received
        // a POST to the attachment upload endpoint.
        page.saveInbox();
        page.finish();
        AppTestSupport.sync(main);
        assertTrue(server.requests.contains("POST /mobiaudit/UploadAttachment.asp"));

        // After the survey changes on the server, the next sync must leave exactly one local
        // record for it, marked synced, with a non-empty thumbnail file.
        server.changeOnServer("s6");
        AppTestSupport.sync(main);
        Map<String, AttachmentImage> local = attachments();
        assertEquals(1, local.size());
        AttachmentImage down = local.values().iterator().next();
        assertTrue(down.isSynced());
        assertTrue(FileStorage.getFile(true, down.getThumbnailFilePath()).length() > 0);
    }


    @Test
    public void audioFromTheAppsRecorderIsSavedWithItsMetadataAndPlays() throws Exception {
        page.captureAttachmentWithName("onAudio", "q2", "r2", "voice");
        Intent chooser = pick(R.id.attachment_audio);
        Intent recorder = null;
        // The audio kind starts a chooser. The app's own recorder is the initial intent aimed at
        // AudioHandler, matched by class name. Entries without a component are skipped.
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            Intent i = (Intent) p;
            if (i.getComponent() != null && AudioHandler.class.getName().equals(i.getComponent().getClassName())) {
                recorder = i;
            }
        }
        assertNotNull(recorder);

        // The recorder intent is started directly, as picking it in the chooser would.
        AudioHandler handler = AppTestSupport.start(AudioHandler.class, recorder);
        handler.findViewById(R.id.media_record_start).performClick();
        // The recorder's file is the path named by EXTRA_KEY_USE_INTERNAL; writing 2048 bytes
        // there between start and stop is what makes the reported size 2048.
        Files.write(FileStorage.getFile(true, recorder.getStringExtra("EXTRA_KEY_USE_INTERNAL")).toPath(), new byte[2048]);
        handler.findViewById(R.id.media_play_stop).performClick();
        assertTrue(handler.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(handler).getResultCode());

        // The handler's result is delivered against the chooser request, because that is the
        // request the screen started.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, shadowOf(handler).getResultIntent());
        String id = callbackId("onAudio", "audio");
        assertEquals("audio", attachments().get(id).getType());
        assertEquals(2048, new JSONObject(page.getAudioMeta(id)).getLong("size"));

        AttachmentImage audio = attachments().get(id);
        // Robolectric's MediaPlayer needs media info for the data source. A duration of 1000 ms
        // and a preparation delay of 0 let playback finish once the clock moves 2 seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileStorage.getFile(audio.isInternalFile(), audio.getFilename()).getPath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        page.playAudio(id);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // Completion reaches the page as this exact script; the guard keeps pages that define no
        // onAudioCompleted from failing.
        assertEquals("if (window.onAudioCompleted) onAudioCompleted();", lastScript());
    }

    @Test
    public void silentRecordingsGetUniqueNames() throws Exception {
        assertTrue(page.startAudioRecording("memo", "q3"));
        // A second start while a recording runs is refused.
        assertFalse(page.startAudioRecording("memo", "q3"));
        speak();
        page.stopAudioRecording();
        assertTrue(page.startAudioRecording("memo", "q3"));
        speak();
        page.stopAudioRecording();

        java.util.Set<String> names = new java.util.HashSet<>();
        for (AttachmentImage a : attachments().values()) {
            names.add(a.getOriginalName());
        }
        // The same name used twice gives memo.mp4, then memo_1.mp4, so each recording keeps a
        // distinct original name.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("memo.mp4", "memo_1.mp4")), names);
        // A name containing a parent-directory step is refused.
        assertFalse(page.startAudioRecording("../memo", "q3"));
    }

    /** The microphone's bytes in the recording that is running. */
    private static void speak() throws Exception {
        File folder = FileStorage.getFile(true, "/anna/s6");
        for (File f : folder.listFiles()) {
            // Only empty .txt files are filled, so files written by an earlier call keep their
            // content.
            if (f.getName().endsWith(".txt") && f.length() == 0) {
                Files.write(f.toPath(), new byte[512]);
            }
        }
    }

    @Test
    public void videoFromTheAppsRecorderIsPreviewedAndSaved() throws Exception {
        page.startVideoRecorder();
        // startVideoRecorder starts VideoRecorder for result; this request is answered later with
        // the preview's result.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(VideoRecorder.class.getName(), request.getComponent().getClassName());
        AppTestSupport.start(VideoRecorder.class, request);

        // The key is a path relative to FileStorage. The 4096 bytes written there, and the
        // absolute path passed as EXTRA_VIDEO_FILENAME, point the preview at the same file.
        String key = request.getStringExtra("EXTRA_KEY_USE_INTERNAL");
        Files.write(FileStorage.getFile(true, key).toPath(), new byte[4096]);
        VideoRecorderPreview preview = AppTestSupport.start(VideoRecorderPreview.class, new Intent()
                .putExtra("EXTRA_VIDEO_FILENAME", FileStorage.getFile(true, key).getPath())
                .putExtra("EXTRA_KEY_USE_INTERNAL", key));
        // Confirming in the preview returns the same key in its result intent; the screen finds
        // the file from that key.
        preview.buttonClickOk(null);
        assertEquals(key, shadowOf(preview).getResultIntent().getStringExtra("EXTRA_KEY_USE_INTERNAL"));

        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        String id = callbackId("onVideoRecorded", "video");
        // The stored size is the 4096 bytes written to the file.
        assertEquals(4096, attachments().get(id).getFileSizeInBytes());
    }

    @Test
    public void videoPlayerReportsBackToThePage() throws Exception {
        // playVideo takes JSON with the file path, the callback name and an optional startTime,
        // which is passed on to the player as an int extra.
        page.playVideo("{\"filePath\":\"/anna/s6/clip.mp4\",\"callback\":\"onPlayed\",\"startTime\":3}");
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(3, request.getIntExtra("startTime", 0));
        VideoPlayerActivity player = AppTestSupport.start(VideoPlayerActivity.class, request);
        player.onBackPressed();
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(player).getResultIntent());
        // Only the callback name and the first argument are checked; the arguments after it are
        // not.
        assertTrue(lastScript(), lastScript().startsWith("onPlayed(\"onBackPressed\", "));

        page.playVideo("{\"filePath\":\"/anna/s6/clip.mp4\",\"callback\":\"onPlayed\"}");
        request = shadowOf(screen).getNextStartedActivityForResult().intent;
        player = AppTestSupport.start(VideoPlayerActivity.class, request);
        // An error reported by the VideoView ends playback. With what 100 and extra 0, the page
        // gets this exact script even though the result code is RESULT_CANCELED.
        shadowOf((android.widget.VideoView) player.findViewById(R.id.videoView)).getOnErrorListener().onError(null, 100, 0);
        shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, shadowOf(player).getResultIntent());
        assertEquals("onPlayed(\"onErrorListener\", 0, 100)", lastScript());
    }
}
