/* The native half of com.evnerio.screenrecordplugin.Plugin: the audio helpers of the recording. */
#include <jni.h>

static jshort clampToShort(float value)
{
    if (value > 32767.0f) return 32767;
    if (value < -32768.0f) return -32768;
    return (jshort) value;
}

static jsize minLength(jsize a, jsize b)
{
    return a < b ? a : b;
}

JNIEXPORT void JNICALL Java_com_evnerio_screenrecordplugin_Plugin_copyShortArray(JNIEnv *env, jclass clazz, jshortArray source, jshortArray dest)
{
    jsize length = minLength((*env)->GetArrayLength(env, source), (*env)->GetArrayLength(env, dest));
    jshort *in = (*env)->GetShortArrayElements(env, source, NULL);
    (*env)->SetShortArrayRegion(env, dest, 0, length, in);
    (*env)->ReleaseShortArrayElements(env, source, in, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_evnerio_screenrecordplugin_Plugin_floatToShort(JNIEnv *env, jclass clazz, jfloatArray source, jshortArray dest)
{
    jsize length = minLength((*env)->GetArrayLength(env, source), (*env)->GetArrayLength(env, dest));
    jfloat *in = (*env)->GetFloatArrayElements(env, source, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, dest, NULL);
    for (jsize i = 0; i < length; i++) out[i] = clampToShort(in[i] * 32767.0f);
    (*env)->ReleaseShortArrayElements(env, dest, out, 0);
    (*env)->ReleaseFloatArrayElements(env, source, in, JNI_ABORT);
}

/* 16-bit PCM, little-endian, two bytes a sample. */
JNIEXPORT void JNICALL Java_com_evnerio_screenrecordplugin_Plugin_shortToByte(JNIEnv *env, jclass clazz, jshortArray source, jbyteArray dest)
{
    jsize length = minLength((*env)->GetArrayLength(env, source), (*env)->GetArrayLength(env, dest) / 2);
    jshort *in = (*env)->GetShortArrayElements(env, source, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, dest, NULL);
    for (jsize i = 0; i < length; i++) {
        out[2 * i] = (jbyte) (in[i] & 0xff);
        out[2 * i + 1] = (jbyte) ((in[i] >> 8) & 0xff);
    }
    (*env)->ReleaseByteArrayElements(env, dest, out, 0);
    (*env)->ReleaseShortArrayElements(env, source, in, JNI_ABORT);
}

/* The captured sample plus the game's float sample scaled to 16 bits, clamped. */
JNIEXPORT void JNICALL Java_com_evnerio_screenrecordplugin_Plugin_mixAudio(JNIEnv *env, jclass clazz, jshortArray source, jfloatArray mix, jshortArray dest)
{
    jsize length = minLength(minLength((*env)->GetArrayLength(env, source), (*env)->GetArrayLength(env, mix)),
                             (*env)->GetArrayLength(env, dest));
    jshort *in = (*env)->GetShortArrayElements(env, source, NULL);
    jfloat *game = (*env)->GetFloatArrayElements(env, mix, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, dest, NULL);
    for (jsize i = 0; i < length; i++) out[i] = clampToShort((float) in[i] + game[i] * 32767.0f);
    (*env)->ReleaseShortArrayElements(env, dest, out, 0);
    (*env)->ReleaseFloatArrayElements(env, mix, game, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, source, in, JNI_ABORT);
}

/* Each output sample is the mean of one interleaved frame of nbChannels samples. */
JNIEXPORT void JNICALL Java_com_evnerio_screenrecordplugin_Plugin_squashAudioChannelsIntoMono(JNIEnv *env, jclass clazz, jfloatArray source, jint nbChannels, jfloatArray output)
{
    if (nbChannels < 1) return;
    jsize length = minLength((*env)->GetArrayLength(env, source) / nbChannels, (*env)->GetArrayLength(env, output));
    jfloat *in = (*env)->GetFloatArrayElements(env, source, NULL);
    jfloat *out = (*env)->GetFloatArrayElements(env, output, NULL);
    for (jsize i = 0; i < length; i++) {
        float sum = 0.0f;
        for (jint c = 0; c < nbChannels; c++) sum += in[i * nbChannels + c];
        out[i] = sum / nbChannels;
    }
    (*env)->ReleaseFloatArrayElements(env, output, out, 0);
    (*env)->ReleaseFloatArrayElements(env, source, in, JNI_ABORT);
}
