/*
 * Robolectric tests that drive Plugin and ScreenCaptureService through the whole recording path.
 * The launcher activity starts, StartRecord asks for capture consent, and the consent result
 * starts the service. Frames and game audio are then fed in, StopRecord sends the service a second
 * start, and SaveVideoFileToLibrary copies the file out. Results come back only as
 * UnitySendMessage calls, read from the Unity log tag as JSON, where a missing localizeErrorKey
 * means success. The order matters: consent comes before building the service, and StopRecord
 * comes before the second startCommand.
 */
package com.evnerio.screenrecordplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;


import com.quaveno.wwv.phone.ConsentToken;
import com.quaveno.wwv.phone.MediaStoreProvider;
import com.quaveno.wwv.phone.PlaybackAudio;
import com.quaveno.wwv.phone.ScreenShadowMediaCodec;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Builds the manifest's launcher activity, as Android starts the app. */
    static Activity startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, so it is the current
        // activity, as the first test checks through UnityPlayer.currentActivity.
        return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    }

    /** The message of the newest UnitySendMessage to methodName, waiting up to 10 s for it. */
    static JSONObject awaitMessage(String methodName, int count) throws Exception {
        // 200 polls 50 ms apart make the 10 s limit.
        for (int i = 0; i < 200; i++) {
            // The trailing space keeps one method name from matching a longer name that starts
            // with it.
            List<String> messages = ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg)
                    .filter(m -> m.contains("methodName=" + methodName + " ")).toList();
            // count is how many such messages must be in the log, so a second result of the same
            // method needs count 2; the JSON is what follows message=, which is 8 characters long.
            if (messages.size() >= count) {
                String last = messages.get(messages.size() - 1);
                return new JSONObject(last.substring(last.indexOf("message=") + 8));
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + methodName);
    }

    static int count(String methodName) {
        return (int) ShadowLog.getLogsForTag("Unity").stream().filter(l -> l.msg.contains("methodName=" + methodName + " ")).count();
    }

    private Intent consentRequest(Activity activity) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(request);
        return request;
    }

    /** Answers the consent dialog with consentData and runs the service that it starts. */
    private ServiceController<ScreenCaptureService> startRecording(Activity activity, String fileName, Intent consentData) {
        // Pass-through encoders copy input to output unchanged, so raw PCM and frame bytes land in
        // the file and can be searched for.
        ShadowMediaCodec.CodecConfig.Codec passThrough = (in, out) -> out.put(in);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(2048, 2048, passThrough));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64, passThrough));
        Plugin.SetCallbackGameObjectName("Recorder");
        Plugin.StartRecord(2, fileName);
        shadowOf(activity).receiveResult(consentRequest(activity), Activity.RESULT_OK, consentData);
        // The consent result makes the plugin start the service, which Robolectric only queues, so
        // the test builds the service from that intent and delivers start id 1.
        return Robolectric.buildService(ScreenCaptureService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private static Intent consent() {
        Bundle consent = new Bundle();
        // An Intent without this binder is reported as
        // RECORD_ERROR_FAILED_TO_GET_MEDIA_PROJECTION, as the failure test shows.
        consent.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new ConsentToken());
        return new Intent().putExtras(consent);
    }

    /** Draws frames for about a second, then stops the recording as the game does. */
    private void recordAndStop(ServiceController<ScreenCaptureService> service, float[] gameAudio) throws Exception {
        // 40 frames 23 ms apart take about 0.92 s; 2048 floats are 1024 stereo frames, which at
        // 44,100 Hz last 23.2 ms, so game audio keeps pace with real time.
        for (int i = 0; i < 40; i++) {
            ScreenShadowMediaCodec.drawFrame(new byte[] {1, 2, 3, 4});
            Plugin.ProcessAudioData(gameAudio);
            Thread.sleep(23);
        }
        Plugin.StopRecord();
        // StopRecord queues a new start intent for the service, delivered here as start id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    @Test
    public void appStartsAsTheLauncherActivity() throws Exception {
        Activity activity = startApp();
        assertTrue(activity instanceof OverrideUnityPlayerActivity);
        assertSame(activity, UnityPlayer.currentActivity);
        assertNotEquals(0, app.getResources().getIdentifier("ic_camera", "drawable", app.getPackageName()));
    }

    @Test
    public void recordsStopsAndSavesTheVideo() throws Exception {
        // Granting RECORD_AUDIO and giving AudioRecord a source lets the captured phone audio be
        // mixed in; the next test shows the video is recorded without them.
        ShadowAudioRecord.setSource(new PlaybackAudio((short) 1000, 44100));
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ServiceController<ScreenCaptureService> service = startRecording(startApp(), "clip", consent());

        assertTrue(awaitMessage("CallbackStartRecordResult", 1).isNull("localizeErrorKey"));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NotificationUtils.NOTIFICATION_ID);
        // An ongoing notification with this id shows while the service records.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        float[] stereo = new float[2048];
        for (int i = 0; i < stereo.length; i += 2) {
            stereo[i] = 0.1f;
            stereo[i + 1] = 0.3f;
        }
        recordAndStop(service, stereo);
        String fileUrl = awaitMessage("CallbackStopRecordResult", 1).getString("fileUrl");

        assertEquals(new File(app.getExternalFilesDir(null), "clip.mp4").getAbsolutePath(), fileUrl);
        short[] mixed = new short[1024];
        // Worked number: the game's mono mean is (0.1 + 0.3) / 2 = 0.2, and each mixed sample is
        // the captured 1000 plus 0.2 × 32767 truncated, 1000 + 6553 = 7553.
        Arrays.fill(mixed, (short) (1000 + (int) (0.2f * 32767)));
        ByteBuffer block = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
        block.asShortBuffer().put(mixed);
        byte[] recorded = Files.readAllBytes(new File(fileUrl).toPath());
        // The pass-through AAC encoder has 2048-byte buffers, so one block of 1024 such
        // little-endian samples must appear somewhere in the file.
        assertTrue(indexOf(recorded, block.array()) >= 0);

        Plugin.SaveVideoFileToLibrary(fileUrl);
        assertTrue(awaitMessage("CallbackSaveVideoToLibraryResult", 1).isNull("localizeErrorKey"));
        // Exactly one copy of the same length is expected in the Gallery folder under the public
        // Downloads folder.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "WerewolfVoice/Gallery").listFiles();
        assertEquals(1, saved.length);
        assertEquals(recorded.length, saved[0].length());
        try (Cursor rows = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Video.Media.TITLE}, null, null, null)) {
            assertTrue(rows.moveToFirst());
            // The media store row's title is the file name without .mp4.
            assertEquals("clip", rows.getString(0));
        }
    }

    @Test
    public void recordsTheVideoAloneWithoutTheRecordAudioPermission() throws Exception {
        ServiceController<ScreenCaptureService> service = startRecording(startApp(), "silent", consent());
        assertTrue(awaitMessage("CallbackStartRecordResult", 1).isNull("localizeErrorKey"));
        recordAndStop(service, new float[2048]);
        String fileUrl = awaitMessage("CallbackStopRecordResult", 1).getString("fileUrl");
        // Without RECORD_AUDIO the start still succeeds, and the drawn frame bytes 1 2 3 4 reach
        // the file.
        assertTrue(indexOf(Files.readAllBytes(new File(fileUrl).toPath()), new byte[] {1, 2, 3, 4}) >= 0);
    }

    @Test
    public void failedRecordingsReportAnErrorOnStopWithoutACrash() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Exceptions thrown on other threads would not fail the test by themselves, so they are
        // gathered here and the list must stay empty.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        Activity activity = startApp();
        // An Intent with no projection binder makes the start fail, and StopRecord must still
        // answer, with MUXER_NOT_STARTED.
        ServiceController<ScreenCaptureService> service = startRecording(activity, "unprojected", new Intent());
        assertEquals("RECORD_ERROR_FAILED_TO_GET_MEDIA_PROJECTION", awaitMessage("CallbackStartRecordResult", 1).getString("localizeErrorKey"));
        recordAndStop(service, new float[2048]);
        assertEquals("RECORD_ERROR_MUXER_NOT_STARTED", awaitMessage("CallbackStopRecordResult", 1).getString("localizeErrorKey"));

        ShadowAudioRecord.setSource(new PlaybackAudio((short) 1000, 44100));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A folder at the output path keeps the muxer from opening the file, so the stop reports
        // the same error; that is the second stop message, hence count 2.
        assertTrue("the muxer cannot open a folder", new File(app.getExternalFilesDir(null), "unwritable.mp4").mkdirs());
        service = startRecording(activity, "unwritable", consent());
        recordAndStop(service, new float[2048]);
        assertEquals("RECORD_ERROR_MUXER_NOT_STARTED", awaitMessage("CallbackStopRecordResult", 2).getString("localizeErrorKey"));
        // The handler is cleared before the assertion so that a failure does not leave it
        // installed for later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(List.of(), crashes);
    }

    /** The media store gives no row for the copy; the copy is still saved. */
    public static class RefusingMediaStore extends MediaStoreProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }
    }

    @Test
    public void refusedConsentBusyRecorderAndMissingFileAreReported() throws Exception {
        Activity activity = startApp();
        Plugin.SetCallbackGameObjectName("Recorder");
        // The log may already hold start results, so the expected counts are taken relative to
        // this baseline.
        int starts = count("CallbackStartRecordResult");
        Plugin.StartRecord(2, "refused");
        Intent request = consentRequest(activity);
        // A second StartRecord while consent is pending is refused at once, with no new dialog.
        Plugin.StartRecord(2, "busy");
        assertEquals("RECORDER_IS_IN_INVALID_STATE", awaitMessage("CallbackStartRecordResult", starts + 1).getString("localizeErrorKey"));
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("USER_REFUSE_TO_CAPTURE", awaitMessage("CallbackStartRecordResult", starts + 2).getString("localizeErrorKey"));
        Plugin.StartRecord(2, "again");
        shadowOf(activity).receiveResult(consentRequest(activity), Activity.RESULT_CANCELED, null);
        // The refusal is counted with no wait, so it must be sent during receiveResult itself;
        // each refusal also frees the recorder, so the next StartRecord asks again.
        assertEquals(starts + 3, count("CallbackStartRecordResult"));

        Plugin.SaveVideoFileToLibrary(new File(app.getFilesDir(), "missing.mp4").getPath());
        assertEquals("RECORDER_FILE_EXCEPTION", awaitMessage("CallbackSaveVideoToLibraryResult", 1).getString("localizeErrorKey"));

        File clip = new File(app.getFilesDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[] {1, 2, 3, 4});
        Robolectric.setupContentProvider(RefusingMediaStore.class, MediaStore.AUTHORITY);
        Plugin.SaveVideoFileToLibrary(clip.getPath());
        assertTrue(awaitMessage("CallbackSaveVideoToLibraryResult", 2).isNull("localizeErrorKey"));
    }

    private static int indexOf(byte[] data, byte[] part) {
        // This is a plain scan: it gives -1 when part is longer than data or absent, and 0 for an
        // empty part.
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) return i;
        }
        return -1;
    }
}
