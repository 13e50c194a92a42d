/* The native half of com.alnofen.unityplugin.EmulatorDetection: looks for signs of an Android emulator. */
#include <jni.h>
#include <string.h>
#include <unistd.h>
#ifdef __ANDROID__
#include <sys/system_properties.h>
#endif

/* Files that only emulators have. */
static const char *EMULATOR_FILES[] = {
    "/dev/socket/qemud", "/dev/qemu_pipe", "/dev/goldfish_pipe", "/sys/qemu_trace",
    "/system/bin/qemu-props", "/system/lib/libc_malloc_debug_qemu.so",
    "/dev/socket/genyd", "/dev/socket/baseband_genyd", NULL
};

#ifdef __ANDROID__
/* A system property and a word in its value that names an emulator's kernel or hardware. */
static const char *EMULATOR_PROPERTIES[][2] = {
    {"ro.kernel.qemu", "1"}, {"ro.hardware", "goldfish"}, {"ro.hardware", "ranchu"},
    {"ro.hardware", "vbox86"}, {"ro.product.model", "sdk"}, {NULL, NULL}
};
#endif

/* Appends each sign found to result (when given) and returns how many were found. */
static int detect(char *result, size_t size)
{
    int found = 0;
    for (int i = 0; EMULATOR_FILES[i] != NULL; i++) {
        if (access(EMULATOR_FILES[i], F_OK) == 0) {
            found++;
            if (result != NULL && strlen(result) + strlen(EMULATOR_FILES[i]) + 2 < size) {
                if (result[0] != '\0') strcat(result, ",");
                strcat(result, EMULATOR_FILES[i]);
            }
        }
    }
#ifdef __ANDROID__
    char value[PROP_VALUE_MAX];
    for (int i = 0; EMULATOR_PROPERTIES[i][0] != NULL; i++) {
        if (__system_property_get(EMULATOR_PROPERTIES[i][0], value) > 0 && strstr(value, EMULATOR_PROPERTIES[i][1]) != NULL) {
            found++;
            if (result != NULL && strlen(result) + strlen(EMULATOR_PROPERTIES[i][0]) + strlen(value) + 3 < size) {
                if (result[0] != '\0') strcat(result, ",");
                strcat(result, EMULATOR_PROPERTIES[i][0]);
                strcat(result, "=");
                strcat(result, value);
            }
        }
    }
#endif
    return found;
}

JNIEXPORT jboolean JNICALL Java_com_alnofen_unityplugin_EmulatorDetection_isDetected(JNIEnv *env, jobject thiz)
{
    return detect(NULL, 0) > 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_alnofen_unityplugin_EmulatorDetection_getResult(JNIEnv *env, jobject thiz)
{
    char result[1024] = "";
    if (detect(result, sizeof(result)) == 0) {
        strcpy(result, "none");
    }
    return (*env)->NewStringUTF(env, result);
}
