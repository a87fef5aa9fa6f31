// Stand-in for the probe's kernel library `native-lib` (the natives of
// com.bradatra.leltekultrasound.LelJNI). There is no probe here: this library simulates one
// linear probe (type 0x49, 128 elements, 38.4 mm aperture) well enough for the app's own code to
// run as with a probe. It keeps the parameters, modes and presets, answers the init / progress /
// connection / scan events through the callbacks that LelJNI registers with setJniRef, from a
// kernel thread of its own, and hands out a plain generated frame (a tissue-like pattern that
// follows depth, gain, TGC, mode and the colour ROI) through the Bitmap the app passes in.
// Its licence queries always refuse. The DICOM natives are in dicom.cpp.
//
// Device state a start or a test may set before connecting (Java system properties):
//   standin.probe.fpgaRev  - FPGA revision on the simulated probe (default: the bundled one,
//                            so no FPGA update is offered; an older value makes the connect
//                            report ON_INITIALIZED_FPGA_SPI_TRIGGER)
//   standin.probe.battery  - battery level in percent (default 80)

#include "kernel.h"

#include <algorithm>
#include <atomic>
#include <chrono>
#include <cmath>
#include <condition_variable>
#include <cstdio>
#include <cstring>
#include <deque>
#include <fstream>
#include <functional>
#include <map>
#include <mutex>
#include <thread>

namespace {

// ---- ids of CommonId.ParamId that this kernel answers (same numbering as the app) ----
enum : int {
    PARAM_FREQ = 0, PARAM_FREQ_THI = 1, PARAM_FREQ_RX = 2, PARAM_DEPTH = 3, PARAM_ENHANCEMENT = 4,
    PARAM_DR = 5, PARAM_GRAY_MAP = 6, PARAM_GAIN = 7, PARAM_GAIN_FOR_SHOW = 8, PARAM_TGC_ARRAY = 9,
    PARAM_PRF = 10, PARAM_CYCLE_NUM = 11, PARAM_COMPOUND_NUM = 12, PARAM_FRAME_RATE = 13,
    PARAM_TRUE_FRAME_RATE = 14, PARAM_PERSISTENCE = 15, PARAM_COLOR_ANGLE = 16,
    PARAM_COLOR_SENSITIVITY = 17, PARAM_COLOR_NOISE = 18, PARAM_COLOR_VELOCITY_THRESHOLD = 19,
    PARAM_COLOR_VARIANCE_THRESHOLD = 22, PARAM_SCAN_LINES = 23, PARAM_FOCUS_BMODE = 24,
    PARAM_VOLTAGE = 25, PARAM_WALL_FILTER = 27, PARAM_GATE_NUM_PW = 29, PARAM_GATE_ANGLE_PW = 31,
    PARAM_DECIMATION = 32, PARAM_ENSEMBLE_PW = 33, PARAM_QUERY_SYS_FOCUS = 34,
    PARAM_PW_MEASURE_VTI_ENV = 35, PARAM_PW_MEASURE_VTI_POINT = 36, PARAM_PW_WIDTH = 37,
    PARAM_PW_SWEEP_SPEED = 38, PARAM_SPATIAL_COMPOUNDING = 39, PARAM_NEEDLE_ANGLE = 42,
    PARAM_NEEDLE_GAIN = 43, PARAM_MULTI_FOCUS = 49, PARAM_MULTI_FOCUS_POINT = 50, PARAM_AUTO_ADJUST_IQ = 51,
    PARAM_VIEW_EXTENSION_ANGLE = 54, PARAM_ATGC_START_GAIN = 56, PARAM_ATGC_SLOPE = 57,
    PARAM_IQ_GAIN_ADJUST = 58,
    ParamId_MAX = 89,

    SYS_COLOR_MAP_ARRAY = 202, SYS_FREEZE_TIMER = 203, SYS_JPEG_ENCODE_QUALITY = 205,
    SYS_FEATURE_TYPE_ARRAY = 214, SYS_APP_STATUS_RECONNECT = 216,
    SYS_NEEDLE_ENHANCE_VERTEX_LOCATION = 221, SYS_2_4G_AVAILABLE_CHANNEL = 222,
    SYS_5G_AVAILABLE_CHANNEL = 223, SYS_PROBE_MI = 226, SYS_PROBE_TI = 227,
    SYS_PROBE_DEFAULT_SETTING_ID = 241, SYS_PROBE_DEFAULT_PRESET_ID = 242,
    SYS_MAX_CUSTOM_PRESET_ID = 248, SYS_FPGA_SPI_RELOAD_STATUS = 249,
    SysOptId_MAX = 284,
    RDId_MAX = 416,

    STR_PROBE_NAME = 610, STR_WIFI_COUNTRY_CODE = 611, STR_THERMAL_THROTTLE_SETTING = 613,
    STR_OUTPUT_RAW_IMAGE_PATH = 614, STR_BUILD_FLAVOR = 615, STR_PRODUCT_NAME = 627,
    STR_ID_MAX = 634,
};

enum : int { MODE_B = 0, MODE_M = 1, MODE_C = 2, MODE_PW = 3, MODE_PD = 4, MODE_THI = 5 };

// ---- event codes (the groups LelJNI dispatches) ----
enum : int {
    ON_INITIALIZED = 100, ON_INITIALIZED_ERROR = 101, ON_INITIALIZED_FPGA_SPI_TRIGGER = 103,
    ON_INITIALIZED_PROBE_SET = 105, ON_SYSTEM_MAX = 111,
    ON_INFO_MAX = 209,
    ON_CONNECTION_SUCCESS = 401, ON_SCAN_STARTED = 402, ON_SCAN_STARTED_ERROR = 403,
    ON_SCAN_STOPPED = 404, ON_NEW_RAW_IMAGE_READY = 405, ON_NEW_PW_READY = 406,
    ON_MODE_SWITCHED = 407, ON_MODE_SWITCHING_ERROR = 408, ON_FREQ_SET = 409, ON_DEPTH_SET = 411,
    ON_DEPTH_SET_ERROR = 412, ON_COLORPRF_SET = 413, ON_COLORSENSITIVITY_SET = 415,
    ON_COLORANGLE_SET = 421, ON_COMPOUNDNUMBMODE_SET = 423, ON_TGCTABLEBMODE_SET = 425,
    ON_TGCTABLECMODE_SET = 427, ON_CYCLENUMBMODE_SET = 429, ON_CYCLENUMCMODE_SET = 431,
    ON_CYCLENUMPWMODE_SET = 433, ON_FREEZETIMER_SET = 435, ON_FRAMERATEBMODE_SET = 437,
    ON_FRAMERATECMODE_SET = 439, ON_SCANLINEMMODE_SET = 441, ON_SCANLINEPWMODE_SET = 443,
    ON_DECIMATION_PW_SET = 445, ON_GATE_PW_SET = 447, ON_ENSEMBLE_PW_SET = 449,
    ON_VOLTAGE_SET = 453, ON_PRESET_APPLY = 455, ON_UI_EVENT_DONE = 456, ON_RECONNECT_END = 457, ON_IQ_SCAN = 458,
    ON_SCAN_MAX = 466,
    ON_BATTERY_LEVEL_UPDATE = 40001, ON_TEMPERATURE_UPDATE = 40003,
};
enum Group { G_SYS, G_INFO, G_SCAN };

const char *C_VERSION = "1.26.1.50";   // the kernel version this app build pairs with
const int PROBE_TYPE = 0x49;           // linear probe
const char *PROBE_NAME = "LU700L";     // the app's own name for probe type 49
const char *PROBE_SERIAL = "49A0000017";
const int ELEMENTS = 128;
const float PITCH_MM = 0.3f;
const float APERTURE_MM = ELEMENTS * PITCH_MM;  // 38.4 mm
const int DISPLAY_H = 512;
const int M_BUFFER_W = 512;
const int CINE_MAX = 200;
const int PW_HISTORY = 4096;
const int PW_COLS_PER_S = 100;
const int FPGA_REV_BUNDLED = 0x0203;
const float SOUND_MM_PER_US = 1.54f;
const int WIFI_USAGE = 1, LINUX_USB_USAGE = 2;

// ---- what one frame is made from ----
struct Snapshot {
    int mode = MODE_B;
    float depthCm = 4.0f;
    float gainB = 25, gainM = 50, gainPW = 50, dr = 60;
    float tgc[12];
    bool mirror = false;
    float roi[4] = {0, 0, 0, 0};  // x0, y0, x1, y1 in display pixels
    float sens = 2;
    float prfC = 2.0f, prfPW = 3.0f, freqC = 5.0f, freqPW = 5.0f;
    int mLine = ELEMENTS / 2 - 1;
    float pwLine = 0.5f, pwDepth = 0.5f;
    int baseline = 50;
    bool pwReverse = false;
};
struct CineFrame { uint64_t n; Snapshot s; };

struct Preset {
    int partId, probeId, settingId;
    std::string title, icon;
    std::vector<float> paras;  // the 66 values PreSettings.DB_SettingsParas reads
};

// ---- kernel state (guarded by mu) ----
std::mutex mu;
std::map<long, float> params;                 // scalar parameters
std::map<long, std::vector<float>> arrays;     // array parameters set by the app
std::map<long, std::string> strs;              // string settings (id * 100 + index)
std::vector<Preset> presets;
std::vector<float> extra(66, 0.0f);            // preset values with no parameter of their own
std::deque<CineFrame> cine;
struct PwCol { uint64_t t; float gain; int baseline; bool reverse; };
std::deque<PwCol> pwCols;
uint64_t frameNo = 0, pwCount = 0;
bool kernelUp = false, connected = false, probeKnown = false, live = false, modeReported = false;
bool overWiFi = false;  // the last connection was over Wi-Fi, not USB
int mode = MODE_B;
int battery = 80, temperature = 33, wifiChannel = 6, fpgaRevProbe = FPGA_REV_BUNDLED;
bool doNotFpgaUpgrade = false, labStart = false, labTest = false, debugLog = false;
bool gainCtrl = false, byPwr = false, bMirror = false, pwReverse = false, doCmodeFocus = false;
int velocityThr = 10, varianceThr = 10, baselinePW = 50, mLine = ELEMENTS / 2 - 1;
bool pwEnvelopeLine = false;  // the real-time envelope line drawn on the live spectrum
uint32_t pwEnvelopeColor = 0xFF00FF00u; int pwEnvelopeWidth = 2;  // setPWRealTimeDrawLineDetails
float pwLine = 0.5f, pwDepth = 0.5f, depthFocus = 0.5f;
float roi[4] = {-1, -1, -1, -1}, croi[4] = {0, 0, 0, 0};
int fanLow = 70, fanHigh = 80;
std::string workDir, connectSsid;
std::map<int, int> regs;
std::chrono::steady_clock::time_point labStartTime;
uint64_t labStartFrame = 0;
double fpsMeasured = 0, frameMean = 0, frameM2 = 0; uint64_t frameStats = 0;
uint8_t *directBuf = nullptr; jlong directCap = 0; jobject directRef = nullptr;
long audioFrame = 0;  // PW audio frames written into the direct buffer's ring
std::atomic<int> fpgaProgress{-1};

// ---- Java side ----
JavaVM *vm = nullptr;
jobject jniObj = nullptr;
jmethodID midSys = nullptr, midInfo = nullptr, midScan = nullptr;

// ---- kernel thread ----
using Clock = std::chrono::steady_clock;
struct Task { Clock::time_point due; uint64_t seq; std::function<void(JNIEnv *)> fn; };
std::mutex qmu;
std::condition_variable qcv;
std::vector<Task> queue;
uint64_t qseq = 0;
bool workerRunning = false;
uint64_t workerGen = 0;

long key(int m, int id) {
    if (id >= ParamId_MAX) return id;
    if (m < 0 || m > MODE_THI) m = MODE_B;
    return (long) m * 1000 + id;
}

// ---- option lists and defaults ----
std::vector<float> optionList(int m, int id) {
    switch (id) {
        case PARAM_FREQ:
            if (m == MODE_C || m == MODE_PD) return {4.0f, 5.0f, 6.0f};
            if (m == MODE_PW) return {4.0f, 5.0f, 6.0f};
            return {5.0f, 7.5f, 10.0f};
        case PARAM_FREQ_THI: return {10.0f, 12.0f};
        case PARAM_DEPTH: return {2.0f, 3.0f, 4.0f, 5.0f, 6.0f, 7.0f, 8.0f};
        case PARAM_SCAN_LINES: return {128, 256};
        case PARAM_CYCLE_NUM:
            if (m == MODE_C || m == MODE_PD) return {4, 6, 8};
            if (m == MODE_PW) return {4, 8, 12};
            return {1, 2, 3};
        case PARAM_COLOR_ANGLE: return {-8, -4, 0, 4, 8};
        case PARAM_COLOR_NOISE: return {0, 1, 2, 3, 4, 5};
        case PARAM_COLOR_VELOCITY_THRESHOLD:
        case PARAM_COLOR_VARIANCE_THRESHOLD: return {0, 5, 10, 15, 20};
        case PARAM_WALL_FILTER: return {0, 1, 2, 3, 4, 5, 6, 7};
        case SYS_JPEG_ENCODE_QUALITY: return {50, 70, 90};
        case PARAM_VOLTAGE: return {40, 50};
        case PARAM_ENHANCEMENT: return {0, 1, 2, 3};
        case PARAM_PRF:
            if (m == MODE_PW) return {1.0f, 2.0f, 3.0f, 4.0f, 5.0f, 6.0f};
            if (m == MODE_M) return {0.5f, 1.0f, 2.0f};
            if (m == MODE_B) return {};
            return {1.0f, 1.5f, 2.0f, 2.5f, 3.0f, 4.0f, 5.0f};
        case PARAM_FRAME_RATE:
            if (m == MODE_C || m == MODE_PD) return {5, 10, 15};
            return {10, 15, 20, 25, 30};
        case PARAM_COMPOUND_NUM: return {1, 3, 5};
        case PARAM_COLOR_SENSITIVITY: return {0, 1, 2, 3};
        case SYS_FREEZE_TIMER: return {0, 5, 10, 15};
        case PARAM_DECIMATION: return {1, 2, 4, 8};
        case PARAM_GATE_NUM_PW: return {1, 2, 3, 4, 5};
        case PARAM_ENSEMBLE_PW: return {64, 128, 256};
        case PARAM_NEEDLE_ANGLE: return {15, 30, 45};
        case PARAM_NEEDLE_GAIN: return {0, 1, 2, 3};
        case PARAM_MULTI_FOCUS_POINT: return {2, 3, 4};
        case PARAM_VIEW_EXTENSION_ANGLE: return {0, 10, 20};
        case PARAM_ATGC_START_GAIN: return {0, 0.25f, 0.5f};
        case PARAM_ATGC_SLOPE: return {0, 0.5f, 1.0f};
        case PARAM_PW_SWEEP_SPEED: return {2, 4, 6, 8};
        case PARAM_IQ_GAIN_ADJUST: return std::vector<float>(8, 0.5f);
        case SYS_2_4G_AVAILABLE_CHANNEL: return {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        case SYS_5G_AVAILABLE_CHANNEL: return {36, 40, 44, 48, 149, 153, 157, 161, 165};
        case SYS_NEEDLE_ENHANCE_VERTEX_LOCATION: return {0, 0, 0, 0};
        case SYS_FEATURE_TYPE_ARRAY: {
            // CommonId.FeatureId: B, M, C, PW, PD at 0..4 and DICOM at 31
            std::vector<float> f(32, 0.0f);
            for (int i = 0; i < 5; i++) f[i] = 1.0f;
            f[31] = 1.0f;
            return f;
        }
        default: return {};
    }
}

float defaultParam(int m, int id) {
    bool colour = (m == MODE_C || m == MODE_PD);
    switch (id) {
        case PARAM_FREQ: return colour ? 5.0f : (m == MODE_PW ? 5.0f : 7.5f);
        case PARAM_FREQ_THI: return 10.0f;
        case PARAM_FREQ_RX: return 7.5f;
        case PARAM_DEPTH: return 4.0f;
        case PARAM_ENHANCEMENT: return 1;
        case PARAM_DR: return 60;
        case PARAM_GAIN: return m == MODE_B || colour ? 25 : 50;
        case PARAM_PRF: return m == MODE_PW ? 3.0f : (m == MODE_M ? 1.0f : 2.0f);
        case PARAM_CYCLE_NUM: return colour ? 6 : (m == MODE_PW ? 8 : 1);
        case PARAM_COMPOUND_NUM: return 1;
        case PARAM_FRAME_RATE: return colour ? 10 : 20;
        case PARAM_PERSISTENCE: return 1;
        case PARAM_COLOR_SENSITIVITY: return 2;
        case PARAM_COLOR_NOISE: return 2;
        case PARAM_SCAN_LINES: return 128;
        case PARAM_FOCUS_BMODE: return 2;  // EnumMethod.Focus
        case PARAM_VOLTAGE: return 40;
        case PARAM_WALL_FILTER: return 3;
        case PARAM_GATE_NUM_PW: return 2;
        case PARAM_GATE_ANGLE_PW: return 0;
        case PARAM_DECIMATION: return 2;
        case PARAM_ENSEMBLE_PW: return 128;
        case PARAM_PW_WIDTH: return 512;
        case PARAM_PW_SWEEP_SPEED: return 6;
        case PARAM_MULTI_FOCUS_POINT: return 2;
        case SYS_FREEZE_TIMER: return 5;
        case SYS_JPEG_ENCODE_QUALITY: return 90;
        case SYS_PROBE_DEFAULT_SETTING_ID: return 1;
        case SYS_PROBE_DEFAULT_PRESET_ID: return 4914;
        default: return 0;
    }
}

float getP(int m, int id) {  // mu held
    auto it = params.find(key(m, id));
    if (it != params.end()) return it->second;
    if (m == MODE_PD && id < ParamId_MAX) {
        auto c = params.find(key(MODE_C, id));
        if (c != params.end()) return c->second;
    }
    return defaultParam(m, id);
}
void setP(int m, int id, float v) { params[key(m, id)] = v; }

std::vector<float> tgcOf(int m) {  // mu held
    auto it = arrays.find(key(m == MODE_C || m == MODE_PD ? MODE_C : MODE_B, PARAM_TGC_ARRAY));
    if (it != arrays.end() && it->second.size() == 12) return it->second;
    return std::vector<float>(12, 0.5f);
}

float depthCm() { return getP(MODE_B, PARAM_DEPTH); }
int displayWidth(float dCm) {
    int w = (int) std::lround(DISPLAY_H * APERTURE_MM / (dCm * 10.0f));
    return std::max(16, w);
}
float maxSpeedCmS(float prfKHz, float freqMHz) {
    // Nyquist velocity c * PRF / (4 f0) in cm/s: 1540 m/s, PRF in kHz, f0 in MHz
    return SOUND_MM_PER_US * 1000.0f * 100.0f * prfKHz * 1000.0f / (4.0f * freqMHz * 1e6f);
}

// ---- presets: the 66 values of PreSettings.DB_SettingsParas ----
std::vector<float> currentParas() {  // mu held
    std::vector<float> v = extra;
    v.resize(66);
    v[0] = getP(MODE_B, PARAM_DEPTH); v[1] = getP(MODE_B, PARAM_FREQ); v[2] = getP(MODE_B, PARAM_FREQ_THI);
    v[3] = getP(MODE_B, PARAM_GAIN); v[4] = getP(MODE_PW, PARAM_GAIN);
    v[5] = getP(MODE_B, PARAM_ENHANCEMENT); v[6] = getP(MODE_B, PARAM_DR); v[7] = getP(MODE_B, PARAM_GRAY_MAP);
    v[8] = getP(MODE_B, PARAM_COMPOUND_NUM); v[9] = getP(MODE_B, PARAM_FRAME_RATE);
    v[10] = getP(MODE_B, PARAM_CYCLE_NUM); v[11] = getP(MODE_THI, PARAM_CYCLE_NUM);
    std::vector<float> t = tgcOf(MODE_B);
    for (int i = 0; i < 12; i++) v[13 + i] = std::round(t[i] * 100.0f);
    v[25] = getP(MODE_B, PARAM_SCAN_LINES); v[26] = getP(MODE_B, PARAM_FOCUS_BMODE);
    v[27] = getP(MODE_B, PARAM_VOLTAGE); v[28] = getP(MODE_B, PARAM_FREQ_RX);
    v[29] = getP(MODE_C, PARAM_FRAME_RATE); v[30] = getP(MODE_C, PARAM_CYCLE_NUM);
    v[31] = getP(MODE_C, PARAM_COLOR_NOISE); v[32] = getP(MODE_C, PARAM_PRF);
    v[33] = getP(MODE_C, PARAM_COLOR_SENSITIVITY); v[34] = getP(MODE_C, PARAM_COLOR_ANGLE);
    v[35] = getP(MODE_B, PARAM_PERSISTENCE);
    v[37] = gainCtrl ? 1 : 0; v[38] = byPwr ? 1 : 0;
    v[39] = (float) velocityThr; v[40] = getP(MODE_C, PARAM_WALL_FILTER); v[41] = getP(MODE_C, PARAM_FREQ);
    v[42] = getP(MODE_PW, PARAM_FREQ); v[43] = getP(MODE_PW, PARAM_DR); v[44] = getP(MODE_PW, PARAM_GRAY_MAP);
    v[45] = getP(MODE_PW, PARAM_PRF); v[46] = getP(MODE_PW, PARAM_CYCLE_NUM);
    v[47] = getP(MODE_PW, PARAM_DECIMATION); v[48] = getP(MODE_PW, PARAM_GATE_NUM_PW);
    v[49] = getP(MODE_PW, PARAM_GATE_ANGLE_PW); v[50] = getP(MODE_PW, PARAM_ENSEMBLE_PW);
    v[55] = getP(MODE_M, PARAM_GAIN); v[56] = getP(MODE_M, PARAM_DR); v[58] = getP(MODE_M, PARAM_PRF);
    v[61] = getP(MODE_B, PARAM_SPATIAL_COMPOUNDING); v[63] = getP(MODE_B, PARAM_MULTI_FOCUS);
    v[65] = getP(MODE_B, PARAM_MULTI_FOCUS_POINT);
    return v;
}

void applyParas(const std::vector<float> &v) {  // mu held
    if (v.size() < 66) return;
    extra = v;
    setP(MODE_B, PARAM_DEPTH, v[0]); setP(MODE_B, PARAM_FREQ, v[1]); setP(MODE_B, PARAM_FREQ_THI, v[2]);
    setP(MODE_B, PARAM_GAIN, v[3]); setP(MODE_C, PARAM_GAIN, v[3]); setP(MODE_PW, PARAM_GAIN, v[4]);
    setP(MODE_B, PARAM_ENHANCEMENT, v[5]); setP(MODE_B, PARAM_DR, v[6]); setP(MODE_B, PARAM_GRAY_MAP, v[7]);
    setP(MODE_B, PARAM_COMPOUND_NUM, v[8]); setP(MODE_B, PARAM_FRAME_RATE, v[9]);
    setP(MODE_B, PARAM_CYCLE_NUM, v[10]); setP(MODE_THI, PARAM_CYCLE_NUM, v[11]);
    std::vector<float> t(12);
    for (int i = 0; i < 12; i++) t[i] = v[13 + i] / 100.0f;
    arrays[key(MODE_B, PARAM_TGC_ARRAY)] = t;
    setP(MODE_B, PARAM_SCAN_LINES, v[25]); setP(MODE_B, PARAM_FOCUS_BMODE, v[26]);
    setP(MODE_B, PARAM_VOLTAGE, v[27]); setP(MODE_B, PARAM_FREQ_RX, v[28]);
    setP(MODE_C, PARAM_FRAME_RATE, v[29]); setP(MODE_C, PARAM_CYCLE_NUM, v[30]);
    setP(MODE_C, PARAM_COLOR_NOISE, v[31]); setP(MODE_C, PARAM_PRF, v[32]);
    setP(MODE_C, PARAM_COLOR_SENSITIVITY, v[33]); setP(MODE_C, PARAM_COLOR_ANGLE, v[34]);
    setP(MODE_B, PARAM_PERSISTENCE, v[35]);
    gainCtrl = v[37] >= 1; byPwr = v[38] >= 1; velocityThr = (int) v[39];
    setP(MODE_C, PARAM_WALL_FILTER, v[40]); setP(MODE_C, PARAM_FREQ, v[41]);
    setP(MODE_PW, PARAM_FREQ, v[42]); setP(MODE_PW, PARAM_DR, v[43]); setP(MODE_PW, PARAM_GRAY_MAP, v[44]);
    setP(MODE_PW, PARAM_PRF, v[45]); setP(MODE_PW, PARAM_CYCLE_NUM, v[46]);
    setP(MODE_PW, PARAM_DECIMATION, v[47]); setP(MODE_PW, PARAM_GATE_NUM_PW, v[48]);
    setP(MODE_PW, PARAM_GATE_ANGLE_PW, v[49]); setP(MODE_PW, PARAM_ENSEMBLE_PW, v[50]);
    setP(MODE_M, PARAM_GAIN, v[55]); setP(MODE_M, PARAM_DR, v[56]); setP(MODE_M, PARAM_PRF, v[58]);
    setP(MODE_B, PARAM_SPATIAL_COMPOUNDING, v[61]); setP(MODE_B, PARAM_MULTI_FOCUS, v[63]);
    setP(MODE_B, PARAM_MULTI_FOCUS_POINT, v[65]);
}

void initPresets() {  // mu held; the probe's factory presets
    if (!presets.empty()) return;
    std::vector<float> base(66, 0.0f);
    // defaults of every parameter in the list, then per preset depth / frequency / gain
    base[0] = 4.0f; base[1] = 7.5f; base[2] = 10.0f; base[3] = 25; base[4] = 50; base[5] = 1; base[6] = 60;
    base[8] = 1; base[9] = 20; base[10] = 1; base[11] = 2;
    for (int i = 0; i < 12; i++) base[13 + i] = 50;
    base[25] = 128; base[26] = 2; base[27] = 40; base[28] = 7.5f;
    base[29] = 10; base[30] = 6; base[31] = 2; base[32] = 2.0f; base[33] = 2; base[34] = 0; base[35] = 1;
    base[39] = 10; base[40] = 3; base[41] = 5.0f;
    base[42] = 5.0f; base[43] = 50; base[45] = 3.0f; base[46] = 8; base[47] = 2; base[48] = 2; base[50] = 128;
    base[51] = 1.0f; base[52] = 1.0f; base[53] = 7.9f;
    base[55] = 50; base[56] = 60; base[58] = 1.0f; base[65] = 2;
    struct P { int part, setting; const char *title, *icon; float depth, freq, gain; };
    const P list[] = {
        {4914, 1, "Superficial", "preset_superficial", 3.0f, 10.0f, 25},
        {4915, 2, "MSK", "preset_msk", 4.0f, 7.5f, 28},
        {4917, 3, "Carotid", "preset_carotid", 4.0f, 7.5f, 30},
        {4912, 4, "Thyroid", "preset_thyroid", 4.0f, 10.0f, 26},
        {4911, 5, "Peripheral Vessels", "preset_peripheral_vessels", 5.0f, 7.5f, 30},
        {4913, 6, "Breast", "preset_breast", 5.0f, 10.0f, 27},
        {4916, 7, "Nerve", "preset_nerve", 3.0f, 10.0f, 24},
        {4918, 8, "Lung", "preset_lung", 8.0f, 5.0f, 32},
        {4706, 9, "OB Mid Late", "preset_ob_mid_late", 8.0f, 5.0f, 30},  // obstetric part (UIFeature.isOBMidLate)
        {2104, 10, "Cardiac", "preset_cardiac", 8.0f, 5.0f, 30},          // cardiac part (UIFeature.isCardiac)
        {804901, 11, "Medium canine", "preset_middlecanine", 6.0f, 7.5f, 30},  // veterinary OB parts:
        {804903, 12, "Feline", "preset_feline", 5.0f, 7.5f, 30},               // UIFeature.isOBCanine,
        {804906, 13, "Bovine", "preset_bovine", 8.0f, 5.0f, 30},               // isOBFeline, isOBBovine
    };
    for (const P &p : list) {
        std::vector<float> v = base;
        v[0] = p.depth; v[1] = p.freq; v[3] = p.gain;
        presets.push_back({p.part, PROBE_TYPE, p.setting, p.title, p.icon, v});
    }
}

int nextCustomId() {  // mu held
    int maxId = 10000;
    for (const Preset &p : presets) if (p.settingId > 10000 && p.settingId <= 12000) maxId = std::max(maxId, p.settingId);
    return maxId + 1;
}

// ---- colour maps (256 entries of A, R, G, B) ----
std::vector<float> colorMap(int m) {
    std::vector<float> f(1024);
    for (int i = 0; i < 256; i++) {
        float a = 255, r, g, b;
        if (m == MODE_C || m == MODE_PW) {  // velocity: blue (away) .. transparent .. red (toward)
            if (i < 128) { r = 0; g = (127 - i) * 0.8f; b = 255 - i; }
            else { r = 127 + (i - 128); g = (i - 128) * 0.8f; b = 0; }
            if (i == 127 || i == 128) a = 0;
        } else if (m == MODE_PD) {  // power: dark red .. orange .. yellow
            r = std::min(255.0f, 80 + i * 0.7f); g = i * 0.75f; b = i * 0.1f; a = i == 0 ? 0 : 255;
        } else {
            r = g = b = (float) i;
        }
        f[i * 4] = a; f[i * 4 + 1] = r; f[i * 4 + 2] = g; f[i * 4 + 3] = b;
    }
    return f;
}

uint32_t argb(int a, int r, int g, int b) {
    auto c = [](int v) { return (uint32_t) std::max(0, std::min(255, v)); };
    return (c(a) << 24) | (c(r) << 16) | (c(g) << 8) | c(b);
}

// ---- the generated image ----
float hash3(int x, int y, int z) {
    uint32_t h = (uint32_t) x * 374761393u + (uint32_t) y * 668265263u + (uint32_t) z * 2147483647u;
    h = (h ^ (h >> 13)) * 1274126177u;
    h ^= h >> 16;
    return (h & 0xFFFF) / 65535.0f;
}

// Echo amplitude at a point of the simulated tissue (lateral / axial millimetres) at frame n.
float tissue(float xMm, float yMm, uint64_t n, float *flow) {
    float breathe = 0.3f * std::sin((float) n / 10.0f);
    float y = yMm + breathe;
    float v = 0.30f + 0.45f * hash3((int) std::floor(xMm * 2.5f), (int) std::floor(y * 4.0f), 1);
    if (y < 1.2f) v = 0.95f;                                         // skin
    float fr = y / 10.0f - std::floor(y / 10.0f);
    if (y > 5 && (fr < 0.03f || fr > 0.97f)) v = 1.0f;               // a fascia every 10 mm
    float cx = APERTURE_MM / 2, cy = 25.0f;
    float r = 5.0f + 0.6f * std::sin(2.0f * (float) M_PI * (float) n / 25.0f);  // pulsing vessel
    float d = std::sqrt((xMm - cx) * (xMm - cx) + (y - cy) * (y - cy));
    if (flow) *flow = 0;
    if (d < r) {
        v = 0.04f;
        if (flow) *flow = (1.0f - (d / r) * (d / r)) * std::sin(2.0f * (float) M_PI * (float) n / 20.0f);
    } else if (d < r + 0.8f) {
        v = 0.9f;                                                    // vessel wall
    } else if (std::fabs(xMm - cx) < r && y > cy) {
        v *= 1.25f;                                                  // enhancement behind it
    }
    return v;
}

// gain: 1 is the middle of the mode's gain range
uint8_t grey(const Snapshot &s, float xMm, float yMm, float gain, uint64_t n, float *flow) {
    float v = tissue(xMm, yMm, n, flow);
    float depthMm = s.depthCm * 10.0f;
    int seg = std::min(11, std::max(0, (int) (yMm / depthMm * 12.0f)));
    v *= std::exp(-0.02f * yMm) * 2.0f * s.tgc[seg] * gain * 1.6f;
    v = 0.5f + (v - 0.5f) * (s.dr / 60.0f);
    return (uint8_t) std::max(0.0f, std::min(255.0f, v * 255.0f));
}

// B (and C/PD overlay) image of snapshot s at frame n, into w x h pixels.
void renderImage(const Snapshot &s, uint64_t n, int w, int h, std::vector<uint32_t> &out) {
    out.assign((size_t) w * h, 0xFF000000u);
    float depthMm = s.depthCm * 10.0f;
    int nw = displayWidth(s.depthCm);
    float sx = (float) w / nw, sy = (float) h / DISPLAY_H;
    bool colour = s.mode == MODE_C || s.mode == MODE_PD;
    float rx0 = s.roi[0] * sx, ry0 = s.roi[1] * sy, rx1 = s.roi[2] * sx, ry1 = s.roi[3] * sy;
    float thr = 0.25f - 0.06f * s.sens;
    for (int y = 0; y < h; y++) {
        float yMm = (y + 0.5f) / h * depthMm;
        for (int x = 0; x < w; x++) {
            int xs = s.mirror ? w - 1 - x : x;
            float xMm = (xs + 0.5f) / w * APERTURE_MM;
            float flow = 0;
            uint8_t g = grey(s, xMm, yMm, s.gainB / 25.0f, n, colour ? &flow : nullptr);  // B gain 0..50
            uint32_t c = argb(255, g, g, g);
            if (colour && x >= rx0 && x < rx1 && y >= ry0 && y < ry1 && std::fabs(flow) > thr) {
                float a = std::min(1.0f, std::fabs(flow));
                if (s.mode == MODE_PD) c = argb(255, (int) (120 + 135 * a), (int) (190 * a), (int) (25 * a));
                else if (flow > 0) c = argb(255, (int) (127 + 128 * a), (int) (100 * a), 0);
                else c = argb(255, 0, (int) (100 * a), (int) (127 + 128 * a));
            }
            out[(size_t) y * w + x] = c;
        }
    }
}

// M-mode sweep: time to the right (one column per frame, as the app's M time scale takes it), depth down, along the M line.
void renderM(const Snapshot &s, uint64_t n, int w, int h, std::vector<uint32_t> &out) {
    out.assign((size_t) w * h, 0xFF000000u);
    float depthMm = s.depthCm * 10.0f;
    float xMm = (s.mLine + 0.5f) * PITCH_MM;
    for (int x = 0; x < w; x++) {
        long back = (long) (w - 1 - x);
        if ((long) n - back < 0) continue;
        uint64_t t = n - back;
        for (int y = 0; y < h; y++) {
            uint8_t g = grey(s, xMm, (y + 0.5f) / h * depthMm, s.gainM / 50.0f, t, nullptr);  // M gain 0..100
            out[(size_t) y * w + x] = argb(255, g, g, g);
        }
    }
}

// Spectral Doppler envelope (0..1) of PW column t: 72 beats per minute.
float pwEnvelope(uint64_t t) {
    float colsPerBeat = PW_COLS_PER_S * 60.0f / 72.0f;
    float ph = std::fmod((float) t, colsPerBeat) / colsPerBeat;
    float p = ph < 0.3f ? std::sin((float) M_PI * ph / 0.3f) : 0.15f * std::exp(-(ph - 0.3f) * 3.0f);
    return 0.2f + 0.75f * p;
}

// VTI trace of the frozen PW spectrum: the points the user traces, in the coordinates of the
// PW view (whose size VTI_ENV gives), kept one per column and sorted by x as the view keeps them.
std::vector<std::pair<float, float>> vtiPts;
float vtiCanvas[2] = {0, 0};

// Velocity time integral (cm) of the trace: the spectrum's full height spans twice the maximum
// speed (Nyquist over the cosine of the gate angle) with zero on the baseline, and the view's
// width spans the PW buffer's columns at PW_COLS_PER_S. Trapezoids of |v| between the points.
float vtiOfTrace() {  // mu held
    float w = vtiCanvas[0], h = vtiCanvas[1];
    if (vtiPts.size() < 2 || w <= 0 || h <= 0) return 0;
    float vmax = maxSpeedCmS(getP(MODE_PW, PARAM_PRF), getP(MODE_PW, PARAM_FREQ))
                 / std::cos(getP(MODE_PW, PARAM_GATE_ANGLE_PW) * (float) M_PI / 180.0f);
    float cmsPerPx = 2 * vmax / h;
    float base = pwReverse ? h * baselinePW / 100.0f : h * (1 - baselinePW / 100.0f);
    float secPerPx = getP(MODE_PW, PARAM_PW_WIDTH) / w / PW_COLS_PER_S;
    float sum = 0;
    for (size_t i = 1; i < vtiPts.size(); i++) {
        float v0 = std::fabs(base - vtiPts[i - 1].second) * cmsPerPx, v1 = std::fabs(base - vtiPts[i].second) * cmsPerPx;
        sum += (v0 + v1) / 2 * (vtiPts[i].first - vtiPts[i - 1].first) * secPerPx;
    }
    return sum;
}

// Speed (cm/s) of the envelope of PW column c: the height drawn above (reversed: below) its
// baseline, the spectrum's full height spanning twice the maximum speed (as vtiOfTrace).
float pwSpeed(const PwCol &c) {  // mu held
    float vmax = maxSpeedCmS(getP(MODE_PW, PARAM_PRF), getP(MODE_PW, PARAM_FREQ))
                 / std::cos(getP(MODE_PW, PARAM_GATE_ANGLE_PW) * (float) M_PI / 180.0f);
    return 2 * vmax * (1.0f - c.baseline / 100.0f) * pwEnvelope(c.t);
}

// PW spectrum of the columns [first, first + w) of the PW history, with the envelope line over
// its peaks when `envelope`.
void renderPW(uint64_t first, int w, int h, std::vector<uint32_t> &out, bool envelope) {  // mu held
    out.assign((size_t) w * h, 0xFF000000u);
    uint64_t oldest = pwCols.empty() ? 0 : pwCols.front().t;
    for (int x = 0; x < w; x++) {
        uint64_t t = oldest + first + x;
        if (pwCols.empty() || t > pwCols.back().t) break;
        const PwCol &c = pwCols[(size_t) (t - oldest)];
        int base = (int) (h * (1.0f - c.baseline / 100.0f));
        if (c.reverse) base = h - 1 - base;
        float env = pwEnvelope(t);
        int top = (int) ((c.reverse ? (h - base) : base) * env);
        for (int k = 0; k < top; k++) {
            int y = c.reverse ? base + k : base - k;
            if (y < 0 || y >= h) break;
            float a = (0.55f + 0.45f * hash3((int) t, k, 7)) * (1.0f - 0.6f * k / (float) std::max(1, top));
            int g = (int) (255 * a * c.gain / 50.0f);
            out[(size_t) y * w + x] = argb(255, g, g, g);
        }
        if (base >= 0 && base < h) out[(size_t) base * w + x] = argb(255, 255, 255, 255);
        for (int k = 0; envelope && k < pwEnvelopeWidth; k++) {
            int y = (c.reverse ? base + top : base - top) + (c.reverse ? k : -k);
            if (y >= 0 && y < h) out[(size_t) y * w + x] = pwEnvelopeColor;
        }
    }
}

Snapshot snapshot() {  // mu held
    Snapshot s;
    s.mode = mode;
    s.depthCm = depthCm();
    s.gainB = getP(MODE_B, PARAM_GAIN); s.gainM = getP(MODE_M, PARAM_GAIN); s.gainPW = getP(MODE_PW, PARAM_GAIN);
    s.dr = std::max(1.0f, getP(MODE_B, PARAM_DR));
    std::vector<float> t = tgcOf(MODE_B);
    for (int i = 0; i < 12; i++) s.tgc[i] = t[i];
    s.mirror = bMirror;
    int w = displayWidth(s.depthCm);
    if (roi[0] < 0) { s.roi[0] = w * 0.3f; s.roi[1] = DISPLAY_H * 0.2f; s.roi[2] = w * 0.7f; s.roi[3] = DISPLAY_H * 0.7f; }
    else std::copy(roi, roi + 4, s.roi);
    s.sens = getP(MODE_C, PARAM_COLOR_SENSITIVITY);
    s.prfC = getP(MODE_C, PARAM_PRF); s.prfPW = getP(MODE_PW, PARAM_PRF);
    s.freqC = getP(MODE_C, PARAM_FREQ); s.freqPW = getP(MODE_PW, PARAM_FREQ);
    s.mLine = mLine; s.pwLine = pwLine; s.pwDepth = pwDepth; s.baseline = baselinePW; s.pwReverse = pwReverse;
    return s;
}

// ---- callbacks into LelJNI ----
void emit(JNIEnv *env, int group, int id, float aux) {
    jobject obj;
    jmethodID mid;
    {
        std::lock_guard<std::mutex> g(mu);
        obj = jniObj;
        mid = group == G_SYS ? midSys : group == G_INFO ? midInfo : midScan;
        if (debugLog) std::fprintf(stderr, "native-lib stand-in: event %d (%g)\n", id, aux);
    }
    if (!obj || !mid) return;
    env->CallVoidMethod(obj, mid, (jint) id, (jfloat) aux);
    if (env->ExceptionCheck()) {
        env->ExceptionDescribe();
        env->ExceptionClear();
    }
}

void post(int delayMs, std::function<void(JNIEnv *)> fn) {
    std::lock_guard<std::mutex> g(qmu);
    queue.push_back({Clock::now() + std::chrono::milliseconds(delayMs), qseq++, std::move(fn)});
    qcv.notify_all();
}
void postEvent(int delayMs, int group, int id, float aux) {
    post(delayMs, [=](JNIEnv *env) { emit(env, group, id, aux); });
}

void workerLoop(uint64_t gen);

// The kernel thread is never joined: a stop (which may come from one of its own callbacks)
// bumps the generation, and a thread of an older generation leaves at its next turn.
void startWorker() {
    std::lock_guard<std::mutex> g(qmu);
    if (workerRunning) return;
    workerRunning = true;
    std::thread(workerLoop, ++workerGen).detach();
}

void stopWorkerThread() {
    std::lock_guard<std::mutex> g(qmu);
    workerRunning = false;
    workerGen++;
    queue.clear();
    qcv.notify_all();
}

void sendInfo(JNIEnv *env) {
    int b, tC;
    {
        std::lock_guard<std::mutex> g(mu);
        b = battery; tC = temperature;
    }
    emit(env, G_INFO, ON_BATTERY_LEVEL_UPDATE, (float) b);
    emit(env, G_INFO, ON_TEMPERATURE_UPDATE, (float) tC);
}

// One frame of the live scan: keep it in the cine buffer, then tell the app.
void produceFrame(JNIEnv *env) {
    int m;
    {
        std::lock_guard<std::mutex> g(mu);
        if (!live) return;
        frameNo++;
        cine.push_back({frameNo, snapshot()});
        while ((int) cine.size() > CINE_MAX) cine.pop_front();
        m = mode;
        if (m == MODE_PW) {
            float fps = std::max(1.0f, getP(MODE_B, PARAM_FRAME_RATE));
            int cols = std::max(1, (int) std::lround(PW_COLS_PER_S / fps));
            for (int i = 0; i < cols; i++) {
                pwCols.push_back({pwCount++, getP(MODE_PW, PARAM_GAIN), baselinePW, pwReverse});
                while ((int) pwCols.size() > PW_HISTORY) pwCols.pop_front();
            }
            if (directBuf && directCap >= 4) {
                // PW audio: a ring of 16-bit stereo PCM frames in native order (left towards the
                // probe, right away from it) at the PRF as sample rate, the Doppler tone of the
                // latest column; audioFrame is the write position LelGetPWbufferImage returns.
                float rate = getP(MODE_PW, PARAM_PRF) * 1000.0f;
                float f = 150.0f + 900.0f * pwEnvelope(pwCount) * getP(MODE_PW, PARAM_PRF) / 3.0f;
                long ring = (long) (directCap / 4);
                int samples = (int) std::min<long>(ring - 1, (long) (rate / fps));
                int16_t *pcm = (int16_t *) directBuf;
                for (int i = 0; i < samples; i++) {
                    int16_t v = (int16_t) (6000.0f * std::sin(2.0f * (float) M_PI * f * (float) audioFrame / rate));
                    long at = audioFrame % ring;
                    pcm[at * 2] = pwReverse ? 0 : v;
                    pcm[at * 2 + 1] = pwReverse ? v : 0;
                    audioFrame++;
                }
            }
        }
    }
    emit(env, G_SCAN, ON_NEW_RAW_IMAGE_READY, 0);
    if (m == MODE_PW) emit(env, G_SCAN, ON_NEW_PW_READY, 0);
}

void workerLoop(uint64_t gen) {
    JNIEnv *env = nullptr;
    JavaVMAttachArgs args{JNI_VERSION_1_6, (char *) "probe-kernel", nullptr};
    if (vm->AttachCurrentThreadAsDaemon((void **) &env, &args) != JNI_OK) return;
    Clock::time_point nextFrame = Clock::now(), nextInfo = Clock::now() + std::chrono::seconds(10);
    Clock::time_point lastFrame;
    bool hadFrame = false;
    for (;;) {
        bool isLive, isConnected;
        float fps;
        {
            std::lock_guard<std::mutex> g(mu);
            isLive = live; isConnected = connected;
            fps = getP(mode == MODE_C || mode == MODE_PD ? MODE_C : MODE_B, PARAM_FRAME_RATE);
        }
        fps = std::max(1.0f, std::min(30.0f, fps));
        std::chrono::milliseconds period((int) (1000 / fps));
        std::function<void(JNIEnv *)> job;
        bool frame = false, info = false;
        {
            std::unique_lock<std::mutex> lk(qmu);
            if (gen != workerGen) break;
            Clock::time_point now = Clock::now();
            if (!isLive) nextFrame = now + period;
            Clock::time_point wake = now + std::chrono::milliseconds(200);
            if (isLive) wake = std::min(wake, nextFrame);
            if (isConnected) wake = std::min(wake, nextInfo);
            auto first = std::min_element(queue.begin(), queue.end(), [](const Task &a, const Task &b) {
                return a.due < b.due || (a.due == b.due && a.seq < b.seq);
            });
            if (first != queue.end()) wake = std::min(wake, first->due);
            if (now < wake) {
                qcv.wait_until(lk, wake);
                continue;
            }
            if (first != queue.end() && first->due <= now) {
                job = std::move(first->fn);
                queue.erase(first);
            } else if (isLive && nextFrame <= now) {
                frame = true;
                nextFrame += period;
                if (nextFrame < now) nextFrame = now;
            } else if (isConnected && nextInfo <= now) {
                info = true;
                nextInfo = now + std::chrono::seconds(10);
            }
        }
        if (job) job(env);
        if (frame) {
            Clock::time_point now = Clock::now();
            if (hadFrame) {
                double dt = std::chrono::duration<double>(now - lastFrame).count();
                std::lock_guard<std::mutex> g(mu);
                fpsMeasured = dt > 0 ? 1.0 / dt : 0;
                frameStats++;
                double d = dt - frameMean;
                frameMean += d / frameStats;
                frameM2 += d * (dt - frameMean);
            }
            lastFrame = now;
            hadFrame = true;
            produceFrame(env);
        }
        if (info) sendInfo(env);
    }
    vm->DetachCurrentThread();
}

int sysPropInt(JNIEnv *env, const char *name, int def) {
    jclass sys = env->FindClass("java/lang/System");
    if (!sys) { env->ExceptionClear(); return def; }
    jmethodID gp = env->GetStaticMethodID(sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (jstring) env->CallStaticObjectMethod(sys, gp, env->NewStringUTF(name));
    if (env->ExceptionCheck()) { env->ExceptionClear(); return def; }
    if (!v) return def;
    std::string s = jstr(env, v);
    try { return (int) std::stol(s, nullptr, 0); } catch (...) { return def; }
}

// Emits the event that a parameter change is answered with.
int setEvent(int m, int id) {
    switch (id) {
        case PARAM_FREQ: return ON_FREQ_SET;
        case PARAM_DEPTH: return ON_DEPTH_SET;
        case PARAM_PRF: return ON_COLORPRF_SET;
        case PARAM_COLOR_SENSITIVITY: return ON_COLORSENSITIVITY_SET;
        case PARAM_COLOR_ANGLE: return ON_COLORANGLE_SET;
        case PARAM_COMPOUND_NUM: return ON_COMPOUNDNUMBMODE_SET;
        case PARAM_CYCLE_NUM: return m == MODE_PW ? ON_CYCLENUMPWMODE_SET : (m == MODE_C || m == MODE_PD) ? ON_CYCLENUMCMODE_SET : ON_CYCLENUMBMODE_SET;
        case SYS_FREEZE_TIMER: return ON_FREEZETIMER_SET;
        case PARAM_FRAME_RATE: return (m == MODE_C || m == MODE_PD) ? ON_FRAMERATECMODE_SET : ON_FRAMERATEBMODE_SET;
        case PARAM_DECIMATION: return m == MODE_PW ? ON_DECIMATION_PW_SET : 0;
        case PARAM_GATE_NUM_PW: return ON_GATE_PW_SET;
        case PARAM_ENSEMBLE_PW: return ON_ENSEMBLE_PW_SET;
        case PARAM_VOLTAGE: return ON_VOLTAGE_SET;
        case PARAM_AUTO_ADJUST_IQ: return ON_IQ_SCAN;  // carries the new state
        default: return 0;
    }
}

void setParam(int m, int id, float value) {
    int ev = 0;
    float aux = value;
    {
        std::lock_guard<std::mutex> g(mu);
        if (id == SYS_FEATURE_TYPE_ARRAY) return;
        if (id == PARAM_FOCUS_BMODE && value >= 10000) value -= 10000;  // "force" offset
        bool ok = true;
        if (id == PARAM_DEPTH) {  // depth is one for all modes, within the probe's range
            std::vector<float> l = optionList(MODE_B, PARAM_DEPTH);
            ok = value >= l.front() - 1e-3f && value <= l.back() + 1e-3f;
            m = MODE_B;
        }
        if (ok) {
            setP(m, id, value);
            if (id == PARAM_GAIN && m == MODE_B) setP(MODE_C, PARAM_GAIN, value);
        }
        // The app's reconnect status: while it is set, the settings of that moment are held for the reconnect.
        if (id == SYS_APP_STATUS_RECONNECT && value == 0) arrays.erase(key(m, id));
        else if (id == SYS_APP_STATUS_RECONNECT && !arrays.count(key(m, id))) arrays[key(m, id)] = currentParas();
        ev = !connected ? 0 : ok ? setEvent(m, id) : ON_DEPTH_SET_ERROR;
    }
    if (ev) postEvent(0, G_SCAN, ev, aux);
}

std::vector<float> paramArray(int m, int id) {  // mu held
    if (id == PARAM_TGC_ARRAY) return tgcOf(m);
    auto it = arrays.find(key(m, id));
    if (it != arrays.end()) return it->second;
    if (id == SYS_COLOR_MAP_ARRAY) return colorMap(m);
    if (id == SYS_APP_STATUS_RECONNECT) return currentParas();
    return optionList(m, id);
}

jfloatArray newFloats(JNIEnv *env, const std::vector<float> &v) {
    jfloatArray a = env->NewFloatArray((jsize) v.size());
    if (a && !v.empty()) env->SetFloatArrayRegion(a, 0, (jsize) v.size(), v.data());
    return a;
}

}  // namespace

// ---------------------------------------------------------------------------------------------
// shared helpers (kernel.h)

std::string jstr(JNIEnv *env, jstring s) {
    if (!s) return "";
    const jchar *c = env->GetStringChars(s, nullptr);
    jsize n = env->GetStringLength(s);
    std::string out;
    for (jsize i = 0; i < n; i++) {
        uint32_t cp = c[i];
        if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000) {
            cp = 0x10000 + ((cp - 0xD800) << 10) + (c[i + 1] - 0xDC00);
            i++;
        }
        if (cp < 0x80) out += (char) cp;
        else if (cp < 0x800) { out += (char) (0xC0 | (cp >> 6)); out += (char) (0x80 | (cp & 0x3F)); }
        else if (cp < 0x10000) { out += (char) (0xE0 | (cp >> 12)); out += (char) (0x80 | ((cp >> 6) & 0x3F)); out += (char) (0x80 | (cp & 0x3F)); }
        else { out += (char) (0xF0 | (cp >> 18)); out += (char) (0x80 | ((cp >> 12) & 0x3F)); out += (char) (0x80 | ((cp >> 6) & 0x3F)); out += (char) (0x80 | (cp & 0x3F)); }
    }
    env->ReleaseStringChars(s, c);
    return out;
}

jstring jnew(JNIEnv *env, const std::string &s) {
    std::vector<jchar> u;
    for (size_t i = 0; i < s.size();) {
        unsigned char c = (unsigned char) s[i];
        uint32_t cp;
        int len;
        if (c < 0x80) { cp = c; len = 1; }
        else if ((c >> 5) == 6) { cp = c & 0x1F; len = 2; }
        else if ((c >> 4) == 14) { cp = c & 0x0F; len = 3; }
        else if ((c >> 3) == 30) { cp = c & 0x07; len = 4; }
        else { cp = 0xFFFD; len = 1; }
        if (i + len > s.size()) { cp = 0xFFFD; len = 1; }
        else for (int k = 1; k < len; k++) cp = (cp << 6) | ((unsigned char) s[i + k] & 0x3F);
        i += len;
        if (cp >= 0x10000) { cp -= 0x10000; u.push_back((jchar) (0xD800 + (cp >> 10))); u.push_back((jchar) (0xDC00 + (cp & 0x3FF))); }
        else u.push_back((jchar) cp);
    }
    return env->NewString(u.data(), (jsize) u.size());
}

std::vector<std::string> jstrs(JNIEnv *env, jobjectArray arr) {
    std::vector<std::string> v;
    if (!arr) return v;
    jsize n = env->GetArrayLength(arr);
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) env->GetObjectArrayElement(arr, i);
        v.push_back(jstr(env, s));
        if (s) env->DeleteLocalRef(s);
    }
    return v;
}

jobjectArray jnewStrs(JNIEnv *env, const std::vector<std::string> &v) {
    jclass cls = env->FindClass("java/lang/String");
    jobjectArray a = env->NewObjectArray((jsize) v.size(), cls, nullptr);
    for (size_t i = 0; i < v.size(); i++) {
        jstring s = jnew(env, v[i]);
        env->SetObjectArrayElement(a, (jsize) i, s);
        env->DeleteLocalRef(s);
    }
    return a;
}

bool bitmapSize(JNIEnv *env, jobject bmp, int &w, int &h) {
    if (!bmp) return false;
    jclass cls = env->GetObjectClass(bmp);
    w = env->CallIntMethod(bmp, env->GetMethodID(cls, "getWidth", "()I"));
    h = env->CallIntMethod(bmp, env->GetMethodID(cls, "getHeight", "()I"));
    return !env->ExceptionCheck() && w > 0 && h > 0;
}

bool bitmapRead(JNIEnv *env, jobject bmp, int &w, int &h, std::vector<uint32_t> &px) {
    if (!bitmapSize(env, bmp, w, h)) return false;
    jintArray a = env->NewIntArray(w * h);
    jclass cls = env->GetObjectClass(bmp);
    env->CallVoidMethod(bmp, env->GetMethodID(cls, "getPixels", "([IIIIIII)V"), a, 0, w, 0, 0, w, h);
    if (env->ExceptionCheck()) return false;
    px.resize((size_t) w * h);
    env->GetIntArrayRegion(a, 0, w * h, (jint *) px.data());
    env->DeleteLocalRef(a);
    return true;
}

bool bitmapWrite(JNIEnv *env, jobject bmp, const std::vector<uint32_t> &px, int w, int h) {
    jintArray a = env->NewIntArray(w * h);
    if (!a) return false;
    env->SetIntArrayRegion(a, 0, w * h, (const jint *) px.data());
    jclass cls = env->GetObjectClass(bmp);
    env->CallVoidMethod(bmp, env->GetMethodID(cls, "setPixels", "([IIIIIII)V"), a, 0, w, 0, 0, w, h);
    env->DeleteLocalRef(a);
    return !env->ExceptionCheck();
}

std::string kernelProbeName() { return PROBE_NAME; }
std::string kernelProbeSerial() { return PROBE_SERIAL; }
std::string kernelCVersion() { return C_VERSION; }
std::string kernelBuildFlavor() {
    std::lock_guard<std::mutex> g(mu);
    auto it = strs.find((long) STR_BUILD_FLAVOR * 100);
    return it == strs.end() ? std::string() : it->second;
}

// ---------------------------------------------------------------------------------------------
// natives

#define LEL(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_bradatra_leltekultrasound_LelJNI_##name

extern "C" JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

// -- version / identity: what LelJNI.getJniInstance compares with the app --
LEL(jstring, LelGetCVersion)(JNIEnv *env, jclass) { return env->NewStringUTF(C_VERSION); }
LEL(jint, LelGetEventSum)(JNIEnv *, jclass) { return ON_SYSTEM_MAX + ON_INFO_MAX + ON_SCAN_MAX; }
LEL(jint, LelGetParamIdMAX)(JNIEnv *, jclass) {
    return ParamId_MAX * 3 + SysOptId_MAX * 4 + RDId_MAX * 5 + STR_ID_MAX * 6;
}

LEL(void, setJniRef)(JNIEnv *env, jclass, jobject obj) {
    std::lock_guard<std::mutex> g(mu);
    if (!obj || (jniObj && env->IsSameObject(jniObj, obj))) return;
    // a reference the kernel thread may still be using is not deleted, only replaced
    jniObj = env->NewGlobalRef(obj);
    jclass cls = env->GetObjectClass(obj);
    midSys = env->GetMethodID(cls, "onCallbackSysJNI", "(IF)V");
    midInfo = env->GetMethodID(cls, "onCallbackInfoJNI", "(IF)V");
    midScan = env->GetMethodID(cls, "onCallbackScanJNI", "(IF)V");
}

LEL(jboolean, LelCheckKernelIsNull)(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> g(mu);
    return !kernelUp;
}

LEL(void, showDebugLog)(JNIEnv *, jobject, jboolean on) {
    std::lock_guard<std::mutex> g(mu);
    debugLog = on;
}

// -- kernel life cycle and connection --
LEL(void, LelInitializeJNI)(JNIEnv *env, jobject, jstring path) {
    {
        std::lock_guard<std::mutex> g(mu);
        if (path) workDir = jstr(env, path);
        kernelUp = true;
        initPresets();
    }
    startWorker();
    postEvent(30, G_SYS, ON_INITIALIZED, 0);
}

LEL(void, LelSetWorkDir)(JNIEnv *env, jobject, jstring dir) {
    std::lock_guard<std::mutex> g(mu);
    workDir = jstr(env, dir);
}

LEL(jboolean, LelIsDBNeedUpdate)(JNIEnv *, jobject) { return JNI_FALSE; }

LEL(void, LelConnectJNI)(JNIEnv *env, jobject, jint fd, jbyte usage, jboolean, jint, jint ch24, jint ch5,
                         jstring ssid, jint, jboolean) {
    int rev = sysPropInt(env, "standin.probe.fpgaRev", -1);
    int bat = sysPropInt(env, "standin.probe.battery", -1);
    // USB: any handle of an opened connection (Robolectric's UsbDeviceConnection reports fd 0).
    bool ok = usage == WIFI_USAGE || (usage == LINUX_USB_USAGE && fd >= 0);
    bool fpgaUpdate;
    {
        std::lock_guard<std::mutex> g(mu);
        connectSsid = jstr(env, ssid);
        overWiFi = usage == WIFI_USAGE;
        static int appliedRev = -1;  // a property value is taken once, so an update sticks
        if (rev >= 0 && rev != appliedRev) { fpgaRevProbe = rev; appliedRev = rev; }
        if (bat >= 0) battery = bat;
        if (ch24 > 0 && ch24 <= 13) wifiChannel = ch24;
        else if (ch5 > 14) wifiChannel = ch5;
        fpgaUpdate = fpgaRevProbe != FPGA_REV_BUNDLED && !doNotFpgaUpgrade;
        kernelUp = true;
        initPresets();
    }
    startWorker();
    if (!ok) {
        postEvent(20, G_SYS, ON_INITIALIZED_ERROR, 0);
        return;
    }
    post(40, [](JNIEnv *e) {
        { std::lock_guard<std::mutex> g(mu); connected = true; modeReported = false; mode = MODE_B; }
        emit(e, G_SCAN, ON_CONNECTION_SUCCESS, 1);
    });
    if (fpgaUpdate) {
        postEvent(80, G_SYS, ON_INITIALIZED_FPGA_SPI_TRIGGER, 0);
        return;
    }
    const int steps[] = {5, 20, 40, 60, 80, 100};
    int t = 80;
    for (int p : steps) {
        post(t, [p](JNIEnv *e) {
            if (p == 5) { std::lock_guard<std::mutex> g(mu); probeKnown = true; }
            emit(e, G_SYS, ON_INITIALIZED_PROBE_SET, (float) p);
            if (p == 100) sendInfo(e);
        });
        t += 60;
    }
}

LEL(void, LelReConnectInScan)(JNIEnv *, jobject, jboolean) {
    bool ok;
    {
        std::lock_guard<std::mutex> g(mu);
        ok = kernelUp && probeKnown;
        if (ok) connected = true;
    }
    postEvent(100, G_SCAN, ON_RECONNECT_END, ok ? 1.0f : 0.0f);
}

// Ends the session: the imaging parameters go back to the probe's defaults; system settings,
// strings and the presets stay.
LEL(void, LelTerminationJNI)(JNIEnv *, jobject) {
    stopWorkerThread();
    std::lock_guard<std::mutex> g(mu);
    kernelUp = connected = probeKnown = live = false;
    fpgaProgress = -1;
    for (auto it = params.begin(); it != params.end();) it = it->first % 1000 < ParamId_MAX ? params.erase(it) : std::next(it);
    for (auto it = arrays.begin(); it != arrays.end();) it = it->first % 1000 < ParamId_MAX ? arrays.erase(it) : std::next(it);
    cine.clear();
    pwCols.clear();
    roi[0] = -1;
    baselinePW = 50;
    pwReverse = pwEnvelopeLine = false;
}

LEL(void, LelCloseFileIO)(JNIEnv *, jobject) {}
LEL(void, LelResetTableLoad)(JNIEnv *, jobject) {}
LEL(void, LelDetachSysThread2)(JNIEnv *, jobject) {}

LEL(jint, LelGetProbeTypeJNI)(JNIEnv *, jobject, jboolean) {
    std::lock_guard<std::mutex> g(mu);
    return probeKnown ? PROBE_TYPE : 0;
}

LEL(jstring, LelGetProbeUniqueID)(JNIEnv *env, jobject) {
    return env->NewStringUTF((std::string(PROBE_NAME) + "-" + PROBE_SERIAL).c_str());
}
LEL(jstring, LelGetFPGAID)(JNIEnv *env, jclass) { return env->NewStringUTF("0049A00000000017"); }
LEL(jstring, LelGetSHA256ID)(JNIEnv *env, jclass) { return env->NewStringUTF("5A17000000000049"); }
LEL(jint, LelGetBoardID)(JNIEnv *, jclass) { return 0x10; }
LEL(jint, LelGetFeatureType)(JNIEnv *, jobject) { return 0; }

// -- licences: always refused --
LEL(jboolean, LelGetSoftwareLicenceAvailable)(JNIEnv *, jclass, jint) { return JNI_FALSE; }
// AI-assisted measure: its licence is refused too, so no model runs and each of the ten result
// slots (two lines' end points, the diastole and systole frames) holds the refusal code, which
// the app reads as an abnormal return (beyond +/-1000).
LEL(jintArray, aiInference)(JNIEnv *env, jclass, jstring, jstring, jobject, jobject, jobject, jobjectArray) {
    jintArray r = env->NewIntArray(10);
    std::vector<jint> refused(10, -1001);
    env->SetIntArrayRegion(r, 0, 10, refused.data());
    return r;
}

// -- Wi-Fi passphrase: the stand-in's own plain rule, documented here and hiding nothing:
//    the SSID written backwards followed by "-standin" (at most 63 bytes). --
LEL(jbyteArray, getPasswordByeArray)(JNIEnv *env, jclass, jstring ssid) {
    std::string s = jstr(env, ssid);
    std::reverse(s.begin(), s.end());
    s += "-standin";
    if (s.size() > 63) s.resize(63);
    jbyteArray a = env->NewByteArray((jsize) s.size());
    env->SetByteArrayRegion(a, 0, (jsize) s.size(), (const jbyte *) s.data());
    return a;
}

// -- battery, temperature, gauge --
LEL(jint, LelCheckBatteryCurrentLevel)(JNIEnv *, jobject) { std::lock_guard<std::mutex> g(mu); return battery; }
LEL(jint, LelCheckCurrentTemperature)(JNIEnv *, jobject) { std::lock_guard<std::mutex> g(mu); return temperature; }
LEL(jint, LelGetGaugeSOH)(JNIEnv *, jobject) { return 95; }
LEL(void, LelUpdateBatteryInfo)(JNIEnv *, jclass) {
    bool up;
    { std::lock_guard<std::mutex> g(mu); up = kernelUp; }
    if (up) post(0, sendInfo);
}
LEL(jfloat, LelGetSystemInfo)(JNIEnv *, jobject, jint id) {
    std::lock_guard<std::mutex> g(mu);
    return id == 0 ? (float) temperature : id == 1 ? (float) battery : 0.0f;
}
// raw battery reading: 20000 + 30 per percent
LEL(jstring, LelGetBurninigVbat)(JNIEnv *env, jclass) {
    std::lock_guard<std::mutex> g(mu);
    return env->NewStringUTF(std::to_string(20000 + 30 * battery).c_str());
}
// gauge readings: 2 voltage (mV), 3 current (mA), 6 power (W)
LEL(jstring, LelGetBurninigGaugeValue)(JNIEnv *env, jclass, jint what) {
    int b;
    bool l;
    { std::lock_guard<std::mutex> g(mu); b = battery; l = live; }
    int mv = 3500 + 7 * b, ma = l ? -900 : -150;
    char buf[32];
    if (what == 2) std::snprintf(buf, sizeof buf, "%d", mv);
    else if (what == 3) std::snprintf(buf, sizeof buf, "%d", ma);
    else if (what == 6) std::snprintf(buf, sizeof buf, "%.2f", mv * -ma / 1e6);
    else std::snprintf(buf, sizeof buf, "0");
    return env->NewStringUTF(buf);
}
LEL(void, LelSetFanLowerTemperature)(JNIEnv *, jobject, jint t) { std::lock_guard<std::mutex> g(mu); fanLow = t; }
LEL(void, LelSetFanUpperTemperature)(JNIEnv *, jobject, jint t) { std::lock_guard<std::mutex> g(mu); fanHigh = t; }
LEL(void, LelSetThermalThrottle)(JNIEnv *env, jobject, jstring s, jint idx) {
    std::lock_guard<std::mutex> g(mu);
    strs[(long) STR_THERMAL_THROTTLE_SETTING * 100 + idx] = jstr(env, s);
}

// -- Wi-Fi --
LEL(jint, LelGetWiFiChannel)(JNIEnv *, jobject) { std::lock_guard<std::mutex> g(mu); return wifiChannel; }
LEL(jboolean, LelSetWiFiChannel)(JNIEnv *, jobject, jint ch) {
    std::lock_guard<std::mutex> g(mu);
    for (int id : {SYS_2_4G_AVAILABLE_CHANNEL, SYS_5G_AVAILABLE_CHANNEL})
        for (float c : optionList(MODE_B, id))
            if ((int) c == ch) { wifiChannel = ch; return JNI_TRUE; }
    return JNI_FALSE;
}
// Only a probe connected over its own Wi-Fi has a channel to change.
LEL(jboolean, LelAllowSetWiFiChannel)(JNIEnv *, jclass) { std::lock_guard<std::mutex> g(mu); return connected && overWiFi; }
LEL(jint, LelGetWiFiVersion)(JNIEnv *, jclass) { return 0x00010011; }
LEL(jint, LelGetWiFiGeneration)(JNIEnv *, jclass) { return 1; }

// -- FPGA update: progress 0..100 over about 1.5 s, then the probe runs the bundled revision --
LEL(jint, LelGetFpgaRev)(JNIEnv *, jclass) { std::lock_guard<std::mutex> g(mu); return fpgaRevProbe; }
LEL(jint, LelFpgaSpiCurrentFPGARev)(JNIEnv *, jobject) { std::lock_guard<std::mutex> g(mu); return fpgaRevProbe; }
LEL(jint, LelFpgaSpiUpdateFPGARev)(JNIEnv *, jobject) { return FPGA_REV_BUNDLED; }
LEL(jboolean, LelFpgaSpiCheckGoldenLoaded)(JNIEnv *, jobject) { return JNI_FALSE; }
LEL(void, LelSetDoNotFPGAUpgrade)(JNIEnv *, jobject, jboolean v) { std::lock_guard<std::mutex> g(mu); doNotFpgaUpgrade = v; }
LEL(jint, LelFpgaSpiProgress)(JNIEnv *, jobject) { return fpgaProgress.load(); }
LEL(jint, LelFpgaSpiTrigger)(JNIEnv *, jobject) {
    {
        std::lock_guard<std::mutex> g(mu);
        if (!connected) return -1;
        if (fpgaProgress >= 0 && fpgaProgress < 100) return -2;  // already running
    }
    fpgaProgress = 0;
    for (int p = 1; p <= 100; p++) {
        post(15 * p, [p](JNIEnv *) {
            if (p == 100) {
                std::lock_guard<std::mutex> g(mu);
                fpgaRevProbe = FPGA_REV_BUNDLED;
                setP(MODE_B, SYS_FPGA_SPI_RELOAD_STATUS, 1);
            }
            fpgaProgress = p;
        });
    }
    return 0;
}

// -- timers and lab test --
LEL(jfloat, LelGetTimerGlobalCalInfo)(JNIEnv *, jclass, jint timer, jint item) {
    std::lock_guard<std::mutex> g(mu);
    if (timer != 0) return 0;  // timer 0: frame interval (count, mean s, standard deviation s)
    if (item == 1) return (float) frameStats;
    if (item == 2) return (float) frameMean;
    if (item == 3) return frameStats > 1 ? (float) std::sqrt(frameM2 / (frameStats - 1)) : 0.0f;
    return 0;
}
LEL(jboolean, LelGetLabTest)(JNIEnv *, jobject) { std::lock_guard<std::mutex> g(mu); return labTest; }
LEL(void, LelSetLabTest)(JNIEnv *, jobject, jboolean v) { std::lock_guard<std::mutex> g(mu); labTest = v; }
LEL(jboolean, LelGetLabStart)(JNIEnv *, jobject) { std::lock_guard<std::mutex> g(mu); return labStart; }
LEL(void, LelSetLabStart)(JNIEnv *, jobject, jboolean v) {
    std::lock_guard<std::mutex> g(mu);
    labStart = v;
    labStartTime = Clock::now();
    labStartFrame = frameNo;
}
// "total frames,error frames,elapsed seconds,mean frame time ms"
LEL(jstring, LelGetLabData)(JNIEnv *env, jclass) {
    std::lock_guard<std::mutex> g(mu);
    double secs = labStart ? std::chrono::duration<double>(Clock::now() - labStartTime).count() : 0;
    unsigned long frames = labStart ? (unsigned long) (frameNo - labStartFrame) : 0;
    char buf[96];
    std::snprintf(buf, sizeof buf, "%lu,0,%.3f,%.2f", frames, secs, frames ? secs * 1000.0 / frames : 0.0);
    return env->NewStringUTF(buf);
}

// -- registers (the engineering screen) --
LEL(jint, GetRegData)(JNIEnv *, jobject, jint addr, jint width) {
    std::lock_guard<std::mutex> g(mu);
    int v = regs.count(addr) ? regs[addr] : 0;
    return width == 1 ? (v & 0xFF) : width == 2 ? (v & 0xFFFF) : v;
}
LEL(jboolean, SetRegData)(JNIEnv *, jobject, jint addr, jint width, jint value) {
    std::lock_guard<std::mutex> g(mu);
    regs[addr] = width == 1 ? (value & 0xFF) : width == 2 ? (value & 0xFFFF) : value;
    return JNI_TRUE;
}

// -- parameters --
LEL(void, LelSetParam)(JNIEnv *, jobject, jint m, jint id, jfloat v) {
    if (id == PARAM_PW_MEASURE_VTI_POINT) {  // the view clears its trace
        std::lock_guard<std::mutex> g(mu);
        vtiPts.clear();
        return;
    }
    setParam(m, id, v);
}
LEL(void, LelSetParamSP)(JNIEnv *, jobject, jint m, jint id, jfloat v, jint uiEvent) {
    setParam(m, id, v);
    postEvent(30, G_SCAN, ON_UI_EVENT_DONE, (float) uiEvent);
}
LEL(jboolean, LelSetParamArray)(JNIEnv *env, jclass, jint m, jint id, jfloatArray v) {
    if (!v) return JNI_FALSE;
    std::vector<float> a(env->GetArrayLength(v));
    if (!a.empty()) env->GetFloatArrayRegion(v, 0, (jsize) a.size(), a.data());
    std::lock_guard<std::mutex> g(mu);
    if (id == PARAM_PW_MEASURE_VTI_ENV && a.size() >= 2) { vtiCanvas[0] = a[0]; vtiCanvas[1] = a[1]; }
    if (id == PARAM_PW_MEASURE_VTI_POINT && a.size() >= 2) {  // a traced point replaces those at or right of its column
        float x = a[0];
        vtiPts.erase(std::remove_if(vtiPts.begin(), vtiPts.end(), [x](const std::pair<float, float> &p) {
            return p.first > x || (int) p.first == (int) x; }), vtiPts.end());
        vtiPts.push_back({a[0], a[1]});
        return JNI_TRUE;
    }
    arrays[key(m, id)] = a;
    return JNI_TRUE;
}
static float readParam(int m, int id) {
    std::lock_guard<std::mutex> g(mu);
    switch (id) {
        case PARAM_TRUE_FRAME_RATE:
            return live && fpsMeasured > 0 ? (float) fpsMeasured : getP(m == MODE_C || m == MODE_PD ? MODE_C : MODE_B, PARAM_FRAME_RATE);
        case PARAM_GAIN_FOR_SHOW: return getP(m, PARAM_GAIN);
        case PARAM_QUERY_SYS_FOCUS: { float f = getP(MODE_B, PARAM_FOCUS_BMODE); return f == 4 ? 2 : f; }
        case PARAM_DECIMATION:
            if (m != MODE_PW) return (float) std::max(1, (int) std::lround(depthCm() / 2.0f));
            return getP(MODE_PW, PARAM_DECIMATION);
        case SYS_MAX_CUSTOM_PRESET_ID: return (float) nextCustomId();
        case PARAM_PW_MEASURE_VTI_POINT: return vtiOfTrace();
        case SYS_PROBE_MI: return 0.3f + getP(MODE_B, PARAM_VOLTAGE) / 100.0f;
        case SYS_PROBE_TI: return 0.1f + getP(MODE_B, PARAM_VOLTAGE) / 200.0f;
        default: return getP(m, id);
    }
}
LEL(jfloat, LelGetParam)(JNIEnv *, jclass, jint m, jint id) { return readParam(m, id); }
LEL(jint, LelGetParamInt)(JNIEnv *, jclass, jint m, jint id) { return (jint) std::lround(readParam(m, id)); }
LEL(jfloatArray, LelGetParamArray)(JNIEnv *env, jobject, jint m, jint id) {
    std::vector<float> a;
    bool restored = false;
    {
        std::lock_guard<std::mutex> g(mu);
        a = paramArray(m, id);
        // Read back under the reconnect status, the held settings are applied as a preset is.
        if (id == SYS_APP_STATUS_RECONNECT && getP(MODE_B, id) != 0) { applyParas(a); restored = connected; }
    }
    if (restored) postEvent(50, G_SCAN, ON_PRESET_APPLY, 0);
    return newFloats(env, a);
}
LEL(jfloat, LelGetPropertiesJNI)(JNIEnv *, jobject, jint f) {
    switch (f) {  // pitch, element, r, txFs, rxFs, shiftRxFreq, soundSpeed, zNum
        case 0: return PITCH_MM;
        case 1: return ELEMENTS;
        case 2: return 0;
        case 3: return 40;
        case 4: return 40;
        case 5: return 0;
        case 6: return 1540;
        case 7: return DISPLAY_H;
        default: return 0;
    }
}
LEL(jint, LelGetElement)(JNIEnv *, jobject) { return ELEMENTS; }

// strings: LelSetStr(id, value, index), LelSetStrArray(id, values, n), LelGetStrArray(id, index)
LEL(void, LelSetStr)(JNIEnv *env, jclass, jint id, jstring s, jint idx) {
    std::string v = jstr(env, s);
    std::string rawPath;
    std::vector<uint32_t> px;
    int w = 0;
    {
        std::lock_guard<std::mutex> g(mu);
        strs[(long) id * 100 + idx] = v;
        if (id == STR_OUTPUT_RAW_IMAGE_PATH && !cine.empty()) {
            // the current B frame as 8-bit grey samples, written next to the exported image
            const CineFrame &f = cine.back();
            w = displayWidth(f.s.depthCm);
            renderImage(f.s, f.n, w, DISPLAY_H, px);
            rawPath = v + ".raw";
        }
    }
    if (!rawPath.empty()) {
        std::ofstream o(rawPath, std::ios::binary);
        for (uint32_t p : px) o.put((char) (p & 0xFF));
    }
}
LEL(jobjectArray, LelGetStrArray)(JNIEnv *env, jobject, jint id, jint idx) {
    std::string v;
    {
        std::lock_guard<std::mutex> g(mu);
        auto it = strs.find((long) id * 100 + idx);
        if (it != strs.end()) v = it->second;
        else if (id == STR_PROBE_NAME || id == STR_PRODUCT_NAME) v = PROBE_NAME;
        else if (id == STR_WIFI_COUNTRY_CODE) v = "US";
        else if (id == STR_THERMAL_THROTTLE_SETTING) v = "42,45,48";
    }
    return jnewStrs(env, {v});
}

// single-value settings with their own natives
LEL(void, LelSetBMirror2)(JNIEnv *, jobject, jboolean v) { std::lock_guard<std::mutex> g(mu); bMirror = v; }
LEL(jboolean, LelGetBMirror2)(JNIEnv *, jobject) { std::lock_guard<std::mutex> g(mu); return bMirror; }
LEL(void, LelSetDoCmodeFocus)(JNIEnv *, jobject, jboolean v) { std::lock_guard<std::mutex> g(mu); doCmodeFocus = v; }
LEL(jfloat, LelGetDepthPercentageFocus)(JNIEnv *, jobject) { std::lock_guard<std::mutex> g(mu); return depthFocus; }
LEL(jint, LelGetVelocityThreshold)(JNIEnv *, jobject) { std::lock_guard<std::mutex> g(mu); return velocityThr; }
LEL(jint, LelGetVarianceThreshold)(JNIEnv *, jobject) { std::lock_guard<std::mutex> g(mu); return varianceThr; }
LEL(jfloat, LelGetColorAngleTan)(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> g(mu);
    return std::tan(getP(MODE_C, PARAM_COLOR_ANGLE) * (float) M_PI / 180.0f);
}
LEL(jfloat, LelGetColorMaxFlowSpeed)(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> g(mu);
    if (mode == MODE_PW) return maxSpeedCmS(getP(MODE_PW, PARAM_PRF), getP(MODE_PW, PARAM_FREQ));
    return maxSpeedCmS(getP(MODE_C, PARAM_PRF), getP(MODE_C, PARAM_FREQ));
}
LEL(jint, getGrayMapCount)(JNIEnv *, jobject) { return 5; }

// ROI of the colour box, in display pixels: linear x0, y0, x1, y1 (+ steer angle);
// convex r0, r1, theta0, theta1.
LEL(void, LelSetLinearRoiData)(JNIEnv *, jobject, jfloat x0, jfloat y0, jfloat x1, jfloat y1, jfloat) {
    std::lock_guard<std::mutex> g(mu);
    roi[0] = std::min(x0, x1); roi[1] = std::min(y0, y1); roi[2] = std::max(x0, x1); roi[3] = std::max(y0, y1);
}
LEL(void, LelSetConvexRoiData)(JNIEnv *, jobject, jfloat r0, jfloat r1, jfloat t0, jfloat t1) {
    std::lock_guard<std::mutex> g(mu);
    croi[0] = r0; croi[1] = r1; croi[2] = t0; croi[3] = t1;
}

// -- modes --
static void switchMode(int m) {
    // The probe is reprogrammed for the new mode before the call returns: about 0.2 s.
    std::this_thread::sleep_for(std::chrono::milliseconds(200));
    bool ok;
    {
        std::lock_guard<std::mutex> g(mu);
        ok = connected;
        if (ok) { mode = m; modeReported = true; }
        if (ok && m == MODE_PW) pwCols.clear();
    }
    postEvent(20, G_SCAN, ok ? ON_MODE_SWITCHED : ON_MODE_SWITCHING_ERROR, 0);
}
LEL(void, LelSwitchToBModeJNI)(JNIEnv *, jobject) { switchMode(MODE_B); }
LEL(void, LelSwitchToMModeJNI)(JNIEnv *, jobject) { switchMode(MODE_M); }
LEL(void, LelSwitchToCModeJNI)(JNIEnv *, jobject) { switchMode(MODE_C); }
LEL(void, LelSwitchToPdModeJNI)(JNIEnv *, jobject) { switchMode(MODE_PD); }
LEL(void, LelSwitchToPwModeJNI)(JNIEnv *, jobject, jboolean) { switchMode(MODE_PW); }
LEL(jint, LelGetMode)(JNIEnv *, jobject) { std::lock_guard<std::mutex> g(mu); return mode; }
LEL(void, LelSetScanlineMmode)(JNIEnv *, jobject, jint line) {
    bool c;
    {
        std::lock_guard<std::mutex> g(mu);
        mLine = std::max(0, std::min(ELEMENTS - 1, (int) line));
        c = connected;
    }
    if (c) postEvent(0, G_SCAN, ON_SCANLINEMMODE_SET, (float) line);
}
LEL(void, LelSetScanlinePWmode)(JNIEnv *, jobject, jfloat r) {
    bool c;
    {
        std::lock_guard<std::mutex> g(mu);
        pwLine = std::max(0.0f, std::min(1.0f, r));
        c = connected;
    }
    if (c) postEvent(0, G_SCAN, ON_SCANLINEPWMODE_SET, r);
}
LEL(void, LelSetDepthPWmode)(JNIEnv *, jobject, jfloat d) { std::lock_guard<std::mutex> g(mu); pwDepth = d; }
LEL(void, LelSetBaselinePWmode)(JNIEnv *, jobject, jint b) { std::lock_guard<std::mutex> g(mu); baselinePW = std::max(0, std::min(100, (int) b)); }
LEL(jint, LelGetBaselinePWmode)(JNIEnv *, jobject) { std::lock_guard<std::mutex> g(mu); return baselinePW; }
LEL(void, LelSetPWReverse)(JNIEnv *, jobject, jboolean v) { std::lock_guard<std::mutex> g(mu); pwReverse = v; }
LEL(jboolean, LelGetPWReverse)(JNIEnv *, jobject) { std::lock_guard<std::mutex> g(mu); return pwReverse; }
LEL(void, openPWRealTimeEnvelopeLine)(JNIEnv *, jobject, jboolean enable, jboolean draw) {
    std::lock_guard<std::mutex> g(mu);
    pwEnvelopeLine = enable && draw;
}
// The envelope line's colour and width (the other colours are for lines this stand-in doesn't draw).
LEL(void, setPWRealTimeDrawLineDetails)(JNIEnv *, jobject, jint color, jint, jshort width, jint, jint) {
    std::lock_guard<std::mutex> g(mu);
    pwEnvelopeColor = (uint32_t) color;
    pwEnvelopeWidth = std::max(1, (int) width);
}
LEL(void, setDirectBuffer)(JNIEnv *env, jobject, jobject buf) {
    std::lock_guard<std::mutex> g(mu);
    if (directRef) env->DeleteGlobalRef(directRef);
    directRef = buf ? env->NewGlobalRef(buf) : nullptr;  // keeps the buffer alive while used
    directBuf = buf ? (uint8_t *) env->GetDirectBufferAddress(buf) : nullptr;
    directCap = buf && directBuf ? env->GetDirectBufferCapacity(buf) : 0;
}

// -- scanning --
LEL(jboolean, LelIsModeLiveJNI)(JNIEnv *, jobject) { std::lock_guard<std::mutex> g(mu); return live; }
LEL(void, LelStartJNI)(JNIEnv *, jobject) {
    bool ok, reportMode = false;
    {
        std::lock_guard<std::mutex> g(mu);
        ok = connected && kernelUp;
        if (ok && !live) {
            live = true;
            cine.clear();
            // the first scan after a connect reports the mode the probe came up in
            if (!modeReported) { modeReported = true; reportMode = true; }
        }
    }
    if (!ok) { postEvent(0, G_SCAN, ON_SCAN_STARTED_ERROR, 0); return; }
    if (reportMode) postEvent(0, G_SCAN, ON_MODE_SWITCHED, 0);
    postEvent(0, G_SCAN, ON_SCAN_STARTED, 0);
}
LEL(void, LelStopJNI)(JNIEnv *, jobject) {
    bool was;
    {
        std::lock_guard<std::mutex> g(mu);
        was = live;
        live = false;
    }
    if (was) postEvent(0, G_SCAN, ON_SCAN_STOPPED, 0);
}

// -- frames --
LEL(jint, getDstWidthPx)(JNIEnv *, jobject, jint decimation) {
    if (decimation <= 0) return 0;
    std::lock_guard<std::mutex> g(mu);
    return displayWidth(depthCm());
}
LEL(jint, LelGetDisplayBufferHeightWithZoomJNI)(JNIEnv *, jobject) { return DISPLAY_H; }
LEL(jfloat, getOriginXPx)(JNIEnv *, jobject) { return 0; }
LEL(jfloat, getOriginYPx)(JNIEnv *, jobject) { return 0; }
LEL(jfloat, getRPx)(JNIEnv *, jobject) { return 0; }  // linear probe: no radius
// millimetres per display pixel
LEL(jfloat, getRatioPx)(JNIEnv *, jobject) { std::lock_guard<std::mutex> g(mu); return depthCm() * 10.0f / DISPLAY_H; }

// The live image (the latest frame) into the app's bitmap; returns the frame number.
LEL(jint, LelGetDisplayBufferWithZoomJNI)(JNIEnv *env, jobject, jobject bmp) {
    int w, h;
    if (!bitmapSize(env, bmp, w, h)) return 0;
    Snapshot s;
    uint64_t n;
    {
        std::lock_guard<std::mutex> g(mu);
        if (!cine.empty()) { s = cine.back().s; n = cine.back().n; }
        else { s = snapshot(); n = frameNo; }
    }
    std::vector<uint32_t> px;
    renderImage(s, n, w, h, px);
    bitmapWrite(env, bmp, px, w, h);
    return (jint) n;
}

LEL(jint, LelGetMaxCinebuffer)(JNIEnv *, jobject) { std::lock_guard<std::mutex> g(mu); return (jint) cine.size(); }
LEL(void, LelResetCinebuffer)(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> g(mu);
    cine.clear();
    pwCols.clear();
}
LEL(jint, LelGetCineWidth)(JNIEnv *, jobject, jint i) {
    std::lock_guard<std::mutex> g(mu);
    if (i < 0 || i >= (int) cine.size()) return 0;
    return displayWidth(cine[i].s.depthCm);
}
LEL(jint, LelGetMBufferMax)(JNIEnv *, jobject) { return M_BUFFER_W; }
// Cine frame x (0 = oldest) into the bitmap; the index 8591 asks for the live M-mode sweep.
LEL(jboolean, LelGetCinebufferImage)(JNIEnv *env, jobject, jint x, jobject bmp, jboolean) {
    int w, h;
    if (!bitmapSize(env, bmp, w, h)) return JNI_FALSE;
    Snapshot s;
    uint64_t n;
    bool sweep = x == 8591;
    {
        std::lock_guard<std::mutex> g(mu);
        if (sweep) {
            s = cine.empty() ? snapshot() : cine.back().s;
            n = frameNo;
        } else {
            if (x < 0 || x >= (int) cine.size()) return JNI_FALSE;
            s = cine[x].s;
            n = cine[x].n;
        }
    }
    std::vector<uint32_t> px;
    if (sweep) renderM(s, n, w, h, px);
    else renderImage(s, n, w, h, px);
    return bitmapWrite(env, bmp, px, w, h);
}

// -- PW --
LEL(jint, LelGetPWBufferMax)(JNIEnv *, jobject) { std::lock_guard<std::mutex> g(mu); return (jint) getP(MODE_PW, PARAM_PW_WIDTH); }
LEL(jint, getPWbufferSize)(JNIEnv *, jobject) { std::lock_guard<std::mutex> g(mu); return (jint) pwCols.size(); }
LEL(jint, LelGetPWFPS)(JNIEnv *, jobject) { return PW_COLS_PER_S; }
LEL(jfloat, LelGetPWMaxSpeed)(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> g(mu);
    return maxSpeedCmS(getP(MODE_PW, PARAM_PRF), getP(MODE_PW, PARAM_FREQ));
}
// The newest PW columns into the bitmap; returns the PW audio ring's write position, in frames.
LEL(jint, LelGetPWbufferImage)(JNIEnv *env, jobject, jobject bmp) {
    int w, h;
    if (!bitmapSize(env, bmp, w, h)) return 0;
    std::vector<uint32_t> px;
    jint count;
    {
        std::lock_guard<std::mutex> g(mu);
        long first = (long) pwCols.size() - w;
        renderPW(first < 0 ? 0 : (uint64_t) first, w, h, px, pwEnvelopeLine);
        count = directCap >= 4 ? (jint) (audioFrame % (directCap / 4)) : -1;
    }
    bitmapWrite(env, bmp, px, w, h);
    return count;
}
// The PW history from column `start` on (frozen review).
LEL(jboolean, LelGetPWEnvImage)(JNIEnv *env, jobject, jint start, jint, jint, jobject bmp, jboolean envelope) {
    int w, h;
    if (!bitmapSize(env, bmp, w, h)) return JNI_FALSE;
    std::vector<uint32_t> px;
    {
        std::lock_guard<std::mutex> g(mu);
        renderPW((uint64_t) std::max(0, (int) start), w, h, px, envelope);
    }
    return bitmapWrite(env, bmp, px, w, h);
}
// The envelope record of the spectrum shown (the newest PW_WIDTH columns): seconds per column,
// the column count n, the vessel diameter in mm (the gate's sample volume), then the n peak
// speeds in cm/s. PwMeasureStatistics works the statistics out of it.
LEL(jfloatArray, LelGetPWMeasureValuesRealTime)(JNIEnv *env, jobject) {
    std::vector<float> r;
    {
        std::lock_guard<std::mutex> g(mu);
        size_t n = std::min(pwCols.size(), (size_t) std::max(0.0f, getP(MODE_PW, PARAM_PW_WIDTH)));
        r = {1.0f / PW_COLS_PER_S, (float) n, getP(MODE_PW, PARAM_GATE_NUM_PW)};
        for (size_t i = pwCols.size() - n; i < pwCols.size(); i++) r.push_back(pwSpeed(pwCols[i]));
    }
    return newFloats(env, r);
}
// The vessel diameter (mm) of the user's caliper, the one value PwMeasureStatistics takes with it.
LEL(jfloatArray, LelGetPWMeasureVolumeValues)(JNIEnv *env, jobject, jfloat diamMm) {
    return newFloats(env, {diamMm});
}

// -- presets (the probe's FEBE.db, kept in memory) --
// rows of partId, probeId, settingId, title, icon
LEL(jobjectArray, LelGetPresetOptions)(JNIEnv *env, jobject, jint which) {
    std::vector<std::string> v;
    {
        std::lock_guard<std::mutex> g(mu);
        initPresets();
        if (which == 0)
            for (const Preset &p : presets) {
                v.push_back(std::to_string(p.partId));
                v.push_back(std::to_string(p.probeId));
                v.push_back(std::to_string(p.settingId));
                v.push_back(p.title);
                v.push_back(p.icon);
            }
    }
    return jnewStrs(env, v);
}
static jfloatArray applyPreset(JNIEnv *env, int settingId) {
    std::vector<float> v;
    bool c;
    {
        std::lock_guard<std::mutex> g(mu);
        initPresets();
        for (const Preset &p : presets)
            if (p.settingId == settingId) { applyParas(p.paras); break; }
        v = currentParas();
        setP(MODE_B, SYS_APP_STATUS_RECONNECT, 0);
        c = connected;
    }
    if (c) postEvent(50, G_SCAN, ON_PRESET_APPLY, (float) settingId);
    return newFloats(env, v);
}
LEL(jfloatArray, LelReturnDefaultSettingParams)(JNIEnv *env, jobject, jint id) { return applyPreset(env, id); }
LEL(jfloatArray, LelSetAndReturnSettingParams)(JNIEnv *env, jobject, jint id) { return applyPreset(env, id); }
// A user preset: the current settings under a new setting id (10001..12000), part id = setting id.
LEL(jint, LelSQLInsertPreset)(JNIEnv *env, jobject, jint settingId, jstring name, jstring icon) {
    std::lock_guard<std::mutex> g(mu);
    initPresets();
    if (settingId <= 10000 || settingId > 12000) return -1;
    for (const Preset &p : presets) if (p.settingId == settingId) return -1;
    presets.push_back({settingId, PROBE_TYPE, settingId, jstr(env, name), jstr(env, icon), currentParas()});
    return settingId;
}
LEL(jboolean, LelSQLDeletePreset)(JNIEnv *, jobject, jint settingId) {
    std::lock_guard<std::mutex> g(mu);
    for (auto it = presets.begin(); it != presets.end(); ++it)
        if (it->settingId == settingId && settingId > 10000) { presets.erase(it); return JNI_TRUE; }
    return JNI_FALSE;
}
