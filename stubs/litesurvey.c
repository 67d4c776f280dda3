/* Stand-in for the receiver's native codec: a plain text protocol, one line a message, ending in \r\n. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define F(type, name, ...) JNIEXPORT type JNICALL Java_com_lanlanix_litesurvey_LanlanixA_##name(JNIEnv *e, jobject o, ##__VA_ARGS__)
#define J(f, ...) (*e)->f(e, __VA_ARGS__)
#define WRITE(...) call(e, "onWrite", "([B)V", line(e, __VA_ARGS__))

static jobject listener;

static void call(JNIEnv *e, const char *method, const char *sig, jobject arg) {
    if (listener) J(CallVoidMethod, listener, J(GetMethodID, J(GetObjectClass, listener), method, sig), arg);
}

static jbyteArray bytes(JNIEnv *e, const char *s, int n) {
    jbyteArray a = J(NewByteArray, n);
    J(SetByteArrayRegion, a, 0, n, (const jbyte *)s);
    return a;
}

static jbyteArray line(JNIEnv *e, const char *format, ...) {
    char s[512];
    va_list ap;
    va_start(ap, format);
    vsnprintf(s, 510, format, ap);
    va_end(ap);
    strcat(s, "\r\n");
    return bytes(e, s, strlen(s));
}

static char *text(JNIEnv *e, jbyteArray a, int *n) {
    *n = J(GetArrayLength, a);
    char *s = calloc(*n + 3, 1);
    J(GetByteArrayRegion, a, 0, *n, (jbyte *)s);
    return s;
}

F(void, setDL, jobject l) { listener = J(NewGlobalRef, l); }
F(void, setFW) { WRITE("FW"); }
F(void, setRL__) { WRITE("RL"); }
F(void, setLS, jboolean open) { WRITE("LS,%d", open); }
F(void, setIR, jint rate) { WRITE("IR,%d", rate); }
F(void, setR, jint rate, jboolean boo) { WRITE("R,%d,%d", rate, boo); }
F(void, setRW, jint number, jboolean enable) { WRITE("RW,%d,%d", number, enable); }
F(void, setC, jbyteArray a) { call(e, "onWrite", "([B)V", a); }

F(void, setNE, jstring nmea, jboolean enable) {
    const char *s = J(GetStringUTFChars, nmea, NULL);
    WRITE("NE,%s,%d", s, enable);
    J(ReleaseStringUTFChars, nmea, s);
}

F(void, setD, jbyteArray a) {
    int n;
    char *s = text(e, a, &n);
    for (char *l = strtok(s, "\r\n"); l; l = strtok(NULL, "\r\n")) {
        if (*l == '$') call(e, "onNmea", "(Ljava/lang/String;)V", J(NewStringUTF, l));
        if (!strncmp(l, "FW,", 3)) call(e, "onDeviceInfo", "(Ljava/lang/String;)V", J(NewStringUTF, l + 3));
    }
    free(s);
}

F(jbyteArray, setFD, jbyteArray a) {
    int n;
    char *s = text(e, a, &n);
    memcpy(s + n, "\r\n", 2);
    jbyteArray r = n ? bytes(e, s, n + 2) : NULL;
    free(s);
    return r;
}

F(jobjectArray, setUD, jstring path, jstring extCode) {
    const char *p = J(GetStringUTFChars, path, NULL), *x = J(GetStringUTFChars, extCode, NULL);
    FILE *f = fopen(p, "rb");
    long size = f && !fseek(f, 0, SEEK_END) ? ftell(f) : -1, i;
    jobjectArray r = J(NewObjectArray, size < 0 ? 0 : 1 + (size + 1023) / 1024, J(FindClass, "[B"), NULL);
    if (size >= 0) {
        J(SetObjectArrayElement, r, 0, line(e, "UD,%s,%ld", x, size));
        rewind(f);
        for (i = 0; i < size; i += 1024) {
            char block[1024];
            J(SetObjectArrayElement, r, 1 + i / 1024, bytes(e, block, fread(block, 1, 1024, f)));
        }
    }
    if (f) fclose(f);
    J(ReleaseStringUTFChars, path, p);
    J(ReleaseStringUTFChars, extCode, x);
    return r;
}
