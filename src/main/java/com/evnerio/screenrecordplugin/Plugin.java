/*
 * Static bridge between Unity scripts and the Android recorder. It keeps a three-step recording
 * state, passes start, stop and save commands to OverrideUnityPlayerActivity, and returns each
 * result to a Unity GameObject as a JSON string through UnitySendMessage.
 * SetCallbackGameObjectName must run before any callback is sent. StartRecord stores the input
 * channel count before PrepareAudioBuffer builds the AudioDataBuffer, because the buffer sizes
 * itself from that count. ProcessAudioData then fills the buffer and ReadAudioBuffer drains it as
 * mono.
 */
package com.evnerio.screenrecordplugin;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Plugin
{
    private static final String TAG = "ScreenRecordPlugin";
    /**
     * StartRecord is only accepted in AvailableToRecord. RequestPermission lasts from the consent
     * request until a start result arrives, and Recording lasts from a successful start until a
     * stop callback.
     */
    private enum ScreenRecordState
    {
        AvailableToRecord,
        RequestPermission,
        Recording
    }

    static {
        // Runs when the class is first initialised; the native methods at the end need this
        // library, and if it cannot be loaded the class fails to initialise.
        System.loadLibrary("utils");
    }

    private static ScreenRecordState _state = ScreenRecordState.AvailableToRecord;
    private static String _callbackGameObjectName;
    /**
     * Default of 1 sends AudioDataBuffer.ReadData down its plain-copy path instead of squashing
     * channels.
     */
    private static int _inputAudioChannelCount = 1;

    public static String recordFileUrl;
    public static String recordFileName;

    /**
     * Any non-null key, such as USER_REFUSE_TO_CAPTURE from the activity, returns the state to
     * AvailableToRecord.
     */
    public static void OnScreenCaptureServiceStartRecordResult(String localizeErrorKey, String detailError)
    {
        Log.d(TAG, "OnScreenCaptureServiceStartRecord: localizeErrorKey=" + localizeErrorKey + " detailError=" + detailError);
        // "localizeErrorKey == null" means success
        if (localizeErrorKey == null)
        {
            _state = ScreenRecordState.Recording;
        }
        else
        {
            _state = ScreenRecordState.AvailableToRecord;
        }
        CallbackStartRecordResult(localizeErrorKey, detailError);
    }

    public static void OnScreenCaptureServiceStopRecordWithError(String localizeErrorKey, String detailError)
    {
        _state = ScreenRecordState.AvailableToRecord;
        CallbackStopRecordResult(localizeErrorKey, detailError);
    }

    public static void OnScreenCaptureServiceStopRecordSuccess(String fileUrl)
    {
        _state = ScreenRecordState.AvailableToRecord;
        // Uses the same Unity method as the stop-error payload but carries only a fileUrl key, so
        // the two payloads differ only in the keys they hold.
        CallbackResult("CallbackStopRecordResult", new HashMap<String, String>(){{
            put("fileUrl", fileUrl);
        }});
    }

    private static void CallbackStartRecordResult(String localizeErrorKey, String detailError)
    {
        CallbackResult("CallbackStartRecordResult", new HashMap<String, String>(){{
            put("localizeErrorKey", localizeErrorKey);
            put("detailError", detailError);
        }});
    }

    private static void CallbackStopRecordResult(String localizeErrorKey, String detailError)
    {
        CallbackResult("CallbackStopRecordResult", new HashMap<String, String>(){{
            put("localizeErrorKey", localizeErrorKey);
            put("detailError", detailError);
        }});
    }

    public static void OnSaveVideoToLibraryComplete(String localizeErrorKey, String detailError)
    {
        CallbackResult("CallbackSaveVideoToLibraryResult", new HashMap<String, String>(){{
            put("localizeErrorKey", localizeErrorKey);
            put("detailError", detailError);
        }});
    }

    /**
     * Key order in the JSON follows the HashMap and is not fixed. A key that cannot be added is
     * logged and skipped, and the message is still sent with the rest.
     */
    private static void CallbackResult(String functionName, Map<String, String> data)
    {
        JSONObject returnJson = new JSONObject();
        for(String key : data.keySet())
        {
            try
            {
                String value = data.get(key);
                // Null becomes JSONObject.NULL because org.json put with null removes the key;
                // success then sends {"localizeErrorKey":null,"detailError":null}.
                returnJson.put(key, value == null ? JSONObject.NULL : value);
                Log.d(TAG, "CallbackResult: functionName="+functionName + " add data key=" + key + " value=" + value);
            }
            catch (JSONException e)
            {
                Log.e(TAG, "CallbackResult: failed to add callback data with key=" +key + " value=" + data.get(key));
            }
        }
        Log.i(TAG, "CallbackResult: functionName="+functionName + " data=" + returnJson.toString());
        UnityPlayer.UnitySendMessage(_callbackGameObjectName, functionName, returnJson.toString());
    }

    public static int GetInputAudioChannelCount() { return _inputAudioChannelCount; }
    public static void SetCallbackGameObjectName(String gameObjectName)
    {
        _callbackGameObjectName = gameObjectName;
    }

    public static void StartRecord(int nbAudioChannel, String fileName)
    {
        if (_state != ScreenRecordState.AvailableToRecord)
        {
            // Recorder is in another state and we cannot process the Record Request
            Log.w(TAG, "StartRecord: recorder is in invalid _state="+_state+", ignoring this command");
            // The rejection goes out through the start callback and leaves the current state
            // unchanged.
            CallbackStartRecordResult("RECORDER_IS_IN_INVALID_STATE", "state="+_state);
            return;
        }
        Plugin.recordFileName = fileName;
        // The state is set before the consent prompt opens, so a second StartRecord sent while the
        // prompt is showing is rejected.
        _state = ScreenRecordState.RequestPermission;
        Log.d(TAG, "StartRecord: requesting for ScreenRecord with nbAudioChannel=" + nbAudioChannel);
        // This must run before PrepareAudioBuffer, since AudioDataBuffer reads the count when it
        // is built and again on every read.
        _inputAudioChannelCount = nbAudioChannel;
        OverrideUnityPlayerActivity activity = (OverrideUnityPlayerActivity) UnityPlayer.currentActivity;
        activity.StartProjection();
    }

    /**
     * No state check here; the state is reset only by the OnScreenCaptureServiceStop callbacks.
     */
    public static void StopRecord()
    {
        Log.d(TAG, "StopRecord");
        OverrideUnityPlayerActivity activity = (OverrideUnityPlayerActivity) UnityPlayer.currentActivity;
        activity.StopProjection();
    }

    public static void SaveVideoFileToLibrary(String sourceFileUrl)
    {
        Log.d(TAG, "SaveLatestVideoToLibrary");
        OverrideUnityPlayerActivity activity = (OverrideUnityPlayerActivity) UnityPlayer.currentActivity;
        activity.SaveVideoFileToLibrary(sourceFileUrl);
    }


    private static AudioDataBuffer _audioBuffer;

    public static void ProcessAudioData(float[] input)
    {
        if (_audioBuffer != null)
        {
            _audioBuffer.PutData(input);
        }
        else
        {
            Log.d(TAG, "ProcessAudioData: Drop audio data as _audioBuffer is not ready yet");
        }
    }

    /**
     * With nbSamplesPerRead 1024 and 2 channels, each filling buffer holds 2048 floats and at most
     * 20 full buffers are kept queued; older ones are dropped.
     */
    public static void PrepareAudioBuffer(int nbSamplesPerRead)
    {
        _audioBuffer = new AudioDataBuffer(nbSamplesPerRead, 20);
        Log.d(TAG, "StartRecordMicData: Initialized the _audioBuffer with nbSamplesPerRead="+nbSamplesPerRead);
    }

    /**
     * Needs PrepareAudioBuffer first. output must hold at least nbSamplesPerRead floats, and it
     * gets silence when no full buffer is queued.
     */
    public static void ReadAudioBuffer(float[] output)
    {
        _audioBuffer.ReadData(output);
    }

    public static native void copyShortArray(short[] source, short[] dest);
    public static native void floatToShort(float[] source, short[] dest);
    public static native void shortToByte(short[] source, byte[] dest);
    public static native void mixAudio(short[] source, float[] mix, short[] dest);
    /**
     * Implemented in the library loaded in the static block; squashAudioChannelsIntoMono is called
     * by AudioDataBuffer.ReadData when the channel count is above 1.
     */
    public static native void squashAudioChannelsIntoMono(float[] source, int nbChannels, float[] output);
}
