/*
 * Acts as the entry object a host calls for device queries. It reports platform build values,
 * opens this app's system settings page, routes audio to Bluetooth SCO, checks for headset inputs,
 * and passes emulator and storage queries on to helper objects. Init must run once first: it saves
 * the context and builds the audio manager, native detector and storage helper, and the
 * _isInitialized flag then gates later calls. When the flag is false, the guarded methods return a
 * sentinel instead of calling a helper: -1 for sizes, false or an empty string for detection, and
 * null for lists.
 */
package com.alnofen.unityplugin;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;

public class PluginInstance {
    private Context _applicationContext;
    private AudioManager _audioManager;
    private final String TAG = "HeliosPlugin";
    /**
     * Set only by Init and cleared by UnInitialize. The guarded methods check it before they touch
     * the fields below.
     */
    private boolean _isInitialized = false;
    private EmulatorDetection _emulatorDetector;
    private StorageHelperService _storageHelper;

    public PluginInstance() {
        //Intentionally blank. Just to create new PluginInstance Object without initialize.
    }

    public void Init(Context context) {
        // A second Init while already initialized is ignored, so the first context and helpers
        // stay in use.
        if (_isInitialized) {
            Log.d(TAG, "Plugin already initialized");
            return;
        }
        Log.d(TAG, "Init Plugin Start");
        _applicationContext = context;
        _audioManager = (AudioManager)_applicationContext.getSystemService(Context.AUDIO_SERVICE);
        // Building the detector loads its native library here. A missing library makes Init throw
        // before the flag is set.
        _emulatorDetector = new EmulatorDetection();
        _storageHelper = new StorageHelperService(_applicationContext);
        _isInitialized = true;
        Log.d(TAG, "Init Plugin End");
    }

    public void UnInitialize() {
        // Only the flag is cleared. The context and helpers are kept, and a later Init replaces
        // them.
        _isInitialized = false;
    }

    public void OpenAppSetting() {
        // Uses the context saved by Init, so Init must have run before this is called.
        final String packageName = _applicationContext.getPackageName();
        // The package: URI makes the settings intent open this app's own details screen.
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK is needed because the stored context may not be an Activity, and Android will
        // not start an activity from a non-Activity context without it.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _applicationContext.startActivity(i);
    }

    public int GetSDKVersion() {
        Log.d(TAG, "GetSDKVersion");
        return Build.VERSION.SDK_INT;
    }

    public String GetOSVersion() {
        Log.d(TAG, "GetOSVersion");
        return Build.VERSION.RELEASE;
    }

    public String GetDeviceModel() {
        Log.d(TAG, "GetDeviceModel");
        return Build.MODEL;
    }

    public void SetupAudio() {
        if (!_isInitialized) {
            Log.e(TAG, "SetupAudio: Plugin is not initialized");
            return;
        }
        Log.d(TAG, "Setup Audio start");
        try {
            // Sets communication mode, then turns on and starts Bluetooth SCO. A failure in any of
            // these three calls is caught and only logged, so the caller gets no sign of it.
            _audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            _audioManager.setBluetoothScoOn(true);
            _audioManager.startBluetoothSco();
            Log.d(TAG, "Setup Audio Success");
        } catch (Exception e) {
            Log.e(TAG, "Setup Audio Failed " + e.getMessage());
        }
    }

    /**
     * Scans only input devices. The first device of Bluetooth SCO, wired headset or wired
     * headphones type ends the loop with true, and an empty device list gives false. It reads
     * _audioManager without the flag check, so it also needs Init first.
     */
    public boolean IsHeadsetConnected() {
        boolean result = false;
        AudioDeviceInfo[] audioDevices = _audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        for (int i = 0; i < audioDevices.length; i++) {
            if (audioDevices[i].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || audioDevices[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || audioDevices[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                result = true;
                break;
            }
        }
        
        return result;
    }

    public boolean IsEmulatorDetected() {
        Log.d(TAG, "IsEmulatorDetected called");
        if (!_isInitialized) {
            Log.e(TAG, "IsEmulatorDetected: Plugin is not initialized");
            return false;
        }

        return _emulatorDetector.isDetected();
    }

    public String GetEmulatorDetectionResult() {
        Log.d(TAG, "GetEmulatorDetectionResult called");
        if (!_isInitialized) {
            Log.e(TAG, "GetEmulatorDetectionResult: Plugin is not initialized");
            return "";
        }

        return _emulatorDetector.getResult();
    }

    public float GetPrimaryTotalSizeInGb() {
        Log.d(TAG, "GetPrimaryTotalSizeInGb called");
        if (!_isInitialized) {
            Log.e(TAG, "GetPrimaryTotalSizeInGb: Plugin is not initialized");
            // This -1 means "not initialized". The storage helper returns the same -1 for an
            // unsupported SDK or a failed read, so callers cannot tell these cases apart.
            return -1;
        }

        return _storageHelper.GetPrimaryTotalSizeInGb();
    }

    public float GetPrimaryFreeSizeInGb() {
        Log.d(TAG, "GetPrimaryFreeSizeInGb called");
        if (!_isInitialized) {
            Log.e(TAG, "GetPrimaryFreeSizeInGb: Plugin is not initialized");
            return -1;
        }

        return _storageHelper.GetPrimaryFreeSizeInGb();
    }

    public ArrayList<Float> GetListExternalTotalSizeInGb() {
        Log.d(TAG, "GetListExternalTotalSizeInGb called");
        if (!_isInitialized) {
            Log.e(TAG, "GetListExternalTotalSizeInGb: Plugin is not initialized");
            // Returns null here, whereas an initialized helper on an unsupported SDK returns a
            // one-element list holding -1.
            return null;
        }

        return _storageHelper.GetListExternalTotalSizeInGb();
    }

    public ArrayList<Float> GetListExternalFreeSizeInGb() {
        Log.d(TAG, "GetListExternalFreeSizeInGb called");
        if (!_isInitialized) {
            Log.e(TAG, "GetListExternalFreeSizeInGb: Plugin is not initialized");
            return null;
        }

        return _storageHelper.GetListExternalFreeSizeInGb();
    }

    public float GetFileSizeInMb(String filePath) {
        Log.d(TAG, "GetFileSizeInMb called");
        if (!_isInitialized) {
            Log.e(TAG, "GetFileSizeInMb: Plugin is not initialized");
            return -1;
        }

        // The helper divides the file length by 1024 twice, so this is a binary megabyte value.
        return _storageHelper.GetFileSizeInMb(filePath);
    }
}
