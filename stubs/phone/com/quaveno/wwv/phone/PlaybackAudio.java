// Stand-in for the phone's playback audio: an AudioRecord source that gives a constant level, at
// the real sample rate and not faster.
package com.quaveno.wwv.phone;

import java.util.Arrays;

import org.robolectric.shadows.ShadowAudioRecord;

public class PlaybackAudio implements ShadowAudioRecord.AudioRecordSource {
    private final short _level;
    private final int _sampleRate;
    private long _samplesGiven;
    private long _startNanos = -1;

    public PlaybackAudio(short level, int sampleRate) {
        _level = level;
        _sampleRate = sampleRate;
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        // isBlocking is ignored: a non-blocking read still sleeps until its samples are due, where
        // a real AudioRecord returns at once.
        if (_startNanos < 0) _startNanos = System.nanoTime();
        _samplesGiven += sizeInShorts;
        long dueNanos = _startNanos + _samplesGiven * 1_000_000_000L / _sampleRate;
        long waitMillis = (dueNanos - System.nanoTime()) / 1_000_000L;
        if (waitMillis > 0) {
            try {
                Thread.sleep(waitMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, _level);
        return sizeInShorts;
    }
}
