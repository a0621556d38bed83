/*
 * Stand-in for the vendor's native payment core, libroamEmvSdkNative. Built by build/prepare into
 * target/native/libroamEmvSdkNative.so so that System.loadLibrary("roamEmvSdkNative") in Ingenico
 * succeeds; the core's work is done by the Java stand-in
 * stubs/com/alnolix/mpos/sdk/jni/NativeHelper.java, so this library only answers the JVM's load.
 */
int JNI_OnLoad(void *vm, void *reserved)
{
    (void) vm;
    (void) reserved;
    return 0x00010006; /* JNI_VERSION_1_6 */
}
