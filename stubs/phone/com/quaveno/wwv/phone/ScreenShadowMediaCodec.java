// Stand-in for the screen: MediaCodec.createInputSurface gives a Surface, and drawFrame, standing
// for the game drawing a frame, puts one encoded frame into each encoder that has an input surface.
// Everything else stays Robolectric's ShadowMediaCodec.
package com.quaveno.wwv.phone;

import android.media.MediaCodec;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(MediaCodec.class)
public class ScreenShadowMediaCodec extends ShadowMediaCodec {
    private static final List<MediaCodec> _surfaceEncoders = new ArrayList<>();
    @RealObject private MediaCodec _codec;

    /**
     * Unlike MediaCodec, the Surface is not tied to the codec and no configure-before-start order
     * is checked; frames reach the encoder only through drawFrame.
     */
    @Implementation
    protected Surface createInputSurface() {
        synchronized (_surfaceEncoders) {
            _surfaceEncoders.add(_codec);
        }
        return new Surface();
    }

    @Implementation
    protected void release() {
        synchronized (_surfaceEncoders) {
            _surfaceEncoders.remove(_codec);
        }
        reflector(MediaCodecReflector.class, _codec).release();
    }

    /** One frame of the screen, as the encoder would give it, into each encoder with an input surface. */
    public static void drawFrame(byte[] frame) {
        synchronized (_surfaceEncoders) {
            for (MediaCodec codec : _surfaceEncoders) {
                int index = codec.dequeueInputBuffer(0);
                if (index < 0) continue;
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                input.put(frame);
                codec.queueInputBuffer(index, 0, frame.length, System.nanoTime() / 1000L, 0);
            }
        }
    }

    @ForType(MediaCodec.class)
    interface MediaCodecReflector {
        @Direct
        void release();
    }
}
