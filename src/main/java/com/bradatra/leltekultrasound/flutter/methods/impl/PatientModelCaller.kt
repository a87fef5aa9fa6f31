package com.bradatra.leltekultrasound.flutter.methods.impl

import com.symetec.us.dtos.UsMethodDto
import com.symetec.us.dtos.UsRespondedArgsDto
import com.bradatra.leltekultrasound.ApplicationInitializer
import com.bradatra.leltekultrasound.flutter.methods.BaseHostMethodCaller
import com.bradatra.leltekultrasound.model.CurrentPatientInfo
import com.bradatra.leltekultrasound.model.PatientInfo
import com.bradatra.leltekultrasound.model.PatientModel
import com.bradatra.leltekultrasound.model.SqliteHelper

import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.put

/**
 * Answers the Flutter side's patient-list call from the exams stored in the patient database.
 *
 * className "ultrasound.PatientModel"; methods:
 * - `getPatientModels()`: args is a JSON list of every stored exam, newest start time first, each
 *   `{patientId, MRN, firstName, middleName, lastName, birthday, sex, date, time, startTime,
 *   duration, current}`, with MRN and names decrypted; `current` is true for the exam in
 *   progress. code is 1.
 */
class PatientModelCaller : BaseHostMethodCaller() {
    /**
     * Checks if the provided UsMethodDto object's class name matches "ultrasound.PatientModel".
     *
     * @param usMethodDto an instance of UsMethodDto which might be null.
     * @return true if usMethodDto is not null and its class name matches "ultrasound.PatientModel", false otherwise.
     */
    override fun isHit(usMethodDto: UsMethodDto?): Boolean {
        return "ultrasound.PatientModel" == usMethodDto?.className
    }

    /**
     * Handles the method call from Flutter and returns a response.
     *
     * @param usMethodDto An instance of UsMethodDto representing the method call from Flutter.
     * @return A UsRespondedArgsDto instance, or null when the method name is unknown.
     */
    override fun onCalled(usMethodDto: UsMethodDto?): UsRespondedArgsDto? {
        if ("getPatientModels()" == usMethodDto?.name) {
            val currentId = CurrentPatientInfo.getPatientId()
            val models = readPatientModels().sortedWith(PatientModelStartTimeDescComparator<PatientModel>())
            val list = buildJsonArray {
                for (pm in models) {
                    addJsonObject {
                        put("patientId", pm._patientId)
                        put("MRN", pm.get_MRN(false))
                        put("firstName", pm.get_firstName(false))
                        put("middleName", pm.get_middleName(false))
                        put("lastName", pm.get_lastName(false))
                        put("birthday", pm.get_birthday(false))
                        put("sex", pm._sex)
                        // date and time hold the exam's own value first, then one entry per image.
                        put("date", pm._date.split(",")[0])
                        put("time", pm._time.split(",")[0])
                        put("startTime", pm._startTime)
                        put("duration", pm._duration)
                        put("current", pm._patientId == currentId)
                    }
                }
            }

            val dto = UsRespondedArgsDto()
            dto.args = list.toString()
            dto.asArgsJson = true
            dto.code = 1
            return dto
        }
        return null
    }

    /**
     * Every stored exam. All ids are read and the cursor closed before any exam is loaded; an id
     * whose exam cannot be loaded is left out.
     */
    private fun readPatientModels(): List<PatientModel> {
        val ids = ArrayList<Long>()
        val c = SqliteHelper.getInstance(ApplicationInitializer.getContext()).selectAllData()
        c.use {
            while (it.moveToNext()) {
                ids.add(it.getLong(it.getColumnIndexOrThrow("_id")))
            }
        }
        return ids.mapNotNull { PatientInfo.getPatientInfo(it) }
    }
}
