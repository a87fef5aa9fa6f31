/*
 * Keeps at most one loading popup on screen through shared companion state. showDialog creates a
 * centered XPopup only when none is showing; otherwise it reuses the existing one and updates its
 * message. Each call restarts a 15-second timer that dismisses whatever is still showing. A tag
 * recorded with the popup lets its owner dismiss it selectively. The popup's dismiss callback
 * clears the shared state so the next call starts fresh.
 */
package com.bradatra.leltekultrasound.flutter.dialog

import android.content.Context
import android.view.View
import android.widget.TextView

import com.bradatra.leltekultrasound.ApplicationInitializer
import com.bradatra.leltekultrasound.R
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView

class LoadingDialog(context: Context) : CenterPopupView(context) {
    companion object {
        /**
         * The one shared popup; when it is null or no longer showing, the next showDialog builds a
         * new one.
         */
        var _dialog: BasePopupView? = null
        /**
         * Tag from the latest showDialog call; every call overwrites it, even when the existing
         * popup is reused.
         */
        var activeTag: Any? = null

        // Auto-dismisses a loading dialog that is still showing after the timeout.
        val _dismissCallback = Runnable {
            // The isLoading check leaves an already-closed popup alone; its own dismiss callback
            // has cleared the state in that case.
            if (isLoading()) {
                _dialog?.smartDismiss()
                _dialog = null
                activeTag = null
            }
        }

        @JvmStatic
        fun isLoading(): Boolean {
            return _dialog != null && _dialog!!.isShow
        }

        @JvmStatic
        fun dismissMe() {
            dismissMe(null)
        }

        @JvmStatic
        fun dismissMe(tag: Any?) {
            // A tagged dismiss acts only on a matching tag: after showDialog with tag A,
            // dismissMe(B) does nothing and dismissMe(A) closes the popup.
            if (tag != null) {
                if (activeTag == tag) {
                    _dialog?.smartDismiss()
                    _dialog = null
                    activeTag = null
                }
            } else if (activeTag == null) {
                _dialog?.smartDismiss()
                _dialog = null
            }
        }

        @JvmStatic
        fun showDialog(
            context: Context,
            message: String? = null,
            dismissCallback: ((dialog: BasePopupView) -> Unit)? = null
        ) {
            showDialog(context, message, null, dismissCallback)
        }

        @JvmStatic
        fun showDialog(
            context: Context,
            message: String?,
            tag: Any?,
            dismissCallback: ((dialog: BasePopupView) -> Unit)?
        ) {
            // Removing the pending callback first keeps only one timeout queued, counted from the
            // most recent call.
            ApplicationInitializer.getInstance().mainHandler.apply {
                removeCallbacks(_dismissCallback);
                postDelayed(_dismissCallback, 15000);
            }

            activeTag = tag
            if (_dialog == null || !_dialog!!.isShow) {
                val dialogDismissCallback = SymetecSimpleCallback()
                // Runs the caller's callback first, then clears the shared state if it still
                // refers to this popup, so the next showDialog builds a new popup.
                dialogDismissCallback.dismissCallback = {
                    dismissCallback?.invoke(it)
                    if (_dialog === it) {
                        _dialog = null
                        activeTag = null
                    }
                }

                val dialog = LoadingDialog(
                    context
                )

                _dialog = XPopup.Builder(context).dismissOnTouchOutside(false).autoDismiss(true)
                    .isViewMode(false).setPopupCallback(dialogDismissCallback)
                    .asCustom(dialog)
                    .show()
            }

            // A null message leaves the text view as it was, so a reused popup keeps its previous
            // text.
            if (message != null) {
                _dialog!!.findViewById<TextView>(R.id.txvLoading)?.let {
                    it.text = message
                    it.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun getImplLayoutId(): Int {
        return R.layout.progress_dialog2
    }
}
