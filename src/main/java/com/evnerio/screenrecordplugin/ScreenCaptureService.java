/*
 * Records the screen into an MP4 file while running as a foreground service, mixing captured media
 * playback audio with audio supplied by Plugin. A start intent carrying the projection grant sets
 * up an H.264 encoder whose input surface backs a virtual display, an AAC encoder fed by a capture
 * thread, and two drain threads that share a MediaMuxer. The video drain thread creates that muxer
 * when its first output arrives. A stop intent posts teardown to a looper thread, which interrupts
 * and joins the threads, releases the codecs, finalizes the muxer and reports the file path or an
 * error through Plugin's static callbacks.
 */
package com.evnerio.screenrecordplugin;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Unbound service, since onBind returns null; it is driven only by the intents that getStartIntent
 * and getStopIntent build.
 */
public class ScreenCaptureService extends Service {
    private static final String RESULT_CODE = "RESULT_CODE";
    private static final String DATA = "DATA";
    private static final String ACTION = "ACTION";
    private static final String START = "START";
    private static final String STOP = "STOP";
    private static final String SCREENCAP_NAME = "screencap";

    /**
     * Builds the intent that isStartCommand accepts: ACTION set to START, plus the result code and
     * data from the screen-capture consent activity, which startProjection passes to
     * getMediaProjection.
     */
    public static Intent getStartIntent(Context context, int resultCode, Intent data) {
        Intent intent = new Intent(context, ScreenCaptureService.class);
        intent.putExtra(ACTION, START);
        intent.putExtra(RESULT_CODE, resultCode);
        intent.putExtra(DATA, data);
        return intent;
    }

    /**
     * Carries only ACTION=STOP; onStartCommand sends it to stopProjection and then to stopSelf.
     */
    public static Intent getStopIntent(Context context) {
        Intent intent = new Intent(context, ScreenCaptureService.class);
        intent.putExtra(ACTION, STOP);
        return intent;
    }

    /**
     * All three extras must be present and ACTION must equal START; Objects.equals tolerates a
     * null string extra instead of throwing.
     */
    private static boolean isStartCommand(Intent intent) {
        return intent.hasExtra(RESULT_CODE) && intent.hasExtra(DATA)
                && intent.hasExtra(ACTION) && Objects.equals(intent.getStringExtra(ACTION), START);
    }

    private static boolean isStopCommand(Intent intent) {
        return intent.hasExtra(ACTION) && Objects.equals(intent.getStringExtra(ACTION), STOP);
    }

    private static int getVirtualDisplayFlags() {
        return DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
    }

    private static final String TAG = "ScreenCaptureService";

    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private int mDensity;
    /**
     * Both are set in SetupVirtualDisplayAndStartEncoders and size both the encoder format and the
     * virtual display, so the two match.
     */
    private int mWidth;
    private int mHeight;
    private int mRotation;
    private OrientationChangeCallback mOrientationChangeCallback;
    private Display mDisplay;
    /**
     * Belongs to the looper thread started in onCreate. Projection callbacks, virtual display
     * callbacks and the stop teardown all run on it. It is assigned on that thread, so it can
     * still be null right after onCreate, and stopProjection checks for that.
     */
    private Handler mHandler;

    /**
     * Volatile because the stop runnable clears it on the handler thread while the drain threads
     * read it. Once it is false, a dequeue timeout ends their loops instead of retrying.
     */
    private volatile boolean isRecording = false;
    private Thread encodeVideoThread, captureAudioThread, encodeAudioThread;
    /**
     * Hold the values returned by MediaMuxer.addTrack, which the drain threads pass back to
     * writeSampleData.
     */
    private int videoTrackIndex = 0, audioTrackIndex = 0;
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 30;
    private static final int IFRAME_INTERVAL = 5;
    private static final int BIT_RATE = 6000000; //6Mbps
    private Surface encoderSurface;
    private MediaMuxer videoMuxer;
    private MediaCodec videoEncoder;

    /**
     * Muxer setup is shared between the two encode threads. The video thread creates the muxer and
     * adds its track, then the audio thread adds its track and starts it; without an audio record
     * the video thread starts it. MediaMuxer needs every track added before start() and accepts
     * samples only after it.
     */
    enum MuxerSetupState {
        WaitingForInitialize, DoneCreateAndSetVideoCodec, Started;
    }

    /**
     * Written by both drain threads and read by the stop runnable, hence volatile. It is reset to
     * WaitingForInitialize before either drain thread starts.
     */
    private volatile MuxerSetupState muxerState;

    private MediaCodec audioEncoder;
    private AudioRecord audioRecord;
    private static final int SAMPLE_RATE = 44100;
    private static final int AUDIO_CHANNEL_COUNT = 1;
    private static final int AUDIO_BIT_RATE = 128000;
    private static final String AUDIO_MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    /**
     * One read is 1024 mono 16-bit samples, so BUFFER_SIZE_IN_BYTES is 1024 * 2 = 2048; at 44100
     * Hz that is about 23 ms of audio per encoder input.
     */
    private final int NUM_SAMPLES_PER_READ = 1024;
    private final int BYTES_PER_SAMPLE = 2; // 16bit PCM
    private final int BUFFER_SIZE_IN_BYTES = NUM_SAMPLES_PER_READ * BYTES_PER_SAMPLE;

    @Override
    public void onCreate() {
        super.onCreate();
        // Looper.prepare must run before new Handler() on this thread, because the no-argument
        // constructor binds to the current thread's looper. Looper.loop then blocks for the
        // thread's life and runs the posted work.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                mHandler = new Handler();
                Looper.loop();
            }
        }.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (isStartCommand(intent)) {
            Pair<Integer, Notification> notification = NotificationUtils.getNotification(this);
            // The service becomes a foreground service before any capture work, so capture runs
            // while the notification from NotificationUtils is shown.
            startForeground(notification.first, notification.second);
            // RESULT_CANCELED is only a default, since isStartCommand has already required the
            // extra.
            int resultCode = intent.getIntExtra(RESULT_CODE, Activity.RESULT_CANCELED);
            Intent data = intent.getParcelableExtra(DATA);
            // Playback audio capture and the builders used below need API 29, so older devices get
            // an error result and no recording starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startProjection(resultCode, data);
            }
            else {
                String reason = "SDK version " + Build.VERSION.SDK_INT +" not supported, Require Minimum SDK version 29";
                Log.e(TAG, reason);
                Plugin.OnScreenCaptureServiceStartRecordResult(
                        "RECORD_ERROR_SDK_VERSION_NOT_SUPPORTED",
                        "This device SDK version = " + Build.VERSION.SDK_INT + " while required SDK version = 29");
            }
        } else if (isStopCommand(intent)) {
            // stopProjection only posts the teardown, so stopSelf is called before the teardown
            // runs on the handler thread.
            stopProjection();
            stopSelf();
        } else {
            // Any other intent ends the service without touching a projection.
            stopSelf();
        }

        // With START_NOT_STICKY the system does not recreate the service with a null intent after
        // the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private void startProjection(int resultCode, Intent data) {
        Log.d(TAG, "Start Projection");
        MediaProjectionManager mpManager = (MediaProjectionManager) getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // A second start while a projection exists is ignored and reports no result.
        if (mMediaProjection == null) {
            mMediaProjection = mpManager.getMediaProjection(resultCode, data);
            if (mMediaProjection == null) {
                String reason = "Fatal: Failed to Get MediaProjection! Recording will NOT works!";
                Log.e(TAG, reason);
                Plugin.OnScreenCaptureServiceStartRecordResult(
                        "RECORD_ERROR_FAILED_TO_GET_MEDIA_PROJECTION", null);
                return;
            }
            mDensity = Resources.getSystem().getDisplayMetrics().densityDpi;

            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            mDisplay = windowManager.getDefaultDisplay();

            // Registering the callback with mHandler delivers onStop on the same thread that runs
            // the stop teardown.
            mMediaProjection.registerCallback(new MediaProjectionStopCallback(), mHandler);

            try {
                // The encoders, the virtual display and all three threads start inside this call;
                // an IOException from codec creation is reported as a setup failure.
                SetupVirtualDisplayAndStartEncoders();
            } catch (IOException e) {
                Log.e(TAG, "SetupVirtualDisplayAndStartEncoders ERROR: " + e.getMessage());
                Plugin.OnScreenCaptureServiceStartRecordResult(
                        "RECORD_ERROR_FAILED_TO_SETUP_VIRTUAL_DISPLAY", e.getMessage());
                return;
            }
            // A null error code tells Plugin that the start succeeded.
            Plugin.OnScreenCaptureServiceStartRecordResult(null, null);

            // The listener's onOrientationChanged does nothing; MediaProjectionStopCallback later
            // disables it.
            mOrientationChangeCallback = new OrientationChangeCallback(this);
            if (mOrientationChangeCallback.canDetectOrientation()) {
                mOrientationChangeCallback.enable();
            }
        }
    }

    private void stopProjection() {
        Log.d(TAG, "Stop Projection: Called");
        // mHandler is assigned asynchronously by the thread from onCreate, so a stop that arrives
        // before it exists is reported as an error instead of being posted.
        if (mHandler == null) {
            Log.w(TAG, "Stop Projection while mHandler == null should not happen, ignore this command");
            Plugin.OnScreenCaptureServiceStopRecordWithError(
                    "RECORD_ERROR_STOP_CALLED_WHEN_HANDLER_NULL", null);
            return;
        }
        // Posting serializes the teardown with the projection's stop callback, which runs on the
        // same handler.
        mHandler.post(new Runnable() {
            @TargetApi(Build.VERSION_CODES.Q)
            @Override
            public void run() {
                // Cleared first, so a drain thread whose dequeue times out breaks instead of
                // retrying.
                isRecording = false;

                // The threads are null when the start failed before they were created.
                if (captureAudioThread != null) captureAudioThread.interrupt();
                if (encodeAudioThread != null) encodeAudioThread.interrupt();
                if (encodeVideoThread != null) encodeVideoThread.interrupt();

                // Joining all three threads before any release keeps them from calling into an
                // encoder or the muxer after it has been released.
                try {
                    if (captureAudioThread != null) captureAudioThread.join();
                    if (encodeAudioThread != null) encodeAudioThread.join();
                    if (encodeVideoThread != null) encodeVideoThread.join();
                } catch (InterruptedException e) {
                    Log.e(TAG, "Stop Projection: Fail to Interrupt Threads ERROR: " + e.getMessage());
                    Plugin.OnScreenCaptureServiceStopRecordWithError(
                            "RECORD_ERROR_FAILED_TO_INTERRUPT_THREADS", e.getMessage());
                    return;
                }

                if (audioRecord != null) {
                    audioRecord.stop();
                    audioRecord.release();
                    audioRecord = null;
                }
                // Flushed and stopped without an end-of-stream input, because its drain thread has
                // already exited.
                if (audioEncoder != null) {
                    audioEncoder.flush();
                    audioEncoder.stop();
                    audioEncoder.release();
                    audioEncoder = null;
                }
                if (videoEncoder != null) {
                    Log.d(TAG, "Stop Projection: Video Encoder - Signal End of Input Stream");
                    // signalEndOfInputStream applies to surface-input encoders like this one; the
                    // drain thread has already been joined, so its end-of-stream output is not
                    // written to the muxer.
                    videoEncoder.signalEndOfInputStream();

                    Log.d(TAG, "Stop Projection: Video Encoder - Flush");
                    videoEncoder.flush();

                    Log.d(TAG, "Stop Projection: Video Encoder - Stop");
                    videoEncoder.stop();

                    Log.d(TAG, "Stop Projection: Video Encoder - Release");
                    videoEncoder.release();

                    videoEncoder = null;
                }
                if (videoMuxer != null) {
                    Log.d(TAG, "Stop Projection: Video Muxer - Stop");
                    // The MP4 is finalized by stop(); the file at recordFileUrl is complete only
                    // after this. A muxer that never started has nothing to finalize, and stop()
                    // would throw.
                    if (muxerState == MuxerSetupState.Started) videoMuxer.stop();

                    Log.d(TAG, "Stop Projection: Video Muxer - Release");
                    videoMuxer.release();

                    videoMuxer = null;
                }
                if (encoderSurface != null) {
                    Log.d(TAG, "Stop Projection: Release Encoder Surface");
                    encoderSurface.release();
                    encoderSurface = null;
                }
                // Stopping the projection triggers MediaProjectionStopCallback.onStop through
                // mHandler, so the virtual display release runs after this runnable returns.
                if (mMediaProjection != null) {
                    Log.d(TAG, "Stop Projection: Media Projection - Stop");
                    mMediaProjection.stop();
                }

                // Without a started muxer nothing was written, so there is no file to report.
                if (muxerState != MuxerSetupState.Started) {
                    Plugin.OnScreenCaptureServiceStopRecordWithError(
                            "RECORD_ERROR_MUXER_NOT_STARTED", "muxerState=" + muxerState);
                    return;
                }
                // GetVideoFile set Plugin.recordFileUrl when the muxer was created.
                Plugin.OnScreenCaptureServiceStopRecordSuccess(Plugin.recordFileUrl);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private void SetupVirtualDisplayAndStartEncoders() throws IOException {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        mWidth = metrics.widthPixels;
        // Height comes from width at a fixed 9:16 portrait ratio, not from the real screen height,
        // and integer division truncates: width 1080 gives 1080 * 16 / 9 = 1920, while 1000 gives
        // 16000 / 9 = 1777.
        mHeight = mWidth * 16 / 9;

        Log.d(TAG, "Initialize Video Encoder");
        // The video encoder must come first, because createInputSurface produces encoderSurface,
        // which the virtual display below renders into.
        SetupAndStartVideoEncoder();

        Log.d(TAG, "Initialize Audio Record and Audio Encoder");
        // This also starts the capture thread, so audio is read and encoded before any muxer
        // exists.
        SetupAndStartAudioEncoder();

        Log.d(TAG, "Initialize Virtual Display");
        mVirtualDisplay = mMediaProjection.createVirtualDisplay(SCREENCAP_NAME, mWidth, mHeight, mDensity,
                getVirtualDisplayFlags(), encoderSurface, null, mHandler);

        // Reset only after both encoders and the capture thread are running and before the drain
        // threads start, so each drain thread sees WaitingForInitialize on its first pass.
        muxerState = MuxerSetupState.WaitingForInitialize;
        isRecording = true;

        Log.d(TAG, "Start Audio Encode Thread");
        // The audio drain thread starts first but waits until the video thread has created the
        // muxer.
        encodeAudioThread = new Thread() {
            @Override
            public void run() {
                ProcessAudioFrames();
            }
        };
        encodeAudioThread.start();

        Log.d(TAG, "Start Video Encode Thread");
        encodeVideoThread = new Thread() {
            @Override
            public void run() {
                ProcessCapturedFrames();
            }
        };
        encodeVideoThread.start();

        Log.d(TAG, "Projection Started");
    }

    private void SetupAndStartVideoEncoder() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        // COLOR_FormatSurface declares that input comes from a Surface instead of byte buffers,
        // which createInputSurface needs. With an interval of 5 and 30 fps, a key frame is
        // requested every 5 seconds, about every 150 frames.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        videoEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        // MediaCodec requires configure before createInputSurface and createInputSurface before
        // start.
        videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoderSurface = videoEncoder.createInputSurface();

        Log.d(TAG, "Start Video Encoder");
        videoEncoder.start();
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private void SetupAndStartAudioEncoder() throws IOException {
        // Checked again here, so the API 29 calls below are never reached on older devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Log.w(TAG, "Audio is not available, require SDK version >= 29. This device SDK version = " + Build.VERSION.SDK_INT);
            return;
        }

        // Only playback whose audio attributes carry USAGE_MEDIA is matched for capture.
        AudioPlaybackCaptureConfiguration config =
                new AudioPlaybackCaptureConfiguration.Builder(mMediaProjection)
                        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                        .build();

        // Without RECORD_AUDIO, audioRecord stays null and the capture thread feeds the encoder
        // nothing, so the video thread starts the muxer with the video track alone.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Initialize Audio Record");
            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .build();
            audioRecord = new AudioRecord.Builder()
                    .setAudioFormat(audioFormat)
                    .setBufferSizeInBytes(BUFFER_SIZE_IN_BYTES)
                    .setAudioPlaybackCaptureConfig(config)
                    .build();
            Log.d(TAG, "Start Audio Record");
            audioRecord.startRecording();

            Log.d(TAG, "Start Record Mic Data");
            // Plugin sizes its own buffer to the same 1024 samples that each capture iteration
            // reads and mixes.
            Plugin.PrepareAudioBuffer(NUM_SAMPLES_PER_READ);
        }

        Log.d(TAG, "Initialize Audio Encoder");
        // Mono AAC-LC at 44100 Hz and 128 kbps, matching the 16-bit mono PCM that the capture
        // thread queues.
        MediaFormat format = MediaFormat.createAudioFormat(AUDIO_MIME_TYPE, SAMPLE_RATE, AUDIO_CHANNEL_COUNT);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, AUDIO_CHANNEL_COUNT);

        audioEncoder = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE);
        audioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        Log.d(TAG, "Start Audio Encoder");
        audioEncoder.start();


        Log.d(TAG, "Start Audio Capture Thread");
        captureAudioThread = new Thread() {
            @Override
            public void run() {
                // Allocated once per thread and reused on each pass: captured shorts, Plugin
                // floats, mixed shorts, and the 2048 bytes handed to the encoder.
                short[] audioCaptureBuffer = new short[NUM_SAMPLES_PER_READ];
                float[] audioSendBuffer = new float[NUM_SAMPLES_PER_READ];
                short[] audioMixedBuffer = new short[NUM_SAMPLES_PER_READ];
                byte[] audioBytesBuffer = new byte[BUFFER_SIZE_IN_BYTES];
                Log.d(TAG, "Start Feed Raw Audio Data to Encoder");
                // Ends only when stopProjection interrupts this thread; the field is assigned
                // before start(), so it is set when run begins.
                while (!captureAudioThread.isInterrupted()){
                    // With no AudioRecord the loop keeps checking without feeding the encoder, so
                    // the audio encoder produces no output.
                    if (audioRecord == null) continue;

                    // This blocking read's return count is not used, so each pass mixes and queues
                    // the full 1024-sample buffer.
                    audioRecord.read(audioCaptureBuffer, 0, NUM_SAMPLES_PER_READ);

                    // Mix the plugin's own audio into the captured playback audio
                    Plugin.ReadAudioBuffer(audioSendBuffer);

                    Plugin.mixAudio(audioCaptureBuffer, audioSendBuffer, audioMixedBuffer);
                    // Converts 1024 shorts into the 2048-byte buffer queued below.
                    Plugin.shortToByte(audioMixedBuffer, audioBytesBuffer);

                    long ptsUs;
                    // Waits up to 100 ms for a free input buffer; on a timeout this block of audio
                    // is dropped and the next read begins.
                    int inputBufIndex = audioEncoder.dequeueInputBuffer(100000);
                    if (inputBufIndex >= 0) {
                        ByteBuffer inputBuf = audioEncoder.getInputBuffer(inputBufIndex);
                        if (inputBuf == null) continue;

                        // Input timestamps come from the same monotonic clock as the output
                        // stamps.
                        ptsUs = getPTSUs();
                        inputBuf.clear();
                        inputBuf.put(audioBytesBuffer);
                        audioEncoder.queueInputBuffer(inputBufIndex, 0, BUFFER_SIZE_IN_BYTES, ptsUs, 0);
                    }
                }
                Log.d(TAG, "Audio Capture Thread Interrupted, Stop Feeding Raw Audio to Encoder");
            }
        };
        captureAudioThread.start();
    }

    /**
     * Drains AAC output into the muxer. It waits while no muxer exists. On its first output after
     * the video thread adds its track, it adds the audio track and starts the muxer. It exits on
     * interrupt, on a timeout after isRecording is cleared, or at end of stream.
     */
    private void ProcessAudioFrames() {
        MediaCodec.BufferInfo bufferInfo;
        ByteBuffer buffer;
        int index;
        long timestamp;

        while (!encodeAudioThread.isInterrupted()) {
            if (muxerState == MuxerSetupState.WaitingForInitialize) {
                Log.d(TAG, "Audio Thread waiting for Muxer to be setup by Video Thread");
                try {
                    // Sleeping 100 ms between checks keeps the wait from spinning; an interrupt
                    // during sleep clears the flag, so it is set again for the loop condition to
                    // end the thread.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e(TAG, "encodeAudioThread failed to Sleep");
                    Thread.currentThread().interrupt();
                }
                continue;
            }

            bufferInfo = new MediaCodec.BufferInfo();
            // Waits up to 500 ms. Every negative result, including INFO_OUTPUT_FORMAT_CHANGED as
            // well as a timeout, is handled the same way.
            index = audioEncoder.dequeueOutputBuffer(bufferInfo, 500000);
            if (index < 0) {
                if (isRecording) {
                    Log.d(TAG, "Audio Index -1");
                    continue;
                }
                else {
                    break;
                }
            }

            // Runs on the first real audio output after the video thread added its track, when the
            // encoder's output format is known. The last track must be added before start().
            if (muxerState == MuxerSetupState.DoneCreateAndSetVideoCodec) {
                audioTrackIndex = videoMuxer.addTrack(audioEncoder.getOutputFormat());
                videoMuxer.start();
                muxerState = MuxerSetupState.Started;
                Log.d(TAG, "Audio Thread complete the Muxer setup and start");
            }

            timestamp = getPTSUs();
            // The encoder's own timestamp is replaced by the clock at drain time; two buffers
            // drained 23 ms apart get stamps 23000 us apart.
            bufferInfo.presentationTimeUs = timestamp;
            prevOutputPTSUs = bufferInfo.presentationTimeUs;
            // IF EOS: 4; ElseIf KEY Frame: 1; ELSE: 0
            if(index >= 0) {
                buffer = audioEncoder.getOutputBuffer(index);
                videoMuxer.writeSampleData(audioTrackIndex, buffer, bufferInfo);
                audioEncoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d(TAG, "End of the Audio stream");
                    break;
                }
            }
        }
    }

    /**
     * Drains H.264 output into the muxer. The first output creates the muxer and adds the video
     * track. It then pauses while audio adds its track, and from then on writes each frame,
     * exiting on interrupt, on a timeout after isRecording is cleared, on end of stream, or when
     * the muxer cannot be created.
     */
    private void ProcessCapturedFrames() {
        MediaCodec.BufferInfo bufferInfo;
        ByteBuffer buffer;
        int index;
        long timestamp;

        while (!encodeVideoThread.isInterrupted()) {
            // While audio still has to add its track and start the muxer, video output stays
            // queued in the encoder.
            if (muxerState == MuxerSetupState.DoneCreateAndSetVideoCodec) {
                Log.d(TAG, "Video Thread waiting for Muxer to setup Audio Track and Start");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e(TAG, "encodeAudioThread failed to Sleep");
                    Thread.currentThread().interrupt();
                }
                continue;
            }

            bufferInfo = new MediaCodec.BufferInfo();
            // Have a 500ms Timeout with Blocking to prevent CPU load
            index = videoEncoder.dequeueOutputBuffer(bufferInfo, 500000);
            if (index < 0) {
                if (isRecording) {
                    Log.d(TAG, "Video Index -1");
                    continue;
                }
                else {
                    break;
                }
            }

            // The output that triggers muxer creation is released without being written.
            if (muxerState == MuxerSetupState.WaitingForInitialize) {
                try {
                    Log.d(TAG, "Initialize Muxer");
                    videoMuxer = new MediaMuxer(GetVideoFile().getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    videoTrackIndex = videoMuxer.addTrack(videoEncoder.getOutputFormat());
                    // With no AudioRecord, no audio output will ever start the muxer, so the video
                    // thread starts it with one track.
                    if (audioRecord == null) {
                        videoMuxer.start();
                        muxerState = MuxerSetupState.Started;
                    } else {
                        muxerState = MuxerSetupState.DoneCreateAndSetVideoCodec;
                    }
                    videoEncoder.releaseOutputBuffer(index, false);
                    continue;
                } catch (IOException e) {
                    // Nothing can be written without a muxer; stop reports the recording failed.
                    Log.d(TAG, "Failed to initialize Muxer: " + e.getMessage());
                    break;
                }
            }

            timestamp = getPTSUs();
            bufferInfo.presentationTimeUs = timestamp;
            prevOutputPTSUs = bufferInfo.presentationTimeUs;
            // IF EOS: 4; ElseIf KEY Frame: 1; ELSE: 0

            if(index >= 0) {
                buffer = videoEncoder.getOutputBuffer(index);
                // muxerState is Started here: the DoneCreateAndSetVideoCodec case waits above and
                // the WaitingForInitialize case continues or breaks, so samples reach only a
                // started muxer.
                videoMuxer.writeSampleData(videoTrackIndex, buffer, bufferInfo);
                videoEncoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d(TAG, "End of the Video stream");
                    break;
                }
            }
        }
    }

    /**
     * Builds the path from the app's external files directory and Plugin.recordFileName. It stores
     * the path in Plugin.recordFileUrl, which the stop runnable reports on success.
     */
    private File GetVideoFile() {
        File videoDirPath = getExternalFilesDir(null);
        Log.d(TAG, "External App File Dir: " + videoDirPath.getAbsolutePath());
        if (!videoDirPath.exists()) {
            videoDirPath.mkdirs();
        }
        Plugin.recordFileUrl = videoDirPath.getAbsolutePath() + "/" + Plugin.recordFileName + ".mp4";
        File videoFile = new File(Plugin.recordFileUrl);
        Log.d(TAG, "Video File Path: " + videoFile.getAbsolutePath());
        return videoFile;
    }

    protected long getPTSUs() {
        // nanoTime is monotonic; dividing by 1000 gives microseconds, so 12345678000 ns becomes
        // 12345678 us.
        long result = System.nanoTime()/ 1000L;
        if(result < prevOutputPTSUs) {
            // When the clock reads earlier than the last stamp, prevOutputPTSUs is used, so
            // timestamps never go backwards; for example prev 5000 and now 4990 gives 5000.
            result = prevOutputPTSUs;
        }
        return result;
    }

    /**
     * The last stamp given to an output buffer; both drain threads set it.
     */
    private long prevOutputPTSUs = 0;

    /**
     * Its handler is empty; startProjection enables it when the device can detect orientation, and
     * the stop callback disables it.
     */
    private class OrientationChangeCallback extends OrientationEventListener {

        OrientationChangeCallback(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
        }
    }

    /**
     * onStop also fires for the mMediaProjection.stop() in the teardown; the cleanup is posted
     * again to mHandler, so it runs after the runnable currently on that thread.
     */
    private class MediaProjectionStopCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Log.i(TAG, "Stopping projection.");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Null checks cover a projection that stops before setup has created the
                    // display or the listener.
                    if (mVirtualDisplay != null) mVirtualDisplay.release();
                    if (mOrientationChangeCallback != null) mOrientationChangeCallback.disable();
                    mMediaProjection.unregisterCallback(MediaProjectionStopCallback.this);
                }
            });
        }
    }
}
