/*
 * A caller claims a method DTO through isHit and answers it through the inherited onCalled.
 */
package com.bradatra.leltekultrasound.flutter.methods

import com.symetec.us.dtos.UsMethodDto
import com.symetec.us.services.UsSymetecMethodService

interface HostMethodCaller : UsSymetecMethodService.UsSymetecMethodListener {
    fun isHit(usMethodDto: UsMethodDto?): Boolean
}
