/*
 * Robolectric tests that fix what PluginInstance returns on a test device. They cover sentinels
 * before Init and after UnInitialize, build values, the app-settings intent, communication audio,
 * and the headset and emulator checks. They also cover storage and file sizes. Each test sets the
 * shadowed device state it needs, calls Init with the Application, then queries.
 */
package com.alnofen.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.StorageStatsManager;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.Settings;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowStorageStatsManager;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class PluginInstanceTest {
    /**
     * 2^30 bytes; sizes built from it are round in binary units only.
     */
    private static final long GIB = 1024L * 1024 * 1024;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test object for each test, so each test starts from an instance that no
     * Init has touched.
     */
    private final PluginInstance plugin = new PluginInstance();

    @Test
    public void checkedCallsGiveSentinelsOutsideInitAndInitIsIdempotent() {
        assertSentinels();
        plugin.Init(app);
        // A second Init, even with null, must change nothing: the detection result stays set.
        plugin.Init(null);
        assertNotEquals("", plugin.GetEmulatorDetectionResult());
        plugin.UnInitialize();
        assertSentinels();
    }

    private void assertSentinels() {
        assertFalse(plugin.IsEmulatorDetected());
        assertEquals("", plugin.GetEmulatorDetectionResult());
        assertEquals(-1f, plugin.GetPrimaryTotalSizeInGb(), 0);
        assertEquals(-1f, plugin.GetPrimaryFreeSizeInGb(), 0);
        assertNull(plugin.GetListExternalTotalSizeInGb());
        assertNull(plugin.GetListExternalFreeSizeInGb());
        // The path is an existing folder, so -1 here can only come from the missing Init.
        assertEquals(-1f, plugin.GetFileSizeInMb(app.getFilesDir().getPath()), 0);
    }

    @Test
    public void reportsTheDevice() {
        plugin.Init(app);
        assertEquals(Build.VERSION.SDK_INT, plugin.GetSDKVersion());
        assertEquals(Build.VERSION.RELEASE, plugin.GetOSVersion());
        assertEquals(Build.MODEL, plugin.GetDeviceModel());
    }

    @Test
    public void opensThisAppsSettingsPage() {
        plugin.Init(app);
        plugin.OpenAppSetting();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals(Uri.fromParts("package", "com.quaveno.wwv", null), opened.getData());
        // The plugin holds the Application, not an Activity, and Android needs NEW_TASK to start
        // an activity from such a context; only that bit is checked.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void setsUpCommunicationAudioAndSeesHeadsets() {
        AudioManager audioManager = app.getSystemService(AudioManager.class);
        plugin.Init(app);
        plugin.SetupAudio();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertTrue(audioManager.isBluetoothScoOn());

        // The inputs change after SetupAudio, so IsHeadsetConnected is expected to read them on
        // each call; a built-in mic alone is no headset.
        shadowOf(audioManager).setInputDevices(Arrays.asList(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build()));
        assertFalse(plugin.IsHeadsetConnected());
        shadowOf(audioManager).setInputDevices(Arrays.asList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build(),
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        assertTrue(plugin.IsHeadsetConnected());
    }

    @Test
    public void detectsNoEmulatorHere() {
        plugin.Init(app);
        assertFalse(plugin.IsEmulatorDetected());
        // Under Robolectric the expected result is the literal none, which differs from the empty
        // sentinel given before Init.
        assertEquals("none", plugin.GetEmulatorDetectionResult());
    }

    @Test
    public void reportsStorageInBinaryOrDecimalUnits() {
        UUID internal = UUID.randomUUID();
        UUID sdCard = UUID.randomUUID();
        UUID usbDrive = UUID.randomUUID();
        StorageManager storageManager = app.getSystemService(StorageManager.class);
        shadowOf(storageManager).addStorageVolume(volume("primary", internal, true));
        shadowOf(storageManager).addStorageVolume(volume("sd", sdCard, false));
        shadowOf(storageManager).addStorageVolume(volume("usb", usbDrive, false));
        // No stats are set for this short id, so both lists expect -1 in its slot rather than
        // dropping it.
        shadowOf(storageManager).addStorageVolume(volume("card", "1234-ABCD", false));
        ShadowStorageStatsManager stats = shadowOf(app.getSystemService(StorageStatsManager.class));
        // Worked numbers: total 64 GiB reads as 64 and free 128,000,000,000 bytes as 128, so each
        // size is divided by whichever of 2^30 or 10^9 it is a round multiple of; 128e9 / 2^30
        // would give about 119.2.
        stats.setStorageDeviceFreeAndTotalBytes(internal, 128_000_000_000L, 64 * GIB);
        stats.setStorageDeviceFreeAndTotalBytes(sdCard, 5 * GIB, 32 * GIB);
        stats.setStorageDeviceFreeAndTotalBytes(usbDrive, 7_000_000_000L, 256_000_000_000L);

        plugin.Init(app);
        assertEquals(64f, plugin.GetPrimaryTotalSizeInGb(), 0);
        assertEquals(128f, plugin.GetPrimaryFreeSizeInGb(), 0);
        // The primary is left out and the volume order is kept: sd at 32 GiB gives 32, usb at
        // 256e9 bytes gives 256, and the card gives -1.
        assertEquals(List.of(32f, 256f, -1f), plugin.GetListExternalTotalSizeInGb());
        assertEquals(List.of(5f, 7f, -1f), plugin.GetListExternalFreeSizeInGb());
    }

    /** fsUuid is a UUID, or a portable card's short id such as "1234-ABCD". */
    private static android.os.storage.StorageVolume volume(String id, Object fsUuid, boolean primary) {
        // The path is a folder named id under external storage, mounted for user 0.
        return new StorageVolumeBuilder(id, new File(Environment.getExternalStorageDirectory(), id), id,
                UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsPrimary(primary).setFsUuid(fsUuid.toString()).build();
    }

    @Test
    public void givesAFileSizeInMegabytes() throws Exception {
        File file = new File(app.getFilesDir(), "half.bin");
        try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
            data.setLength(512 * 1024);
        }
        plugin.Init(app);
        // 524,288 / 2^20 = 0.5, so megabytes are binary and no rounding is allowed.
        assertEquals(0.5f, plugin.GetFileSizeInMb(file.getPath()), 0);
    }
}
