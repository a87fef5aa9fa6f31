// Stand-in for the probe's kernel library `native-lib`: its DICOM part, handed on to Debian's
// dcmtk. LelSetDICOM writes a real DICOM file (Ultrasound Image / Ultrasound Multi-frame Image,
// RGB, Explicit VR Little Endian) from the app's bitmap and tag values; the SCU natives make real
// associations with the configured server for C-ECHO, Modality Worklist C-FIND and C-STORE.

#include "kernel.h"

#include "dcmtk/config/osconfig.h"
#include "dcmtk/dcmdata/dctk.h"
#include "dcmtk/dcmdata/dcuid.h"
#include "dcmtk/dcmnet/scu.h"
#include "dcmtk/oflog/oflog.h"

#include <cstdio>
#include <cstdlib>
#include <map>
#include <memory>
#include <mutex>

namespace {

std::mutex dmu;

// ---- file writer state (one export session, reset by LelResetDICOM) ----
struct Frame { std::vector<uint8_t> rgb; int w, h; std::vector<std::string> values; };
std::vector<Frame> pending;              // frames of a multi-frame file not yet written
std::string studyUid, seriesUid;
int instanceCounter = 0;
std::unique_ptr<DcmFileFormat> lastFile;  // what LelGetOutputDICOMTagInfo reads

// ---- SCU state ----
struct Server { std::string ip, calledAE, callingAE; int port = 0; bool set = false; } server;
std::string lastError;
std::vector<std::map<int, std::string>> worklist;

const char *TS_EXPLICIT = UID_LittleEndianExplicitTransferSyntax;
const char *TS_IMPLICIT = UID_LittleEndianImplicitTransferSyntax;

void quietDcmtk() {
    static bool done = false;
    if (!done) { OFLog::configure(OFLogger::ERROR_LOG_LEVEL); done = true; }
}

std::string newUid(const char *root) {
    char buf[100];
    dcmGenerateUniqueIdentifier(buf, root);
    return buf;
}

std::string digits(const std::string &s) {
    std::string d;
    for (char c : s) if (c >= '0' && c <= '9') d += c;
    return d;
}

// "MM/dd/yyyy", "yyyy/MM/dd", "yyyy-MM-dd" or "yyyyMMdd" -> "yyyyMMdd" ("" if it is none)
std::string dicomDate(const std::string &s) {
    std::vector<std::string> parts;
    std::string cur;
    for (char c : s) {
        if (c >= '0' && c <= '9') cur += c;
        else if (!cur.empty()) { parts.push_back(cur); cur.clear(); }
    }
    if (!cur.empty()) parts.push_back(cur);
    auto pad = [](const std::string &v) { return v.size() == 1 ? "0" + v : v; };
    if (parts.size() == 1 && parts[0].size() == 8) return parts[0];
    if (parts.size() == 3) {
        if (parts[0].size() == 4) return parts[0] + pad(parts[1]) + pad(parts[2]);
        if (parts[2].size() == 4) return parts[2] + pad(parts[0]) + pad(parts[1]);
    }
    return "";
}

// "HH:mm:ss" or "HHmmss" -> "HHmmss"
std::string dicomTime(const std::string &s) {
    std::string d = digits(s);
    return d.size() >= 6 ? d.substr(0, 6) : d.size() == 4 ? d + "00" : "";
}

std::string nowDate() {
    OFString d;
    DcmDate::getCurrentDate(d);
    return d.c_str();
}
std::string nowTime() {
    OFString t;
    DcmTime::getCurrentTime(t, OFTrue /*seconds*/, OFFalse);
    return t.c_str();
}

std::string at(const std::vector<std::string> &v, size_t i) { return i < v.size() ? v[i] : ""; }

void put(DcmItem *ds, const DcmTagKey &tag, const std::string &v) {
    if (!v.empty()) ds->putAndInsertString(tag, v.c_str());
}

void ensureSession() {  // dmu held
    if (studyUid.empty()) studyUid = newUid(SITE_STUDY_UID_ROOT);
    if (seriesUid.empty()) seriesUid = newUid(SITE_SERIES_UID_ROOT);
}

// Builds and writes one file from the frames (all the size of the first one).
int writeFile(const std::vector<Frame> &frames, const std::string &path) {  // dmu held
    if (frames.empty() || path.empty()) return -1;
    ensureSession();
    const Frame &f0 = frames.front();
    const std::vector<std::string> &v = f0.values;
    bool multi = frames.size() > 1;
    auto file = std::make_unique<DcmFileFormat>();
    DcmDataset *ds = file->getDataset();

    std::string cs = at(v, 25).empty() ? "ISO_IR 192" : at(v, 25);
    ds->putAndInsertString(DCM_SpecificCharacterSet, cs.c_str());
    ds->putAndInsertString(DCM_ImageType, "ORIGINAL\\PRIMARY");
    ds->putAndInsertString(DCM_SOPClassUID, multi ? UID_UltrasoundMultiframeImageStorage : UID_UltrasoundImageStorage);
    ds->putAndInsertString(DCM_SOPInstanceUID, newUid(SITE_INSTANCE_UID_ROOT).c_str());
    std::string date = dicomDate(at(v, 5)), time = dicomTime(at(v, 4));
    if (date.empty()) date = nowDate();
    if (time.empty()) time = nowTime();
    for (const DcmTagKey &t : {DCM_StudyDate, DCM_SeriesDate, DCM_ContentDate}) ds->putAndInsertString(t, date.c_str());
    for (const DcmTagKey &t : {DCM_StudyTime, DCM_SeriesTime, DCM_ContentTime}) ds->putAndInsertString(t, time.c_str());
    put(ds, DCM_AccessionNumber, at(v, 12));
    ds->putAndInsertString(DCM_Modality, "US");
    ds->putAndInsertString(DCM_Manufacturer, kernelBuildFlavor().c_str());
    put(ds, DCM_InstitutionName, at(v, 26));
    ds->putAndInsertString(DCM_ReferringPhysicianName, at(v, 15).c_str());
    put(ds, DCM_StationName, at(v, 13));
    put(ds, DCM_StudyDescription, at(v, 19));
    put(ds, DCM_PhysiciansOfRecord, at(v, 16));
    put(ds, DCM_PerformingPhysicianName, at(v, 20));
    ds->putAndInsertString(DCM_ManufacturerModelName, kernelProbeName().c_str());
    ds->putAndInsertString(DCM_DeviceSerialNumber, kernelProbeSerial().c_str());
    ds->putAndInsertString(DCM_SoftwareVersions, kernelCVersion().c_str());

    // Patient: "Last^First^Middle"; the full name when the parts are empty
    std::string last = at(v, 2), first = at(v, 1), middle = at(v, 21);
    std::string name = last + "^" + first + (middle.empty() ? "" : "^" + middle);
    if (last.empty() && first.empty()) name = at(v, 22);
    ds->putAndInsertString(DCM_PatientName, name.c_str());
    ds->putAndInsertString(DCM_PatientID, at(v, 0).c_str());
    ds->putAndInsertString(DCM_PatientBirthDate, dicomDate(at(v, 3)).c_str());
    std::string sex = at(v, 6).substr(0, 1);
    if (sex == "m") sex = "M";
    if (sex == "f") sex = "F";
    if (!sex.empty() && sex != "M" && sex != "F") sex = "O";
    ds->putAndInsertString(DCM_PatientSex, sex.c_str());

    std::string study = at(v, 23).empty() ? studyUid : at(v, 23);
    ds->putAndInsertString(DCM_StudyInstanceUID, study.c_str());
    ds->putAndInsertString(DCM_SeriesInstanceUID, seriesUid.c_str());
    std::string studyId = at(v, 24).empty() ? digits(at(v, 14)) : at(v, 24);
    if (studyId.size() > 16) studyId = studyId.substr(studyId.size() - 16);
    ds->putAndInsertString(DCM_StudyID, studyId.c_str());
    ds->putAndInsertString(DCM_SeriesNumber, "1");
    std::string inst = digits(at(v, 7));
    if (inst.empty() || inst.size() > 9) inst = std::to_string(instanceCounter + 1);
    instanceCounter++;
    ds->putAndInsertString(DCM_InstanceNumber, inst.c_str());
    put(ds, DCM_ScheduledProcedureStepDescription, at(v, 27));
    put(ds, DCM_ScheduledStationName, at(v, 18));
    put(ds, DCM_ReasonForTheRequestedProcedure, at(v, 17));

    // Image pixel module
    ds->putAndInsertUint16(DCM_SamplesPerPixel, 3);
    ds->putAndInsertString(DCM_PhotometricInterpretation, "RGB");
    ds->putAndInsertUint16(DCM_PlanarConfiguration, 0);
    ds->putAndInsertUint16(DCM_Rows, (Uint16) f0.h);
    ds->putAndInsertUint16(DCM_Columns, (Uint16) f0.w);
    ds->putAndInsertUint16(DCM_BitsAllocated, 8);
    ds->putAndInsertUint16(DCM_BitsStored, 8);
    ds->putAndInsertUint16(DCM_HighBit, 7);
    ds->putAndInsertUint16(DCM_PixelRepresentation, 0);
    std::string spacing = at(v, 8);
    for (char &c : spacing) if (c == '_') c = '\\';
    if (spacing.find('\\') != std::string::npos) ds->putAndInsertString(DCM_PixelSpacing, spacing.c_str());
    if (multi) {
        ds->putAndInsertString(DCM_NumberOfFrames, std::to_string(frames.size()).c_str());
        std::string ft = at(v, 9);
        ds->putAndInsertString(DCM_FrameTime, (std::atof(ft.c_str()) > 0 ? ft : std::string("50")).c_str());
        ds->putAndInsertTagKey(DCM_FrameIncrementPointer, DCM_FrameTime);
    }
    size_t frameBytes = (size_t) f0.w * f0.h * 3;
    std::vector<Uint8> px(frameBytes * frames.size());
    for (size_t k = 0; k < frames.size(); k++) {
        const Frame &f = frames[k];
        Uint8 *dst = px.data() + k * frameBytes;
        for (int y = 0; y < f0.h; y++)
            for (int x = 0; x < f0.w; x++) {
                int sx = f.w == f0.w ? x : x * f.w / f0.w, sy = f.h == f0.h ? y : y * f.h / f0.h;
                const uint8_t *s = &f.rgb[((size_t) sy * f.w + sx) * 3];
                Uint8 *d = dst + ((size_t) y * f0.w + x) * 3;
                d[0] = s[0]; d[1] = s[1]; d[2] = s[2];
            }
    }
    ds->putAndInsertUint8Array(DCM_PixelData, px.data(), (unsigned long) px.size());

    OFCondition c = file->saveFile(path.c_str(), EXS_LittleEndianExplicit);
    if (c.bad()) {
        lastError = c.text();
        return -2;
    }
    lastFile = std::move(file);
    return 1;
}

// ---- SCU ----
void setupScu(DcmSCU &scu) {
    quietDcmtk();
    scu.setAETitle(server.callingAE.empty() ? "PROBE" : server.callingAE.c_str());
    scu.setPeerHostName(server.ip.c_str());
    scu.setPeerPort((Uint16) server.port);
    scu.setPeerAETitle(server.calledAE.empty() ? "ANY-SCP" : server.calledAE.c_str());
    scu.setConnectionTimeout(10);
    scu.setACSETimeout(10);
    scu.setDIMSEBlockingMode(DIMSE_BLOCKING);
    scu.setDIMSETimeout(30);
    scu.setVerbosePCMode(OFFalse);
}

// Opens an association offering one abstract syntax; 1 when accepted, else a negative code.
int open(DcmSCU &scu, const char *sopClass, const std::string &fileTs = "") {
    if (!server.set) { lastError = "DICOM server not set"; return -3; }
    setupScu(scu);
    OFList<OFString> ts;
    if (!fileTs.empty() && fileTs != TS_EXPLICIT && fileTs != TS_IMPLICIT) ts.push_back(fileTs.c_str());
    ts.push_back(TS_EXPLICIT);
    ts.push_back(TS_IMPLICIT);
    scu.addPresentationContext(sopClass, ts);
    OFCondition c = scu.initNetwork();
    if (c.bad()) { lastError = c.text(); return -1; }
    c = scu.negotiateAssociation();
    if (c.bad()) { lastError = c.text(); return -2; }
    if (scu.findPresentationContextID(sopClass, "") == 0) {
        lastError = std::string("presentation context not accepted: ") + dcmFindNameOfUID(sopClass, sopClass);
        scu.releaseAssociation();
        return -4;
    }
    return 1;
}

std::string getStr(DcmItem *ds, const DcmTagKey &tag) {
    OFString s;
    if (ds && ds->findAndGetOFStringArray(tag, s).good()) return s.c_str();
    return "";
}

}  // namespace

#define LEL(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_bradatra_leltekultrasound_LelJNI_##name

// ---- file writer ----

// Starts an export session: pending frames dropped, a new series; the study UID given, or a new one.
LEL(void, LelResetDICOM)(JNIEnv *env, jobject, jstring sStudyUid) {
    std::lock_guard<std::mutex> g(dmu);
    pending.clear();
    instanceCounter = 0;
    std::string s = jstr(env, sStudyUid);
    studyUid = s.empty() ? newUid(SITE_STUDY_UID_ROOT) : s;
    seriesUid = newUid(SITE_SERIES_UID_ROOT);
}

// values: 0 patient id, 1 first name, 2 last name, 3 birth date, 4 time, 5 date, 6 sex,
// 7 sequence (instance number), 8 pixel spacing "row\col", 9 frame time (ms), 12 accession no.,
// 13 station, 14 exam time, 15 referring physician, 16 physicians of record, 17 indication,
// 18 scheduled station, 19 study description, 20 performed by, 21 middle name, 22 full name,
// 23 study UID, 24 study id, 25 character set, 26 institution, 27 procedure step description.
// frameIndex / frameCount: frames 1 .. count-1 of a multi-frame file are kept, index 0 writes
// the file (with the kept frames); a count of 1 writes a single-frame file. 1 means success.
LEL(jint, LelSetDICOM)(JNIEnv *env, jobject, jobject bmp, jobjectArray sValues, jint frameIndex, jint frameCount,
                       jstring sPath, jint) {
    Frame f;
    std::vector<uint32_t> argb;
    if (!bitmapRead(env, bmp, f.w, f.h, argb)) {
        if (env->ExceptionCheck()) env->ExceptionClear();
        std::lock_guard<std::mutex> g(dmu);
        lastError = "no image";
        return -1;
    }
    f.rgb.resize((size_t) f.w * f.h * 3);
    for (size_t i = 0; i < argb.size(); i++) {
        f.rgb[i * 3] = (argb[i] >> 16) & 0xFF;
        f.rgb[i * 3 + 1] = (argb[i] >> 8) & 0xFF;
        f.rgb[i * 3 + 2] = argb[i] & 0xFF;
    }
    f.values = jstrs(env, sValues);
    std::string path = jstr(env, sPath);
    std::lock_guard<std::mutex> g(dmu);
    pending.push_back(std::move(f));
    if (frameCount > 1 && frameIndex != 0) return 1;  // more frames of this file to come
    std::vector<Frame> frames;
    frames.swap(pending);
    return writeFile(frames, path);
}

// The value of a tag ("GGGGEEEE" in hex) in the file written last.
LEL(jstring, LelGetOutputDICOMTagInfo)(JNIEnv *env, jobject, jstring sTag) {
    std::string t = jstr(env, sTag), v;
    unsigned int gr = 0, el = 0;
    if (t.size() == 8 && std::sscanf(t.c_str(), "%4x%4x", &gr, &el) == 2) {
        std::lock_guard<std::mutex> g(dmu);
        if (lastFile) {
            DcmTagKey key((Uint16) gr, (Uint16) el);
            v = getStr(gr == 0x0002 ? (DcmItem *) lastFile->getMetaInfo() : (DcmItem *) lastFile->getDataset(), key);
        }
    }
    return jnew(env, v);
}

// Pixel spacing "row_col" (mm per pixel) of a saved image: a depth (cm) over imgH rows of the
// scan image, shown fitted into w x h pixels.
LEL(jstring, LelGetDicomPixelSpacing)(JNIEnv *env, jobject, jfloat depthCm, jint imgW, jint imgH, jint w, jint h) {
    if (depthCm <= 0 || imgW <= 0 || imgH <= 0 || w <= 0 || h <= 0) return env->NewStringUTF("0_0");
    double scale = std::min((double) w / imgW, (double) h / imgH);
    double mm = depthCm * 10.0 / imgH / scale;
    char buf[64];
    std::snprintf(buf, sizeof buf, "%.6f_%.6f", mm, mm);
    return env->NewStringUTF(buf);
}

// Whether an image with this pixel spacing ("row_col") can be made a DICOM image.
LEL(jboolean, LelGetDICOMFeatureType)(JNIEnv *env, jobject, jstring s) {
    std::string v = jstr(env, s);
    double a = 0, b = 0;
    char sep = 0;
    if (std::sscanf(v.c_str(), "%lf%c%lf", &a, &sep, &b) != 3) return JNI_FALSE;
    return (sep == '_' || sep == '\\') && a > 0 && b > 0;
}

// ---- SCU ----

// Sets the server and checks that it accepts an association: 1 when it does.
LEL(jint, LelResetDICOMSCU)(JNIEnv *env, jobject, jstring ip, jint port, jstring called, jstring calling) {
    std::lock_guard<std::mutex> g(dmu);
    server.ip = jstr(env, ip);
    server.port = port;
    server.calledAE = jstr(env, called);
    server.callingAE = jstr(env, calling);
    server.set = !server.ip.empty() && port > 0 && port < 65536;
    lastError.clear();
    worklist.clear();
    DcmSCU scu;
    int r = open(scu, UID_VerificationSOPClass);
    if (r == 1) scu.releaseAssociation();
    return r;
}

LEL(void, LelCloseDICOMSCU)(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> g(dmu);
    server.set = false;
}

LEL(jstring, LelGetDicomSCULastError)(JNIEnv *env, jobject) {
    std::lock_guard<std::mutex> g(dmu);
    return jnew(env, lastError);
}

LEL(jint, LelSendECHORequest)(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> g(dmu);
    DcmSCU scu;
    int r = open(scu, UID_VerificationSOPClass);
    if (r != 1) return r;
    OFCondition c = scu.sendECHORequest(0);
    scu.releaseAssociation();
    if (c.bad()) { lastError = c.text(); return -5; }
    return 1;
}

LEL(jint, LelSendSTORERequest)(JNIEnv *env, jobject, jstring sPath) {
    std::string path = jstr(env, sPath);
    std::lock_guard<std::mutex> g(dmu);
    DcmFileFormat ff;
    OFCondition c = ff.loadFile(path.c_str());
    if (c.bad()) { lastError = std::string(c.text()) + ": " + path; return -6; }
    std::string sop = getStr(ff.getDataset(), DCM_SOPClassUID);
    std::string ts = getStr(ff.getMetaInfo(), DCM_TransferSyntaxUID);
    if (sop.empty()) { lastError = "no SOP class in " + path; return -6; }
    DcmSCU scu;
    int r = open(scu, sop.c_str(), ts);
    if (r != 1) return r;
    Uint16 status = 0;
    T_ASC_PresentationContextID pc = scu.findPresentationContextID(sop.c_str(), "");
    c = scu.sendSTORERequest(pc, "", ff.getDataset(), status);
    scu.releaseAssociation();
    if (c.bad()) { lastError = c.text(); return -5; }
    if (status != 0 && (status & 0xF000) != 0xB000) {
        char buf[64];
        std::snprintf(buf, sizeof buf, "C-STORE status 0x%04x", status);
        lastError = buf;
        return -8;
    }
    return 1;
}

// Modality worklist query. q: 0 patient id, 1 patient name, 2 birth date, 3 accession number,
// 4 start date, 5 end date, 6 modality ("ALL" or empty: any). Returns the number of entries,
// -7 when none matches, another negative code on failure.
LEL(jint, LelSendFINDRequest)(JNIEnv *env, jobject, jobjectArray q) {
    std::vector<std::string> v = jstrs(env, q);
    v.resize(7);
    std::lock_guard<std::mutex> g(dmu);
    worklist.clear();
    DcmSCU scu;
    int r = open(scu, UID_FINDModalityWorklistInformationModel);
    if (r != 1) return r;

    DcmDataset query;
    std::string name = v[1];
    if (!name.empty() && name.find_first_of("*?") == std::string::npos) name += "*";
    query.putAndInsertString(DCM_SpecificCharacterSet, "ISO_IR 192");
    query.putAndInsertString(DCM_PatientID, v[0].c_str());
    query.putAndInsertString(DCM_PatientName, name.c_str());
    query.putAndInsertString(DCM_PatientBirthDate, dicomDate(v[2]).c_str());
    query.putAndInsertString(DCM_AccessionNumber, v[3].c_str());
    for (const DcmTagKey &t : {DCM_PatientSex, DCM_ReferringPhysicianName, DCM_StudyInstanceUID,
                               DCM_RequestedProcedureDescription, DCM_RequestedProcedureID,
                               DCM_ReasonForTheRequestedProcedure, DCM_RequestingPhysician})
        query.insertEmptyElement(t);
    DcmItem *sps = nullptr;
    query.findOrCreateSequenceItem(DCM_ScheduledProcedureStepSequence, sps);
    if (sps) {
        std::string from = dicomDate(v[4]), to = dicomDate(v[5]);
        std::string range = from.empty() && to.empty() ? "" : from == to ? from : from + "-" + to;
        sps->putAndInsertString(DCM_ScheduledProcedureStepStartDate, range.c_str());
        std::string mod = v[6] == "ALL" ? "" : v[6];
        sps->putAndInsertString(DCM_Modality, mod.c_str());
        for (const DcmTagKey &t : {DCM_ScheduledProcedureStepStartTime, DCM_ScheduledProcedureStepEndDate,
                                   DCM_ScheduledProcedureStepEndTime, DCM_ScheduledPerformingPhysicianName,
                                   DCM_ScheduledStationName, DCM_ScheduledProcedureStepDescription,
                                   DCM_ScheduledStationAETitle})
            sps->insertEmptyElement(t);
    }
    OFList<QRResponse *> responses;
    T_ASC_PresentationContextID pc = scu.findPresentationContextID(UID_FINDModalityWorklistInformationModel, "");
    OFCondition c = scu.sendFINDRequest(pc, &query, &responses);
    scu.releaseAssociation();
    if (c.bad()) {
        lastError = c.text();
        for (QRResponse *rsp : responses) delete rsp;
        return -5;
    }
    for (QRResponse *rsp : responses) {
        if (rsp->m_dataset && DICOM_PENDING_STATUS(rsp->m_status)) {
            DcmDataset *d = rsp->m_dataset;
            d->convertToUTF8();
            DcmItem *s = nullptr;
            d->findAndGetSequenceItem(DCM_ScheduledProcedureStepSequence, s, 0);
            std::map<int, std::string> row;
            auto either = [&](const DcmTagKey &a, const DcmTagKey &b) {
                std::string x = getStr(d, a);
                return x.empty() ? getStr(d, b) : x;
            };
            row[1] = getStr(d, DCM_PatientID);
            row[2] = getStr(d, DCM_PatientSex);
            row[3] = getStr(d, DCM_PatientName);
            row[4] = getStr(d, DCM_PatientBirthDate);
            row[5] = getStr(s, DCM_ScheduledPerformingPhysicianName);
            row[6] = getStr(d, DCM_ReferringPhysicianName);
            row[7] = either(DCM_PhysiciansOfRecord, DCM_RequestingPhysician);
            row[8] = getStr(d, DCM_AccessionNumber);
            row[9] = either(DCM_ReasonForTheRequestedProcedure, DCM_AdmittingDiagnosesDescription);
            row[10] = either(DCM_RequestedProcedureDescription, DCM_StudyDescription);
            row[11] = getStr(s, DCM_ScheduledStationName);
            row[12] = getStr(s, DCM_ScheduledProcedureStepStartDate);
            row[13] = getStr(s, DCM_ScheduledProcedureStepEndDate);
            row[14] = getStr(s, DCM_ScheduledProcedureStepStartTime);
            row[15] = getStr(s, DCM_ScheduledProcedureStepEndTime);
            row[16] = getStr(d, DCM_StudyInstanceUID);
            row[17] = either(DCM_StudyID, DCM_RequestedProcedureID);
            row[18] = getStr(d, DCM_SpecificCharacterSet);
            row[19] = getStr(s, DCM_ScheduledProcedureStepDescription);
            worklist.push_back(row);
        }
        delete rsp;
    }
    if (worklist.empty()) { lastError = "NO_PATIENT_INFO_FOUND"; return -7; }
    return (jint) worklist.size();
}

// Field `field` (1 patient id .. 19 procedure step description, as WorklistActivity numbers
// them) of entry `row` of the last worklist query.
LEL(jstring, LelGetWorkList)(JNIEnv *env, jobject, jint field, jint row) {
    std::string v;
    {
        std::lock_guard<std::mutex> g(dmu);
        if (row >= 0 && row < (int) worklist.size()) {
            auto it = worklist[row].find(field);
            if (it != worklist[row].end()) v = it->second;
        }
    }
    return jnew(env, v);
}

