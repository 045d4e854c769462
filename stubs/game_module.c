/*
 * Stand-in for the game's native module (libgame.so, LauncherActivity.moduleNames[1]), which can't
 * be had here. It gives NarutoActivity's four native methods real work to do:
 * - start(): the game's entry; runs a frame loop at about 30 frames a second, counting frames. A
 *   later start() in the same process takes over from the earlier loop (one game per process).
 * - nativeShaderPrepare(): {done, total} of a shader preparation that start() begins; every call
 *   prepares 4 more of 40; null once all are done (or before start()).
 * - nativeStatsValues(): {frames a second measured since the previous call, this process's CPU %
 *   over that time (/proc/self/stat), its resident memory in MB (/proc/self/statm)}.
 * - nativeSetTouch(...): prints the gamepad state it gets (XInput buttons, triggers, sticks).
 * Built by the Maven build with gcc into target/native/libgame.so.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define SHADER_TOTAL 40
#define SHADER_STEP 4

static int generation;     /* bumped by every start(); an older loop sees the change and ends */
static long frames;        /* frames counted by the running loop */
static int shader_done = SHADER_TOTAL;

/* what the previous nativeStatsValues call saw */
static double last_time;
static long last_frames;
static long last_cpu_ticks;

static double now_seconds(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* utime + stime of this process, in clock ticks (fields 14 and 15 of /proc/self/stat) */
static long cpu_ticks(void) {
    char buf[1024];
    FILE *f = fopen("/proc/self/stat", "r");
    if (f == NULL) return 0;
    size_t n = fread(buf, 1, sizeof buf - 1, f);
    fclose(f);
    buf[n] = 0;
    /* the command name (field 2) may hold spaces; the fields after it start past its last ')' */
    char *p = strrchr(buf, ')');
    unsigned long utime = 0, stime = 0;
    if (p == NULL || sscanf(p + 2, "%*c %*d %*d %*d %*d %*d %*u %*u %*u %*u %*u %lu %lu",
                            &utime, &stime) != 2) return 0;
    return (long) (utime + stime);
}

/* resident pages (field 2 of /proc/self/statm) in MB */
static double resident_mb(void) {
    long size = 0, resident = 0;
    FILE *f = fopen("/proc/self/statm", "r");
    if (f == NULL) return 0;
    if (fscanf(f, "%ld %ld", &size, &resident) != 2) resident = 0;
    fclose(f);
    return resident * (double) sysconf(_SC_PAGESIZE) / (1024.0 * 1024.0);
}

JNIEXPORT void JNICALL Java_com_solsarex_port_NarutoActivity_start(JNIEnv *env, jclass cls) {
    int mine = __atomic_add_fetch(&generation, 1, __ATOMIC_SEQ_CST);
    __atomic_store_n(&shader_done, 0, __ATOMIC_SEQ_CST);
    __atomic_store_n(&frames, 0, __ATOMIC_SEQ_CST);
    last_frames = 0;
    last_time = now_seconds();
    last_cpu_ticks = cpu_ticks();
    struct timespec frame = {0, 1000000000L / 30};
    while (__atomic_load_n(&generation, __ATOMIC_SEQ_CST) == mine) {
        nanosleep(&frame, NULL);
        __atomic_add_fetch(&frames, 1, __ATOMIC_SEQ_CST);
    }
}

JNIEXPORT jintArray JNICALL Java_com_solsarex_port_NarutoActivity_nativeShaderPrepare(JNIEnv *env, jclass cls) {
    int done = __atomic_load_n(&shader_done, __ATOMIC_SEQ_CST);
    if (done >= SHADER_TOTAL) return NULL;
    done = __atomic_add_fetch(&shader_done, SHADER_STEP, __ATOMIC_SEQ_CST);
    jint values[2] = {done > SHADER_TOTAL ? SHADER_TOTAL : done, SHADER_TOTAL};
    jintArray out = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, out, 0, 2, values);
    return out;
}

JNIEXPORT jfloatArray JNICALL Java_com_solsarex_port_NarutoActivity_nativeStatsValues(JNIEnv *env, jclass cls) {
    double t = now_seconds();
    long f = __atomic_load_n(&frames, __ATOMIC_SEQ_CST);
    long ticks = cpu_ticks();
    double elapsed = t - last_time;
    jfloat values[3] = {0, 0, (jfloat) resident_mb()};
    if (last_time > 0 && elapsed > 0) {
        values[0] = (jfloat) ((f - last_frames) / elapsed);
        values[1] = (jfloat) (100.0 * (ticks - last_cpu_ticks) / sysconf(_SC_CLK_TCK) / elapsed);
    }
    last_time = t;
    last_frames = f;
    last_cpu_ticks = ticks;
    jfloatArray out = (*env)->NewFloatArray(env, 3);
    (*env)->SetFloatArrayRegion(env, out, 0, 3, values);
    return out;
}

JNIEXPORT void JNICALL Java_com_solsarex_port_NarutoActivity_nativeSetTouch(JNIEnv *env, jclass cls,
        jint buttons, jint left_trigger, jint right_trigger, jint left_x, jint left_y,
        jint right_x, jint right_y) {
    printf("touch: buttons=0x%04x lt=%d rt=%d lx=%d ly=%d rx=%d ry=%d\n", (unsigned) buttons,
           left_trigger, right_trigger, left_x, left_y, right_x, right_y);
    fflush(stdout);
}
