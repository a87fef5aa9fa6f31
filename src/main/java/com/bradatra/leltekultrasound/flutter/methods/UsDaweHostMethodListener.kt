/*
 * Routes each incoming method DTO to the first registered caller whose isHit accepts it, and
 * returns that caller's response. The list order decides which caller wins if several accept the
 * same DTO.
 */
package com.bradatra.leltekultrasound.flutter.methods

import com.symetec.us.dtos.UsMethodDto
import com.symetec.us.dtos.UsRespondedArgsDto
import com.symetec.us.services.UsSymetecMethodService
import com.bradatra.leltekultrasound.flutter.methods.impl.LelJniMethodCaller
import com.bradatra.leltekultrasound.flutter.methods.impl.PatientModelCaller
import com.bradatra.leltekultrasound.flutter.methods.impl.ProbeConnectionCaller
import com.bradatra.leltekultrasound.flutter.methods.impl.SystemMethodCaller
import com.bradatra.leltekultrasound.flutter.methods.impl.UnAiMethodCaller

object UsDaweHostMethodListener : UsSymetecMethodService.UsSymetecMethodListener {

    private val callers: List<HostMethodCaller>

    init {
        // Order matters: firstOrNull stops at the earliest caller that accepts.
        callers = listOf(
            LelJniMethodCaller(),
            ProbeConnectionCaller(),
            PatientModelCaller(),
            SystemMethodCaller(),
            UnAiMethodCaller()
        )
    }

    override fun onCalled(usMethodDto: UsMethodDto?): UsRespondedArgsDto? {
        var responsedDto: UsRespondedArgsDto? = null

        val caller = callers.firstOrNull { x -> x.isHit(usMethodDto) }
        if (caller != null) {
            responsedDto = caller!!.onCalled(usMethodDto)
        }

        // Null when no caller accepts, or when the accepting caller returns null for a method name
        // it does not handle.
        return responsedDto
    }
}
