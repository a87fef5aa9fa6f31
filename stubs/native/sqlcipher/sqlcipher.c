/*
 * Stands in for SQLCipher's native library (libsqlcipher), which is built for Android only.
 * SqliteHelper.getInstance loads it with System.loadLibrary("sqlcipher") before opening the
 * patient database. The Java stand-in under stubs/java/net/zetetic/database/sqlcipher hands the
 * database work on to Android's own SQLite, so this library holds no native methods: it only
 * names the JNI version it was built for when the JVM loads it.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
