/*
 * Centered XPopup that shows a body-mark image and, when given, a probe posture. onCreate loads
 * both into a BodyMarkWrapperView from the constructor values. The companion keeps the popup last
 * shown by showDialog in _dialog, so that dismiss() can close it from anywhere.
 */
package com.bradatra.leltekultrasound.flutter.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.bradatra.leltekultrasound.R
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView
import com.bradatra.leltekultrasound.flutter.beans.BodyMarkProbePosture
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView

@SuppressLint("ViewConstructor")
class BodyMarkPanelDialog(
    context: Context,
    val posture: BodyMarkProbePosture?,
    val bordyMark: Drawable
) : CenterPopupView(context) {

    override fun getImplLayoutId(): Int = R.layout.body_mark_wrapper_view2
    override fun onCreate() {
        val myView =
            findViewById<BodyMarkWrapperView>(R.id.layout_centerview_bodymarkview) as BodyMarkWrapperView
        //預先載入
        if (bordyMark is BitmapDrawable) {
            myView.setImageBitmap(bordyMark.bitmap)
        }
        // Degree callbacks go to the hosting context only when it implements DegressCallback.
        if (context is BodyMarkWrapperView.DegressCallback) {
            myView.initCallback(context as BodyMarkWrapperView.DegressCallback)
        }

        if (posture != null) {
            val mBodyMarkView = myView.mBodyMarkView
            mBodyMarkView.initPoint(
                myView.convertDpToPx(
                    context,
                    BodyMarkWrapperView.dp.toFloat()
                )
            )
            // A point counts as set when either coordinate exceeds 0.01. For example, start (0, 0)
            // skips setStartPoint, while (0.3, 0) calls it. End and center follow the same rule.
            if (posture.start.x > 0.01 || posture.start.y > 0.01) {
                mBodyMarkView.setStartPoint(posture.start.x, posture.start.y)
            }
            if (posture.end.x > 0.01 || posture.end.y > 0.01) {
                mBodyMarkView.setEndPoint(posture.end.x, posture.end.y)
            }
            if (posture.center.x > 0.01 || posture.center.y > 0.01) {
                mBodyMarkView.setCircleCenter(posture.center.x, posture.center.y)
            }
            mBodyMarkView.setDegress(posture.degree)
            myView.mSeekBar.setProgress(posture.degree, false)
        }
    }


    companion object {
        var _dialog : BasePopupView? = null

        fun dismiss() {
            _dialog?.apply {
                smartDismiss()
            }
        }

        fun showDialog(
            context: Context,
            posture: BodyMarkProbePosture,
            bodyMark: Drawable,
            dismissCallback: ((BasePopupView) -> Unit)?
        ) {
            val callback = SymetecSimpleCallback()
            callback.dismissCallback = {
                dismissCallback?.invoke(it)
                if (_dialog === it) _dialog = null
            }
            BodyMarkPanelDialog(context, posture, bodyMark).also { dialog ->
                _dialog = XPopup.Builder(context)
                    .autoDismiss(true)
                    .isViewMode(true)
                    .setPopupCallback(callback)
                    .asCustom(dialog)
                    .show()
            }
        }
    }
}
