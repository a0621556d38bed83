/*
 * Stand-in for the vendor's native file server libntpt3, which PCLFileSharing loads and which
 * moves files to and from a payment terminal. Built by build/prepare into target/native/libntpt3.so.
 * This machine has no terminal, so the server never gets connected: its state stays 0
 * (disconnected), a start or a transfer answers 1 (no terminal), a listing answers none, and a
 * stop or the echo answer 0. Written without jni.h: the JNI types are spelled as their C types.
 */
#include <stddef.h>
#include <stdint.h>

#define NO_TERMINAL 1

typedef void env_t;    /* JNIEnv */
typedef void *object_t; /* jobject, jstring, jobjectArray */

int32_t Java_com_alnolix_pclservice_PCLFileSharing_NTPT3StartServer(env_t *env, object_t self, int32_t port, uint8_t usb)
{
    return NO_TERMINAL;
}

int32_t Java_com_alnolix_pclservice_PCLFileSharing_NTPT3StopServer(env_t *env, object_t self)
{
    return 0;
}

int32_t Java_com_alnolix_pclservice_PCLFileSharing_NTPT3ServerState(env_t *env, object_t self)
{
    return 0;
}

int32_t Java_com_alnolix_pclservice_PCLFileSharing_NTPT3StartEcho(env_t *env, object_t self, int32_t delay)
{
    return 0;
}

int32_t Java_com_alnolix_pclservice_PCLFileSharing_NTPT3StopEcho(env_t *env, object_t self)
{
    return 0;
}

int32_t Java_com_alnolix_pclservice_PCLFileSharing_NTPT3DeleteFileFromTelium(env_t *env, object_t self, object_t path)
{
    return NO_TERMINAL;
}

int32_t Java_com_alnolix_pclservice_PCLFileSharing_NTPT3DeletePackageFromTelium(env_t *env, object_t self, object_t path)
{
    return NO_TERMINAL;
}

int32_t Java_com_alnolix_pclservice_PCLFileSharing_NTPT3SendFileToTelium(env_t *env, object_t self, object_t path, object_t toDirectory)
{
    return NO_TERMINAL;
}

object_t Java_com_alnolix_pclservice_PCLFileSharing_NTPT3GetFileListFromTelium(env_t *env, object_t self, object_t path)
{
    return NULL;
}

int32_t Java_com_alnolix_pclservice_PCLFileSharing_NTPT3GetFileFromTelium(env_t *env, object_t self, object_t path, object_t toDirectory)
{
    return NO_TERMINAL;
}
