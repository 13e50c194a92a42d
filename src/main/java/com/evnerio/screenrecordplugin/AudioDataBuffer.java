package com.evnerio.screenrecordplugin;

import android.util.Log;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Collects interleaved input chunks into fixed-size buffers, queues up to maxBufferQueue full
 * buffers for the reader, and recycles read buffers through a pool so steady-state reading and
 * writing allocate nothing.
 */
public class AudioDataBuffer
{
    String TAG = "AudioDataBuffer";
    private int _nbSamplesPerRead;
    private int _expectedInputSize;
    private float[] _silenceBuffer;
    private int _maxBufferQueue;
    private int _fillingBufferPosition;
    private float[] _fillingBuffer;
    private Queue<float[]> _queueConsumeBuffer;
    private Queue<float[]> _queueBufferPool;

    public AudioDataBuffer(int nbSamplesPerRead, int maxBufferQueue)
    {
        _nbSamplesPerRead = nbSamplesPerRead;
        // The channel count is read once here, so it must be set before construction. For example,
        // 1024 samples per read with 2 channels gives 2048 floats per filling buffer.
        _expectedInputSize = nbSamplesPerRead * Plugin.GetInputAudioChannelCount();
        Log.d(TAG, "AudioDataBuffer created with _expectedInputSize="+_expectedInputSize);
        _maxBufferQueue = maxBufferQueue;
        _silenceBuffer = CreateSilenceBuffer();
        _fillingBuffer = CreateFillingBuffer();
        _queueConsumeBuffer = new LinkedList<float[]>();
        _queueBufferPool = new LinkedList<float[]>();
    }

    /**
     * This is mono length (nbSamplesPerRead), matching the output size after channels are
     * squashed.
     */
    private float[] CreateSilenceBuffer()
    {
        float[] buffer = new float[_nbSamplesPerRead];
        Arrays.fill(buffer, 0.0f);
        return buffer;
    }

    private float[] CreateFillingBuffer()
    {
        float[] buffer = new float[_expectedInputSize];
        Log.d(TAG, "Created a new Buffer to Fill with size="+_expectedInputSize);
        return buffer;
    }

    public void PutData(float[] input)
    {
        // This only warns; the copy below then splits the input across filling buffers.
        if (_expectedInputSize % input.length != 0)
            Log.w(TAG, "Input Size ["+input.length + "] is not fully divided by _expectedInputSize ["+_expectedInputSize+"]");

        int inputPosition = 0;
        while (inputPosition < input.length)
        {
            // A full buffer is queued only when more input arrives, not when it fills, so the
            // newest complete buffer waits here until the next PutData.
            if (_fillingBufferPosition >= _expectedInputSize)
            {
                // Buffer is fulfilled -> put to _queueConsumeBuffer
                _queueConsumeBuffer.add(_fillingBuffer);
                // Past the cap, the oldest buffer is dropped rather than returned to the pool, so a
                // new one will be allocated later.
                if (_queueConsumeBuffer.size() > _maxBufferQueue)
                {
                    _queueConsumeBuffer.poll();
                }
                // Reset the Buffer Position back
                _fillingBufferPosition = 0;
                // Get another filling buffer from the pool, or create one if the pool is empty
                _fillingBuffer = _queueBufferPool.poll();
                if (_fillingBuffer == null)
                {
                    _fillingBuffer = CreateFillingBuffer();
                    Log.d(TAG, "Added a new buffer to _queueBufferPool, " +
                            "_queueConsumeBuffer.size = "+_queueConsumeBuffer.size()+", " +
                            "_queueBufferPool.size = "+_queueBufferPool.size());
                }
            }

            // Fill content directly, up to the end of the filling buffer
            int length = Math.min(input.length - inputPosition, _expectedInputSize - _fillingBufferPosition);
            System.arraycopy(input, inputPosition,
                    _fillingBuffer, _fillingBufferPosition, length);
            _fillingBufferPosition += length;
            inputPosition += length;
        }
    }

    public void ReadData(float[] output)
    {
        // Output must hold at least nbSamplesPerRead floats. An empty queue yields silence, and a
        // consumed buffer goes back to the pool.
        float[] buffer = _queueConsumeBuffer.poll();

        if (buffer == null)
        {
            // if nothing is queued -> copy a silence buffer to output
            System.arraycopy(_silenceBuffer, 0, output, 0, _silenceBuffer.length);
        }
        else
        {
            // Consume the first buffer from _queueConsumeBuffer and squash out to output
            int inputChannelCount = Plugin.GetInputAudioChannelCount();
            // For mono, output must be at least as long as the whole buffer.
            if (inputChannelCount == 1)
            {
                System.arraycopy(buffer, 0, output, 0, buffer.length);
            }
            if (inputChannelCount > 1)
            {
                Plugin.squashAudioChannelsIntoMono(buffer, inputChannelCount, output);
            }

            // after the audio is finished, return the consumed-buffer back to the pool of available buffer
            _queueBufferPool.add(buffer);
        }
    }
}
