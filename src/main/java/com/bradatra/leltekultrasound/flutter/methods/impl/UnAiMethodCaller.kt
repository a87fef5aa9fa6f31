package com.bradatra.leltekultrasound.flutter.methods.impl

import com.symetec.us.dtos.UsMethodDto
import com.symetec.us.dtos.UsRespondedArgsDto
import com.bradatra.leltekultrasound.flutter.ProbeInfo
import com.bradatra.leltekultrasound.flutter.methods.BaseHostMethodCaller
import com.bradatra.leltekultrasound.flutter.unai.UnAiManager
import com.bradatra.leltekultrasound.flutter.unai.UnAiType

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Answers the Flutter side's AI calls through UnAiManager. Every model stays behind the AI SDK's
 * licence: nothing loads until initialize() has been given a licence that the SDK accepts.
 *
 * className "ultrasound.UnAi"; methods:
 * - `initialize(String)`: args `{"license": <licence text>, "ultraSn": <the probe serial pushed as
 *   type 9999999997, action 2>}`; code 1 when the SDK accepts the licence for that serial, else 0.
 * - `getValidModules()`: args is a JSON list of the licensed model names (UnAiType.nameStr);
 *   code 1.
 * - `setUnAiPresets(String)`: args is a JSON object, preset name → list of model names (the first
 *   names the preset's model); kept in ProbeInfo.unAiPresets; code 1.
 * - `loadModel(String)`: args is a preset name; loads its model; code 1 when that model is loaded.
 * - `releaseModel()`: frees the loaded model; code 1.
 */
class UnAiMethodCaller : BaseHostMethodCaller() {
    /**
     * Checks if the provided UsMethodDto object's class name matches "ultrasound.UnAi".
     *
     * @param usMethodDto an instance of UsMethodDto which might be null.
     * @return true if usMethodDto is not null and its class name matches "ultrasound.UnAi", false otherwise.
     */
    override fun isHit(usMethodDto: UsMethodDto?): Boolean {
        return "ultrasound.UnAi" == usMethodDto?.className
    }

    /**
     * Handles the method call from Flutter and returns a response.
     *
     * @param usMethodDto An instance of UsMethodDto representing the method call from Flutter.
     * @return A UsRespondedArgsDto instance, or null when the method name is unknown.
     */
    override fun onCalled(usMethodDto: UsMethodDto?): UsRespondedArgsDto? {
        val manager = UnAiManager.shared
        if ("initialize(String)" == usMethodDto?.name) {
            // Malformed JSON or a missing field throws here, before the SDK is touched.
            val args = Json.parseToJsonElement(usMethodDto.args).jsonObject
            val license = args.getValue("license").jsonPrimitive.content
            val ultraSn = args.getValue("ultraSn").jsonPrimitive.content

            val dto = UsRespondedArgsDto()
            dto.code = if (manager.unAi.initialize(license, ultraSn)) 1 else 0
            return dto
        } else if ("getValidModules()" == usMethodDto?.name) {
            val names = manager.unAi.validModules.map { it.nameStr }

            val dto = UsRespondedArgsDto()
            dto.args = Json.encodeToString(names)
            dto.asArgsJson = true
            dto.code = 1
            return dto
        } else if ("setUnAiPresets(String)" == usMethodDto?.name) {
            ProbeInfo.unAiPresets = Json.decodeFromString<Map<String, List<String>>>(usMethodDto.args)

            val dto = UsRespondedArgsDto()
            dto.code = 1
            return dto
        } else if ("loadModel(String)" == usMethodDto?.name) {
            val presetName = usMethodDto.args
            manager.loadModel(presetName)
            // loadModel keeps the previous model when the new one cannot load, so the loaded type
            // is compared with the one the preset names.
            val wanted = ProbeInfo.unAiPresets[presetName]?.firstOrNull()

            val dto = UsRespondedArgsDto()
            dto.code = if (manager.currentType != UnAiType.UNKNOWN && manager.currentType.nameStr == wanted) 1 else 0
            return dto
        } else if ("releaseModel()" == usMethodDto?.name) {
            manager.releaseModel()

            val dto = UsRespondedArgsDto()
            dto.code = 1
            return dto
        }
        return null
    }
}
