/*
 * Robolectric tests of how Plugin turns the game's interleaved audio into mono buffers, and of its
 * mixing and byte-packing helpers. StartRecord runs first to fix the channel count, and
 * PrepareAudioBuffer sets the length that ProcessAudioData fills and ReadAudioBuffer drains.
 */
package com.evnerio.screenrecordplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioPathTest {
    /** StartRecord is what sets the game's channel count; the consent is then refused. */
    private static void startRecordWithChannels(int channels) throws Exception {
        Activity activity = ScreenRecordTest.startApp();
        Plugin.StartRecord(channels, "audio");
        // Refusing consent starts no service but leaves the channel count in place.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void stereoGameAudioIsReadAsItsMonoMean() throws Exception {
        startRecordWithChannels(2);
        Plugin.PrepareAudioBuffer(2);
        float[] output = {9f, 9f};
        Plugin.ReadAudioBuffer(output);
        assertArrayEquals(new float[] {0f, 0f}, output, 0f);

        // Mono is the mean of each frame: (0.1 + 0.3) / 2 = 0.2 and (-0.5 + 0.5) / 2 = 0.
        Plugin.ProcessAudioData(new float[] {0.1f, 0.3f, -0.5f, 0.5f});
        Plugin.ReadAudioBuffer(output);
        assertArrayEquals("a full buffer waits for the next chunk", new float[] {0f, 0f}, output, 0f);
        Plugin.ProcessAudioData(new float[] {0f, 0f, 0f, 0f});
        Plugin.ReadAudioBuffer(output);
        assertArrayEquals(new float[] {0.2f, 0f}, output, 1e-6f);
    }

    @Test
    public void pastTwentyQueuedBuffersTheOldestIsDropped() throws Exception {
        startRecordWithChannels(2);
        Plugin.PrepareAudioBuffer(1);
        for (int chunk = 0; chunk < 22; chunk++) {
            Plugin.ProcessAudioData(new float[] {chunk, chunk});
        }
        float[] output = new float[1];
        Plugin.ReadAudioBuffer(output);
        // 22 one-frame chunks make 22 one-sample buffers; the last still waits, so 21 are
        // complete, and the cap of 20 drops chunk 0, so 1 is read first.
        assertArrayEquals(new float[] {1f}, output, 0f);
    }

    @Test
    public void chunksThatDoNotDivideTheBufferRunOnIntoTheNext() throws Exception {
        startRecordWithChannels(2);
        Plugin.PrepareAudioBuffer(4);
        for (float chunk = 1; chunk <= 3; chunk++) {
            // Each six-value chunk gives three mono samples, making buffers 1 1 1 2 and 2 2 3 3,
            // with one 3 held back.
            Plugin.ProcessAudioData(new float[] {chunk, chunk, chunk, chunk, chunk, chunk});
        }
        float[] output = new float[4];
        Plugin.ReadAudioBuffer(output);
        assertArrayEquals(new float[] {1f, 1f, 1f, 2f}, output, 0f);
        Plugin.ReadAudioBuffer(output);
        assertArrayEquals(new float[] {2f, 2f, 3f, 3f}, output, 0f);
    }

    @Test
    public void mixingClampsAndBytesAreLittleEndian() {
        short[] mixed = new short[3];
        Plugin.mixAudio(new short[] {32000, -32000, 100}, new float[] {0.5f, -0.5f, 0.5f}, mixed);
        // 0.5 × 32767 = 16383.5, so 100 + 16383.5 ends as 16483; 32000 + 16383.5 is past the short
        // range and clamps to 32767, and its negative clamps to -32768.
        assertArrayEquals(new short[] {32767, -32768, 100 + 16383}, mixed);

        byte[] bytes = new byte[4];
        Plugin.shortToByte(new short[] {0x1234, -2}, bytes);
        // Low byte first: 0x1234 gives 0x34 0x12, and -2, which is 0xFFFE, gives 0xFE 0xFF.
        assertArrayEquals(new byte[] {0x34, 0x12, (byte) 0xfe, (byte) 0xff}, bytes);
    }
}
