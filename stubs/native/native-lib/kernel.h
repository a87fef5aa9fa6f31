// Stand-in for the probe's kernel library `native-lib` (the natives of
// com.bradatra.leltekultrasound.LelJNI): helpers shared by kernel.cpp (probe, scan, presets)
// and dicom.cpp (DICOM file writer and SCU).
#pragma once

#include <jni.h>

#include <cstdint>
#include <string>
#include <vector>

// Java String -> UTF-8 (a null reference gives "").
std::string jstr(JNIEnv *env, jstring s);
// UTF-8 -> Java String.
jstring jnew(JNIEnv *env, const std::string &s);
// Java String[] -> vector (null entries give "").
std::vector<std::string> jstrs(JNIEnv *env, jobjectArray arr);
jobjectArray jnewStrs(JNIEnv *env, const std::vector<std::string> &v);

// Bitmap access through the Bitmap's own Java methods (getWidth/getHeight/getPixels/setPixels),
// so it works wherever android.graphics.Bitmap is backed by the host, not only on a device.
bool bitmapSize(JNIEnv *env, jobject bmp, int &w, int &h);
bool bitmapRead(JNIEnv *env, jobject bmp, int &w, int &h, std::vector<uint32_t> &argb);
bool bitmapWrite(JNIEnv *env, jobject bmp, const std::vector<uint32_t> &argb, int w, int h);

// Facts the DICOM writer takes from the probe side.
std::string kernelProbeName();
std::string kernelProbeSerial();
std::string kernelBuildFlavor();
std::string kernelCVersion();
