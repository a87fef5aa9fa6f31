/*
 * Sends two notifications to Flutter around an FPGA reset: one before, and one after the reset
 * table is reset and native resources are released, which happens only when
 * DeviceConnActivity.uniqueProbe is set.
 */
package com.bradatra.leltekultrasound.flutter.helpers

import com.symetec.us.dtos.UsRespondedArgsDto
import com.bradatra.leltekultrasound.DeviceConnActivity
import com.bradatra.viewer.model.Probe

class ProbeHelper {

    companion object {

        /**
         * FPGA 重置
         *
         */
        fun FPGAfinishReset() {
            AppHelper.callFlutter(UsRespondedArgsDto(100001L, "0", false))
            if (null != DeviceConnActivity.uniqueProbe) {
                Probe.ResetTableLoad()
                Probe.LelReleaseJniRes()
            }
            AppHelper.callFlutter(UsRespondedArgsDto(9999999997L, 0))
        }
    }
}
