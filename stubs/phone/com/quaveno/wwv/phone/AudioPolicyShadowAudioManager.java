// Stand-in for the system audio service accepting the playback-capture audio policy that
// AudioRecord.Builder registers through AudioManager.registerAudioPolicyStatic, which Robolectric
// refuses. Everything else stays Robolectric's ShadowAudioManager.
package com.quaveno.wwv.phone;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class AudioPolicyShadowAudioManager extends ShadowAudioManager {
    private static int _registrations;

    @Implementation
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
        // Every policy is accepted here; the real system service can refuse a registration and
        // return AudioManager.ERROR.
        policy.setRegistration("playback-capture-" + (++_registrations));
        return AudioManager.SUCCESS;
    }

    @Implementation
    protected static void unregisterAudioPolicyAsyncStatic(AudioPolicy policy) {
        policy.setRegistration(null);
    }
}
