/* Stand-in for the game's native library (libcocos2djs): there is no game server here, so the
 * head photo upload logs its url, token and image length through android.util.Log and uploads
 * nothing. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_pridetra_CommonActivity_submitUserHead(JNIEnv *env, jobject thiz,
        jstring url, jstring token, jstring data)
{
    const char *curl = url ? (*env)->GetStringUTFChars(env, url, NULL) : NULL;
    const char *ctoken = token ? (*env)->GetStringUTFChars(env, token, NULL) : NULL;
    char line[2048];
    snprintf(line, sizeof line, "submitUserHead url=%s token=%s image=%d", curl ? curl : "null",
            ctoken ? ctoken : "null", data ? (int) (*env)->GetStringLength(env, data) : 0);
    if (curl) (*env)->ReleaseStringUTFChars(env, url, curl);
    if (ctoken) (*env)->ReleaseStringUTFChars(env, token, ctoken);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "cocos2djs"),
            (*env)->NewStringUTF(env, line));
}
