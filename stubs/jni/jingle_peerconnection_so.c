/*
 * Stand-in for the native half of com.peltelin.webrtc.NativeBridge: the external-audio device module of
 * the app's custom libjingle_peerconnection_so build, which no registry serves. The build compiles it
 * with gcc into target/native. Like that module it keeps a capture queue of maxQueueFrames 10 ms frames
 * (the oldest frames give way when it is full) and runs a 10 ms audio clock: each tick hands one queued
 * frame to the peer connection's send path and plays one 10 ms frame of remote audio, at the module's
 * rate, through NativeBridge.onPlayoutData. The peer connection is the org.webrtc stand-in, reached for
 * the env reference of the factory that asked for the module (PeerConnectionFactory.sendCapturedAudio
 * and takePlayoutAudio). PeerConnectionFactory.NativeModule.bind registers these functions as the native
 * methods of a class loader's NativeBridge.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct {
    JavaVM *vm;
    jclass bridge, factory;
    jmethodID on_playout, send_captured, take_playout;
    jlong env_ref;
    jint sample_rate, channels, frame_bytes, capacity;
    unsigned char *queue;
    jint queued;
    int running;
    pthread_mutex_t lock;
    pthread_t clock;
} module_t;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}

static void check(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
}

static void *audio_clock(void *arg) {
    module_t *m = arg;
    JNIEnv *env;
    if ((*m->vm)->AttachCurrentThreadAsDaemon(m->vm, (void **) &env, NULL) != JNI_OK) return NULL;
    unsigned char *frame = malloc(m->frame_bytes);
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    for (;;) {
        next.tv_nsec += 10000000;
        if (next.tv_nsec >= 1000000000) {
            next.tv_nsec -= 1000000000;
            next.tv_sec++;
        }
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
        pthread_mutex_lock(&m->lock);
        int running = m->running, captured = m->queued >= m->frame_bytes;
        if (captured) {
            memcpy(frame, m->queue, m->frame_bytes);
            m->queued -= m->frame_bytes;
            memmove(m->queue, m->queue + m->frame_bytes, m->queued);
        }
        pthread_mutex_unlock(&m->lock);
        if (!running) break;
        if (captured) {
            jbyteArray pcm = (*env)->NewByteArray(env, m->frame_bytes);
            (*env)->SetByteArrayRegion(env, pcm, 0, m->frame_bytes, (jbyte *) frame);
            (*env)->CallStaticVoidMethod(env, m->factory, m->send_captured, m->env_ref, pcm);
            check(env);
            (*env)->DeleteLocalRef(env, pcm);
        }
        jobject remote = (*env)->CallStaticObjectMethod(env, m->factory, m->take_playout, m->env_ref);
        check(env);
        if (remote != NULL) {
            (*env)->CallStaticVoidMethod(env, m->bridge, m->on_playout, (jlong) (intptr_t) m, remote,
                                         m->sample_rate, m->channels);
            check(env);
            (*env)->DeleteLocalRef(env, remote);
        }
    }
    free(frame);
    (*m->vm)->DetachCurrentThread(m->vm);
    return NULL;
}

static void stop_clock(module_t *m) {
    pthread_mutex_lock(&m->lock);
    int was_running = m->running;
    m->running = 0;
    m->queued = 0;
    pthread_mutex_unlock(&m->lock);
    if (was_running) pthread_join(m->clock, NULL);
}

JNIEXPORT jlong JNICALL Java_com_peltelin_webrtc_NativeBridge_nativeCreate(
        JNIEnv *env, jobject bridge, jlong env_ref, jint sample_rate, jint channels, jint max_queue_frames) {
    jclass factory = (*env)->FindClass(env, "org/webrtc/PeerConnectionFactory");
    if (factory == NULL || sample_rate <= 0 || channels <= 0 || max_queue_frames <= 0) return 0;
    module_t *m = calloc(1, sizeof *m);
    (*env)->GetJavaVM(env, &m->vm);
    m->bridge = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, bridge));
    m->factory = (*env)->NewGlobalRef(env, factory);
    m->on_playout = (*env)->GetStaticMethodID(env, m->bridge, "onPlayoutData", "(J[BII)V");
    m->send_captured = (*env)->GetStaticMethodID(env, m->factory, "sendCapturedAudio", "(J[B)V");
    m->take_playout = (*env)->GetStaticMethodID(env, m->factory, "takePlayoutAudio", "(J)[B");
    m->env_ref = env_ref;
    m->sample_rate = sample_rate;
    m->channels = channels;
    m->frame_bytes = sample_rate / 100 * channels * 2;
    m->capacity = max_queue_frames * m->frame_bytes;
    m->queue = malloc(m->capacity);
    pthread_mutex_init(&m->lock, NULL);
    m->running = 1;
    pthread_create(&m->clock, NULL, audio_clock, m);
    return (jlong) (intptr_t) m;
}

JNIEXPORT void JNICALL Java_com_peltelin_webrtc_NativeBridge_nativePushAudio(
        JNIEnv *env, jobject bridge, jlong handle, jbyteArray data, jint length, jlong timestamp_us,
        jint playout_delay_ms, jint rec_delay_ms) {
    module_t *m = (module_t *) (intptr_t) handle;
    jint offset = 0;
    if (length > (*env)->GetArrayLength(env, data)) length = (*env)->GetArrayLength(env, data);
    if (length > m->capacity) {
        offset = length - m->capacity;
        length = m->capacity;
    }
    pthread_mutex_lock(&m->lock);
    if (m->running) {
        jint over = m->queued + length - m->capacity;
        if (over > 0) {
            jint drop = (over + m->frame_bytes - 1) / m->frame_bytes * m->frame_bytes;
            if (drop > m->queued) drop = m->queued;
            m->queued -= drop;
            memmove(m->queue, m->queue + drop, m->queued);
        }
        (*env)->GetByteArrayRegion(env, data, offset, length, (jbyte *) m->queue + m->queued);
        m->queued += length;
    }
    pthread_mutex_unlock(&m->lock);
}

JNIEXPORT void JNICALL Java_com_peltelin_webrtc_NativeBridge_nativeShutdown(JNIEnv *env, jobject bridge, jlong handle) {
    stop_clock((module_t *) (intptr_t) handle);
}

JNIEXPORT void JNICALL Java_com_peltelin_webrtc_NativeBridge_nativeRelease(JNIEnv *env, jobject bridge, jlong handle) {
    module_t *m = (module_t *) (intptr_t) handle;
    stop_clock(m);
    pthread_mutex_destroy(&m->lock);
    (*env)->DeleteGlobalRef(env, m->bridge);
    (*env)->DeleteGlobalRef(env, m->factory);
    free(m->queue);
    free(m);
}

JNIEXPORT void JNICALL Java_org_webrtc_PeerConnectionFactory_00024NativeModule_bind(JNIEnv *env, jclass self, jclass bridge) {
    JNINativeMethod methods[] = {
        {"nativeCreate", "(JIII)J", (void *) Java_com_peltelin_webrtc_NativeBridge_nativeCreate},
        {"nativePushAudio", "(J[BIJII)V", (void *) Java_com_peltelin_webrtc_NativeBridge_nativePushAudio},
        {"nativeShutdown", "(J)V", (void *) Java_com_peltelin_webrtc_NativeBridge_nativeShutdown},
        {"nativeRelease", "(J)V", (void *) Java_com_peltelin_webrtc_NativeBridge_nativeRelease},
    };
    (*env)->RegisterNatives(env, bridge, methods, 4);
}
