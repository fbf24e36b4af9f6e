/*
 * Stands in for the SIP engine SDK's native library: each JNI function of the app's native
 * methods calls into the Java stand-in (package-private static methods of
 * cz.dorvezo.libsoftphone.Instance, which keeps the books; the hotspot query those of
 * cz.dorvezo.softphone.wiman.WimanNative).
 */
#include <jni.h>

#define INSTANCE "cz/dorvezo/libsoftphone/Instance"

static jmethodID instance_method(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, INSTANCE);
    if (*cls == NULL)
        return NULL;
    return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

static jobject path(JNIEnv *env, jint which)
{
    jclass cls;
    jmethodID m = instance_method(env, &cls, "nativePath", "(I)Ljava/io/File;");
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, cls, m, which);
}

static void call_void(JNIEnv *env, const char *name, const char *sig, jobject arg)
{
    jclass cls;
    jmethodID m = instance_method(env, &cls, name, sig);
    if (m == NULL)
        return;
    if (arg == NULL && sig[1] == ')')
        (*env)->CallStaticVoidMethod(env, cls, m);
    else
        (*env)->CallStaticVoidMethod(env, cls, m, arg);
}

/* cz.dorvezo.app.Application.Path */

JNIEXPORT jobject JNICALL Java_cz_dorvezo_app_Application_00024Path_data(JNIEnv *env, jclass cls)
{
    return path(env, 0);
}

JNIEXPORT jobject JNICALL Java_cz_dorvezo_app_Application_00024Path_temp(JNIEnv *env, jclass cls)
{
    return path(env, 1);
}

JNIEXPORT jobject JNICALL Java_cz_dorvezo_app_Application_00024Path_cache(JNIEnv *env, jclass cls)
{
    return path(env, 2);
}

/* cz.dorvezo.cloudsoftphone.app.CloudphoneApplication */

JNIEXPORT void JNICALL Java_cz_dorvezo_cloudsoftphone_app_CloudphoneApplication_requestReset(JNIEnv *env, jclass cls)
{
    call_void(env, "nativeRequestReset", "()V", NULL);
}

JNIEXPORT void JNICALL Java_cz_dorvezo_cloudsoftphone_app_CloudphoneApplication_resetIfRequested(JNIEnv *env, jclass cls)
{
    call_void(env, "nativeResetIfRequested", "()V", NULL);
}

JNIEXPORT void JNICALL Java_cz_dorvezo_cloudsoftphone_app_CloudphoneApplication_createContext(JNIEnv *env, jobject self, jobject xml)
{
    call_void(env, "nativeCreateContext", "(Lcz/dorvezo/ali/Xml;)V", xml);
}

JNIEXPORT void JNICALL Java_cz_dorvezo_cloudsoftphone_app_CloudphoneApplication_reprovision(JNIEnv *env, jobject self)
{
    call_void(env, "nativeReprovision", "(Ljava/lang/Object;)V", self);
}

/* cz.dorvezo.libsoftphone.internal.CallCallback: hands its mEvent to the engine. */

JNIEXPORT void JNICALL Java_cz_dorvezo_libsoftphone_internal_CallCallback_onStateChanged(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID field = (*env)->GetFieldID(env, cls, "mEvent", "Lcz/dorvezo/libsoftphone/event/CallEvent;");
    if (field == NULL)
        return;
    call_void(env, "nativeTelecomStateChanged", "(Lcz/dorvezo/libsoftphone/event/CallEvent;)V",
              (*env)->GetObjectField(env, self, field));
}

/* cz.dorvezo.softphone.wiman.WimanEngine: the hotspot query, answered by the Java stand-in
 * cz.dorvezo.softphone.wiman.WimanNative from its data file. */

JNIEXPORT jint JNICALL Java_cz_dorvezo_softphone_wiman_WimanEngine_fetch(JNIEnv *env, jobject self,
        jdouble latNorth, jdouble lngWest, jdouble latSouth, jdouble lngEast,
        jdouble latCenter, jdouble lngCenter, jdouble latResolution, jdouble lngResolution,
        jobject results, jobject progress)
{
    jclass cls = (*env)->FindClass(env, "cz/dorvezo/softphone/wiman/WimanNative");
    jmethodID m = cls == NULL ? NULL : (*env)->GetStaticMethodID(env, cls, "fetch",
            "(DDDDDDDDLcz/dorvezo/softphone/wifimap/WifiMapProvider$ResultCallback;"
            "Lcz/dorvezo/softphone/wifimap/WifiMapProvider$ProgressCallback;)I");
    return m == NULL ? 0 : (*env)->CallStaticIntMethod(env, cls, m, latNorth, lngWest, latSouth, lngEast,
            latCenter, lngCenter, latResolution, lngResolution, results, progress);
}
