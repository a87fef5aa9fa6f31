/*
 * Adapts XPopup's SimpleCallback to settable lambdas, forwarding onShow and onDismiss to
 * showCallback and dismissCallback; leaving a lambda null makes that event a no-op.
 */
package com.bradatra.leltekultrasound.flutter.dialog

import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.interfaces.SimpleCallback

class SymetecSimpleCallback : SimpleCallback() {
    var showCallback: ((BasePopupView) -> Unit)? = null
    var dismissCallback: ((BasePopupView) -> Unit)? = null

    override fun onShow(popupView: BasePopupView) {
        showCallback?.invoke(popupView)
    }

    override fun onDismiss(popView: BasePopupView) {
        dismissCallback?.invoke(popView)
    }
}
