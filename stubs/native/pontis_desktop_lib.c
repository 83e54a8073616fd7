/* Stand-in for pontis_desktop_lib, the Rust library (Tauri runtime and connection core) that lies outside
 * this repository: the four calls that PontisCore makes, done plainly. connect() asks PontisCore for a
 * tunnel with the stand-in's own settings and records the wish in link.json; it carries no traffic. */
#include <jni.h>
#include <stdio.h>
#include <time.h>
#include <unistd.h>

static char data_dir[4096];
static int tun = -1;

static void data_path(char *out, size_t size, const char *name) {
    snprintf(out, size, "%s/%s", data_dir, name);
}

/* link.json: whether the person wants the connection on */
static void record(const char *json) {
    char path[4200];
    data_path(path, sizeof path, "link.json");
    FILE *f = fopen(path, "w");
    if (f) { fputs(json, f); fclose(f); }
}

JNIEXPORT void JNICALL Java_ai_evlatro_pontis_PontisCore_startCore(JNIEnv *env, jclass core, jstring dir) {
    const char *text = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(data_dir, sizeof data_dir, "%s", text);
    (*env)->ReleaseStringUTFChars(env, dir, text);
}

JNIEXPORT jstring JNICALL Java_ai_evlatro_pontis_PontisCore_connect(JNIEnv *env, jclass core) {
    char path[4200];
    data_path(path, sizeof path, "device.json");
    if (access(path, F_OK) != 0) return (*env)->NewStringUTF(env, "{\"code\":401}"); /* not signed in */
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jobjectArray dns = (*env)->NewObjectArray(env, 1, string, (*env)->NewStringUTF(env, "10.8.0.1"));
    jobjectArray none = (*env)->NewObjectArray(env, 0, string, NULL);
    jmethodID establish = (*env)->GetStaticMethodID(env, core, "establishTun",
        "(Ljava/lang/String;I[Ljava/lang/String;[Ljava/lang/String;Ljava/lang/String;[Ljava/lang/String;)I");
    jint fd = (*env)->CallStaticIntMethod(env, core, establish, (*env)->NewStringUTF(env, "10.8.0.2/32"), 1280,
        dns, none, (*env)->NewStringUTF(env, "except"), none);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); fd = -1; }
    if (fd < 0) return (*env)->NewStringUTF(env, "{\"code\":503}");
    if (tun >= 0) close(tun); /* the new tunnel replaces the old one */
    tun = fd;
    (*env)->CallStaticVoidMethod(env, core, (*env)->GetStaticMethodID(env, core, "linkConnected", "()V"));
    char json[64];
    snprintf(json, sizeof json, "{\"want\":true,\"at\":%ld}", (long) time(NULL));
    record(json);
    return (*env)->NewStringUTF(env, "{\"code\":200}");
}

JNIEXPORT void JNICALL Java_ai_evlatro_pontis_PontisCore_disconnect(JNIEnv *env, jclass core, jboolean revoked) {
    (void) revoked; /* either way the connection ends and is no longer wanted */
    (*env)->CallStaticVoidMethod(env, core, (*env)->GetStaticMethodID(env, core, "stopTun", "()V"));
    if (tun >= 0) { close(tun); tun = -1; }
    record("{\"want\":false}");
}

JNIEXPORT jstring JNICALL Java_ai_evlatro_pontis_PontisCore_summaryJson(JNIEnv *env, jclass core) {
    return (*env)->NewStringUTF(env, tun >= 0 ? "{\"phase\":\"connected\"}" : "{\"phase\":\"disconnected\"}");
}
