/*
 * Stand-in for the game's engine, libDGKit.so: every Native* method of
 * com.zalmevan.dgkit.DGKitActivity and nothing else. It draws and plays nothing:
 * it prints each call with its arguments as one line and, once NativeCreateApp
 * has handed it the files dir, appends that line to dgkit.log there too.
 * It answers a render size of 1280x720 and a graphics multiplier of 2 for a
 * display of 320 PPI or more, else 1. NativeCreateApp resets its state.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define NATIVE(type, name, ...) \
    JNIEXPORT type JNICALL Java_com_zalmevan_dgkit_DGKitActivity_##name(JNIEnv *env, jobject activity, ##__VA_ARGS__)
#define BOOL(b) ((b) ? "true" : "false")

static char log_path[4096];
static float display_ppi;

static void call(const char *format, ...)
{
    char line[8192];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    printf("%s\n", line);
    fflush(stdout);
    if (log_path[0]) {
        FILE *log = fopen(log_path, "a");
        if (log) {
            fprintf(log, "%s\n", line);
            fclose(log);
        }
    }
}

NATIVE(void, NativeSetSurface, jobject surface)
{
    call("NativeSetSurface(%s)", surface ? "surface" : "null");
}

NATIVE(void, NativeCreateApp, jobject assets, jstring files_dir, jstring cache_dir, jfloat ppi,
       jint api_level, jint sample_rate, jint buffer_samples)
{
    const char *files = (*env)->GetStringUTFChars(env, files_dir, NULL);
    const char *cache = (*env)->GetStringUTFChars(env, cache_dir, NULL);
    snprintf(log_path, sizeof log_path, "%s/dgkit.log", files);
    display_ppi = ppi;
    call("NativeCreateApp(%s, %s, %s, %.1f, %d, %d, %d)", assets ? "assets" : "null", files, cache, ppi,
         api_level, sample_rate, buffer_samples);
    (*env)->ReleaseStringUTFChars(env, files_dir, files);
    (*env)->ReleaseStringUTFChars(env, cache_dir, cache);
}

NATIVE(void, NativeOnFocus, jboolean status)
{
    call("NativeOnFocus(%s)", BOOL(status));
}

NATIVE(void, NativeOnIAPPurchaseComplete, jstring item_id, jboolean status)
{
    const char *item = (*env)->GetStringUTFChars(env, item_id, NULL);
    call("NativeOnIAPPurchaseComplete(%s, %s)", item, BOOL(status));
    (*env)->ReleaseStringUTFChars(env, item_id, item);
}

NATIVE(void, NativeOnStart) { call("NativeOnStart()"); }
NATIVE(void, NativeOnDestroy) { call("NativeOnDestroy()"); }
NATIVE(void, NativeOnStop) { call("NativeOnStop()"); }
NATIVE(void, NativeOnPause) { call("NativeOnPause()"); }
NATIVE(void, NativeOnResume) { call("NativeOnResume()"); }
NATIVE(void, NativeOnBackPressed) { call("NativeOnBackPressed()"); }

NATIVE(jint, NativeGetAppResolutionW)
{
    call("NativeGetAppResolutionW() = 1280");
    return 1280;
}

NATIVE(jint, NativeGetAppResolutionH)
{
    call("NativeGetAppResolutionH() = 720");
    return 720;
}

NATIVE(jint, NativeGetScreenGfxMultiplier)
{
    int multiplier = display_ppi >= 320 ? 2 : 1;
    call("NativeGetScreenGfxMultiplier() = %d", multiplier);
    return multiplier;
}
