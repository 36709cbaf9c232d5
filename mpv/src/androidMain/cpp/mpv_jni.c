/*
 * The native side of fr.zalsaro.mpv.jni.MpvJni: each external function on libmpv's client API.
 * Handles cross to Kotlin as jlong; events come back as MpvJni.Event objects.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <mpv/client.h>

#define MPV_JNI(name) Java_fr_zalsaro_mpv_jni_MpvJni_##name
#define CTX(handle) ((mpv_handle *) (intptr_t) (handle))
#define EVENT_CLASS "fr/zalsaro/mpv/jni/MpvJni$Event$"
#define PROPERTY_CLASS "fr/zalsaro/mpv/jni/MpvJni$Property$"

JNIEXPORT jlong JNICALL MPV_JNI(create)(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) mpv_create();
}

JNIEXPORT jlong JNICALL MPV_JNI(release)(JNIEnv *env, jclass cls, jlong handle) {
    mpv_terminate_destroy(CTX(handle));
    return 0;
}

JNIEXPORT jint JNICALL MPV_JNI(initialize)(JNIEnv *env, jclass cls, jlong handle) {
    return mpv_initialize(CTX(handle));
}

JNIEXPORT void JNICALL MPV_JNI(wakeup)(JNIEnv *env, jclass cls, jlong handle) {
    mpv_wakeup(CTX(handle));
}

JNIEXPORT jlong JNICALL MPV_JNI(newGlobalRef)(JNIEnv *env, jclass cls, jobject obj) {
    return (jlong) (intptr_t) (*env)->NewGlobalRef(env, obj);
}

JNIEXPORT jlong JNICALL MPV_JNI(deleteGlobalRef)(JNIEnv *env, jclass cls, jlong ref) {
    (*env)->DeleteGlobalRef(env, (jobject) (intptr_t) ref);
    return 0;
}

JNIEXPORT jint JNICALL MPV_JNI(command)(JNIEnv *env, jclass cls, jlong handle, jobjectArray commands) {
    jsize count = (*env)->GetArrayLength(env, commands);
    const char **args = calloc(count + 1, sizeof(char *));
    jstring *strings = calloc(count + 1, sizeof(jstring));
    for (jsize i = 0; i < count; i++) {
        strings[i] = (*env)->GetObjectArrayElement(env, commands, i);
        args[i] = (*env)->GetStringUTFChars(env, strings[i], NULL);
    }
    int result = mpv_command(CTX(handle), args);
    for (jsize i = 0; i < count; i++) {
        (*env)->ReleaseStringUTFChars(env, strings[i], args[i]);
        (*env)->DeleteLocalRef(env, strings[i]);
    }
    free(strings);
    free(args);
    return result;
}

JNIEXPORT jint JNICALL MPV_JNI(commandString)(JNIEnv *env, jclass cls, jlong handle, jstring command) {
    const char *chars = (*env)->GetStringUTFChars(env, command, NULL);
    int result = mpv_command_string(CTX(handle), chars);
    (*env)->ReleaseStringUTFChars(env, command, chars);
    return result;
}

/* Sets an option (option != 0) or a property from one value of the given format. */
static jint set_value(JNIEnv *env, jlong handle, jstring name, int option, mpv_format format, void *data) {
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    int result = option ? mpv_set_option(CTX(handle), chars, format, data)
                        : mpv_set_property(CTX(handle), chars, format, data);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    return result;
}

static jint set_string(JNIEnv *env, jlong handle, jstring name, int option, jstring value) {
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    jint result = set_value(env, handle, name, option, MPV_FORMAT_STRING, &chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return result;
}

JNIEXPORT jint JNICALL MPV_JNI(setOptionString)(JNIEnv *env, jclass cls, jlong handle, jstring name, jstring data) {
    return set_string(env, handle, name, 1, data);
}

JNIEXPORT jint JNICALL MPV_JNI(setOptionInt64)(JNIEnv *env, jclass cls, jlong handle, jstring name, jlong data) {
    int64_t value = data;
    return set_value(env, handle, name, 1, MPV_FORMAT_INT64, &value);
}

JNIEXPORT jint JNICALL MPV_JNI(setOptionDouble)(JNIEnv *env, jclass cls, jlong handle, jstring name, jdouble data) {
    double value = data;
    return set_value(env, handle, name, 1, MPV_FORMAT_DOUBLE, &value);
}

JNIEXPORT jint JNICALL MPV_JNI(setOptionFlag)(JNIEnv *env, jclass cls, jlong handle, jstring name, jboolean data) {
    int value = data ? 1 : 0;
    return set_value(env, handle, name, 1, MPV_FORMAT_FLAG, &value);
}

JNIEXPORT jint JNICALL MPV_JNI(setPropertyString)(JNIEnv *env, jclass cls, jlong handle, jstring name, jstring value) {
    return set_string(env, handle, name, 0, value);
}

JNIEXPORT jint JNICALL MPV_JNI(setPropertyInt64)(JNIEnv *env, jclass cls, jlong handle, jstring name, jlong data) {
    int64_t value = data;
    return set_value(env, handle, name, 0, MPV_FORMAT_INT64, &value);
}

JNIEXPORT jint JNICALL MPV_JNI(setPropertyDouble)(JNIEnv *env, jclass cls, jlong handle, jstring name, jdouble data) {
    double value = data;
    return set_value(env, handle, name, 0, MPV_FORMAT_DOUBLE, &value);
}

JNIEXPORT jint JNICALL MPV_JNI(setPropertyFlag)(JNIEnv *env, jclass cls, jlong handle, jstring name, jboolean data) {
    int value = data ? 1 : 0;
    return set_value(env, handle, name, 0, MPV_FORMAT_FLAG, &value);
}

/* Reads a property in the given format; a failure leaves data as the caller set it. */
static void get_value(JNIEnv *env, jlong handle, jstring name, mpv_format format, void *data) {
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    mpv_get_property(CTX(handle), chars, format, data);
    (*env)->ReleaseStringUTFChars(env, name, chars);
}

/* Like the desktop handle: a missing value reads as "", -1, -1.0 or false. */
JNIEXPORT jstring JNICALL MPV_JNI(getPropertyString)(JNIEnv *env, jclass cls, jlong handle, jstring name) {
    char *value = NULL;
    get_value(env, handle, name, MPV_FORMAT_STRING, &value);
    jstring result = (*env)->NewStringUTF(env, value ? value : "");
    mpv_free(value);
    return result;
}

JNIEXPORT jlong JNICALL MPV_JNI(getPropertyInt64)(JNIEnv *env, jclass cls, jlong handle, jstring name) {
    int64_t value = -1;
    get_value(env, handle, name, MPV_FORMAT_INT64, &value);
    return value;
}

JNIEXPORT jdouble JNICALL MPV_JNI(getPropertyDouble)(JNIEnv *env, jclass cls, jlong handle, jstring name) {
    double value = -1.0;
    get_value(env, handle, name, MPV_FORMAT_DOUBLE, &value);
    return value;
}

JNIEXPORT jboolean JNICALL MPV_JNI(getPropertyFlag)(JNIEnv *env, jclass cls, jlong handle, jstring name) {
    int value = 0;
    get_value(env, handle, name, MPV_FORMAT_FLAG, &value);
    return value ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL MPV_JNI(setLogLevel)(JNIEnv *env, jclass cls, jlong handle, jstring level) {
    const char *chars = (*env)->GetStringUTFChars(env, level, NULL);
    int result = mpv_request_log_messages(CTX(handle), chars);
    (*env)->ReleaseStringUTFChars(env, level, chars);
    return result;
}

JNIEXPORT jint JNICALL MPV_JNI(observeProperty)(JNIEnv *env, jclass cls, jlong handle, jstring name, jint format) {
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    int result = mpv_observe_property(CTX(handle), 0, chars, format);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    return result;
}

static jobject new_object(JNIEnv *env, const char *class_name, const char *signature, ...) {
    jclass cls = (*env)->FindClass(env, class_name);
    jmethodID constructor = (*env)->GetMethodID(env, cls, "<init>", signature);
    va_list args;
    va_start(args, signature);
    jobject result = (*env)->NewObjectV(env, cls, constructor, args);
    va_end(args);
    return result;
}

/* A value class instance, made by its boxing method. */
static jobject box(JNIEnv *env, const char *class_name, const char *signature, ...) {
    jclass cls = (*env)->FindClass(env, class_name);
    jmethodID method = (*env)->GetStaticMethodID(env, cls, "box-impl", signature);
    va_list args;
    va_start(args, signature);
    jobject result = (*env)->CallStaticObjectMethodV(env, cls, method, args);
    va_end(args);
    return result;
}

static jobject property_value(JNIEnv *env, mpv_event_property *property) {
    switch (property->format) {
    case MPV_FORMAT_STRING:
        return box(env, PROPERTY_CLASS "String", "(Ljava/lang/String;)L" PROPERTY_CLASS "String;",
                   (*env)->NewStringUTF(env, *(char **) property->data));
    case MPV_FORMAT_OSD_STRING:
        return box(env, PROPERTY_CLASS "OsdString", "(Ljava/lang/String;)L" PROPERTY_CLASS "OsdString;",
                   (*env)->NewStringUTF(env, *(char **) property->data));
    case MPV_FORMAT_FLAG:
        return box(env, PROPERTY_CLASS "Flag", "(Z)L" PROPERTY_CLASS "Flag;",
                   (jboolean) (*(int *) property->data ? JNI_TRUE : JNI_FALSE));
    case MPV_FORMAT_INT64:
        return box(env, PROPERTY_CLASS "Int64", "(J)L" PROPERTY_CLASS "Int64;", (jlong) *(int64_t *) property->data);
    case MPV_FORMAT_DOUBLE:
        return box(env, PROPERTY_CLASS "Double", "(D)L" PROPERTY_CLASS "Double;", *(double *) property->data);
    default: {
        jclass cls = (*env)->FindClass(env, PROPERTY_CLASS "None");
        jfieldID instance = (*env)->GetStaticFieldID(env, cls, "INSTANCE", "L" PROPERTY_CLASS "None;");
        return (*env)->GetStaticObjectField(env, cls, instance);
    }
    }
}

JNIEXPORT jobject JNICALL MPV_JNI(awaitNextEvent)(JNIEnv *env, jclass cls, jlong handle, jdouble timeoutSeconds) {
    mpv_event *event = mpv_wait_event(CTX(handle), timeoutSeconds);
    switch (event->event_id) {
    case MPV_EVENT_PROPERTY_CHANGE: {
        mpv_event_property *property = event->data;
        return new_object(env, EVENT_CLASS "PropertyChange", "(Ljava/lang/String;Lfr/zalsaro/mpv/jni/MpvJni$Property;)V",
                          (*env)->NewStringUTF(env, property->name), property_value(env, property));
    }
    case MPV_EVENT_LOG_MESSAGE: {
        mpv_event_log_message *message = event->data;
        return new_object(env, EVENT_CLASS "Log", "(ILjava/lang/String;Ljava/lang/String;)V", (jint) message->log_level,
                          (*env)->NewStringUTF(env, message->prefix), (*env)->NewStringUTF(env, message->text));
    }
    case MPV_EVENT_START_FILE: {
        mpv_event_start_file *start = event->data;
        return new_object(env, EVENT_CLASS "StartFile", "(J)V", (jlong) start->playlist_entry_id);
    }
    case MPV_EVENT_END_FILE: {
        mpv_event_end_file *end = event->data;
        return new_object(env, EVENT_CLASS "EndFile", "(IIJJ)V", (jint) end->reason, (jint) end->error,
                          (jlong) end->playlist_entry_id, (jlong) end->playlist_insert_id);
    }
    default:
        return new_object(env, EVENT_CLASS "Unknown", "(I)V", (jint) event->event_id);
    }
}
