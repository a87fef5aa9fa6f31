// Stand-in for the AI SDK library `libmain` (the natives of com.ralvavik.unsdk.UnModuleFactory).
// It holds no models and no licence: the licence check always refuses, so no model list is
// offered and build() makes no module; the AI jobs stop behind that check, as they do on a
// device without a licence. Only the natives the app calls are here (UnAiImpl).

#include <jni.h>

#include <cstdint>
#include <cstdio>
#include <fstream>
#include <mutex>
#include <string>
#include <unistd.h>

namespace {

std::mutex mu;
std::string ultrasoundSn;

std::string jstr(JNIEnv *env, jstring s) {
    if (!s) return "";
    const char *c = env->GetStringUTFChars(s, nullptr);
    std::string r = c ? c : "";
    if (c) env->ReleaseStringUTFChars(s, c);
    return r;
}

uint64_t fnv1a(const std::string &s) {
    uint64_t h = 1469598103934665603ull;
    for (unsigned char c : s) { h ^= c; h *= 1099511628211ull; }
    return h;
}

std::string hex(uint64_t v) {
    char buf[17];
    std::snprintf(buf, sizeof buf, "%016llx", (unsigned long long) v);
    return buf;
}

// This machine's id: a hash of /etc/machine-id (or of the host name).
std::string padId() {
    std::string id;
    std::ifstream f("/etc/machine-id");
    std::getline(f, id);
    if (id.empty()) {
        char host[256] = {0};
        gethostname(host, sizeof host - 1);
        id = host;
    }
    return hex(fnv1a(id));
}

}  // namespace

#define UNF(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_ralvavik_unsdk_UnModuleFactory_##name

// init(byte[] publicKey): there is no key to check licences against, so nothing becomes valid.
UNF(void, init___3B)(JNIEnv *, jclass, jbyteArray) {}

UNF(jboolean, isLicenseValid)(JNIEnv *, jclass) { return JNI_FALSE; }

// build(AssetManager, String licenseFile): refused without a valid licence.
UNF(jobject, build__Landroid_content_res_AssetManager_2Ljava_lang_String_2)(JNIEnv *, jclass, jobject, jstring) {
    return nullptr;
}

UNF(jintArray, getValidModelList)(JNIEnv *env, jclass) { return env->NewIntArray(0); }

UNF(void, setUltrasoundSn)(JNIEnv *env, jclass, jstring sn) {
    std::lock_guard<std::mutex> g(mu);
    ultrasoundSn = jstr(env, sn);
}

UNF(jstring, getPadId)(JNIEnv *env, jclass) { return env->NewStringUTF(padId().c_str()); }

// A plain fingerprint of this machine and the probe serial (FNV-1a), not a key.
UNF(jstring, getSign)(JNIEnv *env, jclass) {
    std::lock_guard<std::mutex> g(mu);
    return env->NewStringUTF(hex(fnv1a(padId() + "|" + ultrasoundSn)).c_str());
}
