/*
 * JNI library "jdirectshim": part of the stand-in for the Mac OS JDirect bridge (not served).
 * JDirect bound the native methods of the project's SharedLibrary classes (com.apple.speech.*,
 * com.apple.ae) to Carbon; here com.apple.mrj.jdirect.Linker loads this library, and each
 * native is a forwarder to the static Java method com.apple.mrj.jdirect.Natives.<Class>_<method>
 * with the same parameters, where the host does the work.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libjdirectshim.so jdirectshim.c
 */
#include <jni.h>
#include <stdarg.h>

static jclass natives;

/* The host class, looked up once through the loader of the calling class. */
static jclass host(JNIEnv *env)
{
    if (natives == NULL) {
        jclass c = (*env)->FindClass(env, "com/apple/mrj/jdirect/Natives");
        if (c == NULL)
            return NULL;
        natives = (jclass)(*env)->NewGlobalRef(env, c);
        (*env)->DeleteLocalRef(env, c);
    }
    return natives;
}

static jmethodID method(JNIEnv *env, jmethodID *cache, const char *name, const char *sig)
{
    jclass c = host(env);
    if (c == NULL)
        return NULL;
    if (*cache == NULL)
        *cache = (*env)->GetStaticMethodID(env, c, name, sig);
    return *cache;
}

/* Calls Natives.name(sig) with the arguments; a pending Java exception passes to the caller. */
static jint call_int(JNIEnv *env, jmethodID *cache, const char *name, const char *sig, ...)
{
    jint r;
    va_list ap;
    jmethodID m = method(env, cache, name, sig);
    if (m == NULL)
        return -1;
    va_start(ap, sig);
    r = (*env)->CallStaticIntMethodV(env, natives, m, ap);
    va_end(ap);
    return r;
}

static void call_void(JNIEnv *env, jmethodID *cache, const char *name, const char *sig, ...)
{
    va_list ap;
    jmethodID m = method(env, cache, name, sig);
    if (m == NULL)
        return;
    va_start(ap, sig);
    (*env)->CallStaticVoidMethodV(env, natives, m, ap);
    va_end(ap);
}

/* ---------------- com.apple.speech.util.SystemFunctions ---------------- */
JNIEXPORT jint JNICALL Java_com_apple_speech_util_SystemFunctions_malloc(JNIEnv *env, jclass cls, jint a0)
{
    static jmethodID m;
    return call_int(env, &m, "SystemFunctions_malloc", "(I)I", a0);
}

JNIEXPORT void JNICALL Java_com_apple_speech_util_SystemFunctions_free(JNIEnv *env, jclass cls, jint a0)
{
    static jmethodID m;
    call_void(env, &m, "SystemFunctions_free", "(I)V", a0);
}


/* ---------------- com.apple.speech.synthesis.Synthesizer ---------------- */
JNIEXPORT jint JNICALL Java_com_apple_speech_synthesis_Synthesizer_NewSpeechChannel(JNIEnv *env, jclass cls, jint a0, jintArray a1)
{
    static jmethodID m;
    return call_int(env, &m, "Synthesizer_NewSpeechChannel", "(I[I)I", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_synthesis_Synthesizer_SpeakText(JNIEnv *env, jclass cls, jint a0, jbyteArray a1, jint a2)
{
    static jmethodID m;
    return call_int(env, &m, "Synthesizer_SpeakText", "(I[BI)I", a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_synthesis_Synthesizer_StopSpeechAt(JNIEnv *env, jclass cls, jint a0, jint a1)
{
    static jmethodID m;
    return call_int(env, &m, "Synthesizer_StopSpeechAt", "(II)I", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_synthesis_Synthesizer_PauseSpeechAt(JNIEnv *env, jclass cls, jint a0, jint a1)
{
    static jmethodID m;
    return call_int(env, &m, "Synthesizer_PauseSpeechAt", "(II)I", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_synthesis_Synthesizer_ContinueSpeech(JNIEnv *env, jclass cls, jint a0)
{
    static jmethodID m;
    return call_int(env, &m, "Synthesizer_ContinueSpeech", "(I)I", a0);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_synthesis_Synthesizer_SetSpeechInfo(JNIEnv *env, jclass cls, jint a0, jint a1, jint a2)
{
    static jmethodID m;
    return call_int(env, &m, "Synthesizer_SetSpeechInfo", "(III)I", a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_synthesis_Synthesizer_GetSpeechInfo(JNIEnv *env, jclass cls, jint a0, jint a1, jintArray a2)
{
    static jmethodID m;
    return call_int(env, &m, "Synthesizer_GetSpeechInfo", "(II[I)I", a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_synthesis_Synthesizer_SetSpeechRate(JNIEnv *env, jclass cls, jint a0, jint a1)
{
    static jmethodID m;
    return call_int(env, &m, "Synthesizer_SetSpeechRate", "(II)I", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_synthesis_Synthesizer_GetSpeechRate(JNIEnv *env, jclass cls, jint a0, jintArray a1)
{
    static jmethodID m;
    return call_int(env, &m, "Synthesizer_GetSpeechRate", "(I[I)I", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_synthesis_Synthesizer_SetSpeechPitch(JNIEnv *env, jclass cls, jint a0, jint a1)
{
    static jmethodID m;
    return call_int(env, &m, "Synthesizer_SetSpeechPitch", "(II)I", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_synthesis_Synthesizer_GetSpeechPitch(JNIEnv *env, jclass cls, jint a0, jintArray a1)
{
    static jmethodID m;
    return call_int(env, &m, "Synthesizer_GetSpeechPitch", "(I[I)I", a0, a1);
}


/* ---------------- com.apple.speech.synthesis.Voice ---------------- */
JNIEXPORT jint JNICALL Java_com_apple_speech_synthesis_Voice_CountVoices(JNIEnv *env, jclass cls, jshortArray a0)
{
    static jmethodID m;
    return call_int(env, &m, "Voice_CountVoices", "([S)I", a0);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_synthesis_Voice_GetVoiceDescription(JNIEnv *env, jclass cls, jint a0, jint a1, jint a2)
{
    static jmethodID m;
    return call_int(env, &m, "Voice_GetVoiceDescription", "(III)I", a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_synthesis_Voice_GetIndVoice(JNIEnv *env, jclass cls, jint a0, jint a1)
{
    static jmethodID m;
    return call_int(env, &m, "Voice_GetIndVoice", "(II)I", a0, a1);
}


/* ---------------- com.apple.speech.recognition.Recognizer ---------------- */
JNIEXPORT jint JNICALL Java_com_apple_speech_recognition_Recognizer_SROpenRecognitionSystem(JNIEnv *env, jclass cls, jintArray a0, jint a1)
{
    static jmethodID m;
    return call_int(env, &m, "Recognizer_SROpenRecognitionSystem", "([II)I", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_recognition_Recognizer_SRCloseRecognitionSystem(JNIEnv *env, jclass cls, jint a0)
{
    static jmethodID m;
    return call_int(env, &m, "Recognizer_SRCloseRecognitionSystem", "(I)I", a0);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_recognition_Recognizer_SRSetProperty(JNIEnv *env, jclass cls, jint a0, jint a1, jintArray a2, jint a3)
{
    static jmethodID m;
    return call_int(env, &m, "Recognizer_SRSetProperty", "(II[II)I", a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_recognition_Recognizer_SRGetProperty(JNIEnv *env, jclass cls, jint a0, jint a1, jint a2, jintArray a3)
{
    static jmethodID m;
    return call_int(env, &m, "Recognizer_SRGetProperty", "(III[I)I", a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_recognition_Recognizer_SRNewRecognizer(JNIEnv *env, jclass cls, jint a0, jintArray a1, jint a2)
{
    static jmethodID m;
    return call_int(env, &m, "Recognizer_SRNewRecognizer", "(I[II)I", a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_recognition_Recognizer_SRAddText(JNIEnv *env, jclass cls, jint a0, jbyteArray a1, jint a2, jint a3)
{
    static jmethodID m;
    return call_int(env, &m, "Recognizer_SRAddText", "(I[BII)I", a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_recognition_Recognizer_SRCountItems(JNIEnv *env, jclass cls, jint a0, jintArray a1)
{
    static jmethodID m;
    return call_int(env, &m, "Recognizer_SRCountItems", "(I[I)I", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_recognition_Recognizer_SRSetLanguageModel(JNIEnv *env, jclass cls, jint a0, jint a1)
{
    static jmethodID m;
    return call_int(env, &m, "Recognizer_SRSetLanguageModel", "(II)I", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_recognition_Recognizer_SRGetLanguageModel(JNIEnv *env, jclass cls, jint a0, jintArray a1)
{
    static jmethodID m;
    return call_int(env, &m, "Recognizer_SRGetLanguageModel", "(I[I)I", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_recognition_Recognizer_SRStartListening(JNIEnv *env, jclass cls, jint a0)
{
    static jmethodID m;
    return call_int(env, &m, "Recognizer_SRStartListening", "(I)I", a0);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_recognition_Recognizer_SRStopListening(JNIEnv *env, jclass cls, jint a0)
{
    static jmethodID m;
    return call_int(env, &m, "Recognizer_SRStopListening", "(I)I", a0);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_recognition_Recognizer_SRReleaseObject(JNIEnv *env, jclass cls, jint a0)
{
    static jmethodID m;
    return call_int(env, &m, "Recognizer_SRReleaseObject", "(I)I", a0);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_recognition_Recognizer_NewSRCallBackUPP(JNIEnv *env, jclass cls, jint a0)
{
    static jmethodID m;
    return call_int(env, &m, "Recognizer_NewSRCallBackUPP", "(I)I", a0);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_recognition_Recognizer_DisposeSRCallBackUPP(JNIEnv *env, jclass cls, jint a0)
{
    static jmethodID m;
    return call_int(env, &m, "Recognizer_DisposeSRCallBackUPP", "(I)I", a0);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_recognition_Recognizer_SRContinueRecognition(JNIEnv *env, jclass cls, jint a0)
{
    static jmethodID m;
    return call_int(env, &m, "Recognizer_SRContinueRecognition", "(I)I", a0);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_recognition_Recognizer_SRCancelRecognition(JNIEnv *env, jclass cls, jint a0)
{
    static jmethodID m;
    return call_int(env, &m, "Recognizer_SRCancelRecognition", "(I)I", a0);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_recognition_Recognizer_SRNewLanguageModel(JNIEnv *env, jclass cls, jint a0, jintArray a1, jbyteArray a2, jint a3)
{
    static jmethodID m;
    return call_int(env, &m, "Recognizer_SRNewLanguageModel", "(I[I[BI)I", a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_recognition_Recognizer_SRNewPath(JNIEnv *env, jclass cls, jint a0, jintArray a1)
{
    static jmethodID m;
    return call_int(env, &m, "Recognizer_SRNewPath", "(I[I)I", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_recognition_Recognizer_SRNewPhrase(JNIEnv *env, jclass cls, jint a0, jintArray a1, jbyteArray a2, jint a3)
{
    static jmethodID m;
    return call_int(env, &m, "Recognizer_SRNewPhrase", "(I[I[BI)I", a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_recognition_Recognizer_SRAddLanguageObject(JNIEnv *env, jclass cls, jint a0, jint a1)
{
    static jmethodID m;
    return call_int(env, &m, "Recognizer_SRAddLanguageObject", "(II)I", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_apple_speech_recognition_Recognizer_SRSpeakText(JNIEnv *env, jclass cls, jint a0, jbyteArray a1, jint a2)
{
    static jmethodID m;
    return call_int(env, &m, "Recognizer_SRSpeakText", "(I[BI)I", a0, a1, a2);
}


/* ---------------- com.apple.ae.AppleEventFunctions ---------------- */
JNIEXPORT jint JNICALL Java_com_apple_ae_AppleEventFunctions_AEInstallEventHandler(JNIEnv *env, jclass cls, jint a0, jint a1, jint a2, jint a3, jboolean a4)
{
    static jmethodID m;
    return call_int(env, &m, "AppleEventFunctions_AEInstallEventHandler", "(IIIIZ)I", a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_com_apple_ae_AppleEventFunctions_AERemoveEventHandler(JNIEnv *env, jclass cls, jint a0, jint a1, jint a2, jboolean a3)
{
    static jmethodID m;
    return call_int(env, &m, "AppleEventFunctions_AERemoveEventHandler", "(IIIZ)I", a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_com_apple_ae_AppleEventFunctions_AEGetParamPtr(JNIEnv *env, jclass cls, jint a0, jint a1, jint a2, jintArray a3, jintArray a4, jint a5, jintArray a6)
{
    static jmethodID m;
    return call_int(env, &m, "AppleEventFunctions_AEGetParamPtr", "(III[I[II[I)I", a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jint JNICALL Java_com_apple_ae_AppleEventFunctions_AEManagerInfo(JNIEnv *env, jclass cls, jint a0, jintArray a1)
{
    static jmethodID m;
    return call_int(env, &m, "AppleEventFunctions_AEManagerInfo", "(I[I)I", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_apple_ae_AppleEventFunctions_AEGetEventHandler(JNIEnv *env, jclass cls, jint a0, jint a1, jintArray a2, jintArray a3, jboolean a4)
{
    static jmethodID m;
    return call_int(env, &m, "AppleEventFunctions_AEGetEventHandler", "(II[I[IZ)I", a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_com_apple_ae_AppleEventFunctions_CPSRegisterWithServer(JNIEnv *env, jclass cls, jint a0)
{
    static jmethodID m;
    return call_int(env, &m, "AppleEventFunctions_CPSRegisterWithServer", "(I)I", a0);
}
