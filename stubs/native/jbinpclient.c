/*
 * STAND-IN for the native library jbinpclient, which belongs to the COBOL runtime, a host
 * program that cannot be had here. It hands each request bundle to the Java stand-in server's
 * in-process handler (com.norberen.cobol.stubs.StandInServer.handle) and returns its reply
 * bundle. Built by the README's build command into target/native/libjbinpclient.so.
 */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL
Java_com_norberen_cobol_connector_transport_BINPClientCall_BINPClientCall(JNIEnv *env, jclass cls,
                                                                           jbyteArray binp, jbyteArray properties)
{
    jclass server = (*env)->FindClass(env, "com/norberen/cobol/stubs/StandInServer");
    if (server == NULL)
        return NULL;
    jmethodID handle = (*env)->GetStaticMethodID(env, server, "handle", "([B)[B");
    if (handle == NULL)
        return NULL;
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, server, handle, binp);
}

JNIEXPORT jboolean JNICALL
Java_com_norberen_cobol_connector_transport_BINPClientCall_loadMFRHBINP(JNIEnv *env, jclass cls)
{
    return JNI_TRUE;
}
