/*
 * Base for host method callers that gives them the shared method service and a way to push
 * responses to Flutter.
 */
package com.bradatra.leltekultrasound.flutter.methods

import com.symetec.us.dtos.UsRespondedArgsDto
import com.symetec.us.services.UsSymetecMethodService

abstract class BaseHostMethodCaller : HostMethodCaller {

    val usSymetecMethodService: UsSymetecMethodService = UsSymetecMethodService.instance

    fun callFlutter(dto: UsRespondedArgsDto) {
        usSymetecMethodService.callFlutterMethod(dto)
    }
}
