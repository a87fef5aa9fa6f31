package com.bradatra.leltekultrasound.flutter.methods.impl

import android.preference.PreferenceManager

import com.symetec.us.dtos.UsMethodDto
import com.symetec.us.dtos.UsRespondedArgsDto
import com.bradatra.leltekultrasound.ApplicationInitializer
import com.bradatra.leltekultrasound.LelJNI
import com.bradatra.leltekultrasound.flutter.beans.ProbeLelWifiInfo
import com.bradatra.leltekultrasound.flutter.methods.BaseHostMethodCaller
import com.bradatra.viewer.model.Probe

import kotlinx.serialization.json.Json

class LelJniMethodCaller : BaseHostMethodCaller() {
    /**
     * Determines if the provided UsMethodDto should be handled by this caller.
     * This method compares the class name of the provided UsMethodDto with a specific string.
     *
     * @param usMethodDto An instance of UsMethodDto. It can be null.
     * @return true if the UsMethodDto's className matches the specific string, false otherwise.
     */
    override fun isHit(usMethodDto: UsMethodDto?): Boolean {
        return "ultrasound.LelJNI" == usMethodDto?.className
    }

    /**
     * Handles the method call from Flutter and returns a response.
     * This method checks the name of the method in the provided UsMethodDto and performs
     * the corresponding action.
     *
     * @param usMethodDto An instance of UsMethodDto representing the method call from Flutter.
     * @return A UsRespondedArgsDto instance that represents the response to the method call.
     * The type of the returned object and its contents depend on the action performed.
     */
    override fun onCalled(usMethodDto: UsMethodDto?): UsRespondedArgsDto? {
        // Branches match the full signature string, parentheses included; a name differing only in
        // its argument list falls through to null.
        if ("getPassword(String)" == usMethodDto?.name) {
            val arg = usMethodDto.args
            val rt = LelJNI.getPassword(arg)

            val dto = UsRespondedArgsDto()
            dto.args = rt
            // Marks args as a plain string, unlike the JSON replies in the branches below.
            dto.asArgsJson = false

            return dto
        }
        else if ("getLelProbeWifiInfo()" == usMethodDto?.name)
        {
            val args = ProbeLelWifiInfo(Probe.forceChannelStatus,
                Probe.force5GChannelStatus ,
                Probe.autoSetGoodChannelMaster)
            val dto = UsRespondedArgsDto()
            dto.args =  Json.Default.encodeToString(ProbeLelWifiInfo.serializer(), args)
            dto.asArgsJson = true
            dto.code = 1
            return dto
        }
        else if ("setLelProbeWifiInfo()" == usMethodDto?.name)
        {
            // Malformed JSON throws here, before any Probe field or preference is changed.
            val args =  Json.Default.decodeFromString<ProbeLelWifiInfo>(usMethodDto.args)

            var dto = UsRespondedArgsDto()
            // The echoed JSON is the decoded input encoded again, not a read-back of Probe state.
            dto.args =  Json.Default.encodeToString(ProbeLelWifiInfo.serializer(), args)
            var sPrefs = PreferenceManager.getDefaultSharedPreferences(ApplicationInitializer.getInstance())
            Probe.forceChannelStatus = args.wifi24G
            Probe.force5GChannelStatus = args.wifi5G
            Probe.autoSetGoodChannelMaster = args.autoSetGoodChannel
            var sEdit = sPrefs.edit()
            sEdit.putInt("LEL_SYS_SETTING_5G_CHANNEL", Probe.force5GChannelStatus)
                ?.putBoolean("LEL_SYS_SETTING_AUTO_GOOD_CHANNEL", Probe.autoSetGoodChannelMaster)
                ?.putInt("LEL_SYS_SETTING_CHANNEL", Probe.forceChannelStatus)
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the reply does not wait on storage.
            sEdit.apply()

            dto.code = 1
            return dto
        }
        return null
    }
}
