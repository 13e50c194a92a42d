/*
 * Runs the app on Robolectric as one printed walk-through with no assertions. It builds the
 * launcher activity, sets shadowed storage volumes, a headset and a file, then calls each
 * PluginInstance method between Init and UnInitialize and prints the results. It then installs
 * pass-through encoders, an audio source and a media store, and records, stops and saves a clip
 * through Plugin and ScreenCaptureService, printing each UnitySendMessage as it comes. Order
 * matters: Init before the queries, consent before building the service, StopRecord before the
 * service's second start, and each wait before the next step.
 */
package com.quaveno.wwv;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.usage.StorageStatsManager;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.MediaStore;

import com.alnofen.unityplugin.PluginInstance;
import com.evnerio.screenrecordplugin.Plugin;
import com.evnerio.screenrecordplugin.ScreenCaptureService;
import com.quaveno.wwv.phone.ConsentToken;
import com.quaveno.wwv.phone.MediaStoreProvider;
import com.quaveno.wwv.phone.PlaybackAudio;
import com.quaveno.wwv.phone.ScreenShadowMediaCodec;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.StorageVolumeBuilder;

/**
 * The start: Android starts the app, then this does Unity's part and no more, calling the plug-ins
 * as the game's scripts do. The phone's missing parts come from the stand-ins in stubs/phone.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts the Unity log lines printed so far; it carries across awaitMessages calls, so each
     * line prints once and counts add up over the run.
     */
    private int _messagesShown;

    @Test
    public void run() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs the activity through create, start and resume, as a launch would.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Started " + activity.getClass().getName());

        // The phone: two volumes with their sizes, a wired headset, a file of 5 MB.
        UUID internal = UUID.randomUUID(), sdCard = UUID.randomUUID();
        StorageManager storageManager = app.getSystemService(StorageManager.class);
        shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder("internal", Environment.getExternalStorageDirectory(), "internal",
                UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsPrimary(true).setFsUuid(internal.toString()).build());
        shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder("sd", new File("/storage/sd"), "sd",
                UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsPrimary(false).setFsUuid(sdCard.toString()).build());
        // setStorageDeviceFreeAndTotalBytes takes free before total: the primary has
        // 20,000,000,000 free of 128 GiB, and the card has 3 GiB free of 64,000,000,000. By the
        // rule PluginInstanceTest expects, these read as 20, 128, 3 and 64.
        shadowOf(app.getSystemService(StorageStatsManager.class)).setStorageDeviceFreeAndTotalBytes(internal, 20_000_000_000L, 128L << 30);
        shadowOf(app.getSystemService(StorageStatsManager.class)).setStorageDeviceFreeAndTotalBytes(sdCard, 3L << 30, 64_000_000_000L);
        shadowOf(app.getSystemService(AudioManager.class)).setInputDevices(Arrays.asList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        File file = new File(app.getFilesDir(), "voice.bin");
        try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
            // 5 << 20 is 5,242,880 bytes, which GetFileSizeInMb should report as 5.
            data.setLength(5L << 20);
        }

        PluginInstance device = new PluginInstance();
        System.out.println("Before Init: IsEmulatorDetected=" + device.IsEmulatorDetected() + " GetPrimaryTotalSizeInGb=" + device.GetPrimaryTotalSizeInGb());
        device.Init(app);
        System.out.println("GetSDKVersion=" + device.GetSDKVersion() + " GetOSVersion=" + device.GetOSVersion() + " GetDeviceModel=" + device.GetDeviceModel());
        device.OpenAppSetting();
        // Robolectric only queues the started intent, so it is printed here rather than opened.
        System.out.println("OpenAppSetting started " + shadowOf(app).getNextStartedActivity());
        device.SetupAudio();
        AudioManager audioManager = app.getSystemService(AudioManager.class);
        System.out.println("SetupAudio: mode=" + audioManager.getMode() + " bluetoothScoOn=" + audioManager.isBluetoothScoOn());
        System.out.println("IsHeadsetConnected=" + device.IsHeadsetConnected());
        System.out.println("IsEmulatorDetected=" + device.IsEmulatorDetected() + " GetEmulatorDetectionResult=" + device.GetEmulatorDetectionResult());
        System.out.println("GetPrimaryTotalSizeInGb=" + device.GetPrimaryTotalSizeInGb() + " GetPrimaryFreeSizeInGb=" + device.GetPrimaryFreeSizeInGb());
        System.out.println("GetListExternalTotalSizeInGb=" + device.GetListExternalTotalSizeInGb() + " GetListExternalFreeSizeInGb=" + device.GetListExternalFreeSizeInGb());
        System.out.println("GetFileSizeInMb(" + file + ")=" + device.GetFileSizeInMb(file.getPath()));
        // After UnInitialize the instance gives sentinels again; the recording part does not use
        // it.
        device.UnInitialize();

        // The phone's encoders, playback audio and media store; the user allows audio recording.
        ShadowMediaCodec.CodecConfig.Codec passThrough = (in, out) -> out.put(in);
        // Pass-through encoders with 2048- and 64-byte buffers copy their input, so the saved file
        // holds the raw audio and frame bytes.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(2048, 2048, passThrough));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64, passThrough));
        ShadowAudioRecord.setSource(new PlaybackAudio((short) 1000, 44100));
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // Every callback below is addressed to this game object name.
        Plugin.SetCallbackGameObjectName("ScreenRecorder");
        Plugin.StartRecord(2, "round-1");
        Intent consentDialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("Consent dialog " + consentDialog + ": the user allows it");
        Bundle consent = new Bundle();
        consent.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new ConsentToken());
        // RESULT_OK with a ConsentToken binder under EXTRA_MEDIA_PROJECTION grants consent; the
        // plugin then starts the service, which Robolectric only queues, so it is built here with
        // start id 1.
        shadowOf(activity).receiveResult(consentDialog, Activity.RESULT_OK, new Intent().putExtras(consent));
        ServiceController<ScreenCaptureService> service =
                Robolectric.buildService(ScreenCaptureService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        awaitMessages(1);

        float[] stereo = new float[2048];
        // Each frame of 0.25 and 0.25 has a mono mean of 0.25, so each mixed sample should be 1000
        // + (int)(0.25 × 32767) = 9191, the formula ScreenRecordTest checks.
        Arrays.fill(stereo, 0.25f);
        // 43 frames 23 ms apart last about one second, and (byte) frame gives each frame its own
        // byte.
        for (int frame = 0; frame < 43; frame++) {
            ScreenShadowMediaCodec.drawFrame(new byte[] {(byte) frame});
            Plugin.ProcessAudioData(stereo);
            Thread.sleep(23);
        }
        Plugin.StopRecord();
        // StopRecord queues a second start intent; delivering it with start id 2 lets the service
        // stop and report.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        awaitMessages(2);
        // recordFileUrl is read from Plugin once the stop result has arrived.
        System.out.println("Recorded " + Plugin.recordFileUrl + " (" + new File(Plugin.recordFileUrl).length() + " bytes)");

        Plugin.SaveVideoFileToLibrary(Plugin.recordFileUrl);
        // The third message is the save result, after which the copies are listed from Downloads.
        awaitMessages(3);
        for (File saved : new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "WerewolfVoice/Gallery").listFiles()) {
            System.out.println("Saved " + saved + " (" + saved.length() + " bytes)");
        }
    }

    /** Prints each UnitySendMessage as it comes, until count of them have come. */
    private void awaitMessages(int count) throws InterruptedException {
        // Waits at most 200 times 50 ms, 10 s in all. Each wait prints every new Unity line, and
        // the loop ends once count lines are out. It counts lines of any method, and on timeout it
        // returns quietly rather than failing.
        for (int wait = 0; wait < 200 && _messagesShown < count; wait++) {
            Thread.sleep(50);
            while (_messagesShown < ShadowLog.getLogsForTag("Unity").size()) {
                System.out.println(ShadowLog.getLogsForTag("Unity").get(_messagesShown++).msg);
            }
        }
    }
}
