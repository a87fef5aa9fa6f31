/*
 * Drives an on-screen annotation editor and a delete popup over the ultrasound image views,
 * reacting to local broadcasts registered in the constructor. A SHOW_EDIT broadcast first commits
 * any open edit, then places the edit box at the sent coordinates, remembers the annotation index
 * and shows the keyboard after 100 ms. Committing, through the editor's DONE action or its exit
 * callback, writes the text into one view chosen by probe mode and image type, then clears the
 * index. SHOW_POPMENU moves an anchor view and opens a delete menu for a separately stored index.
 * Call unregister to stop receiving.
 */
package com.bradatra.leltekultrasound.flutter.views.us.receiver

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bradatra.leltekultrasound.ApplicationInitializer
import com.bradatra.leltekultrasound.MImageView
import com.bradatra.leltekultrasound.R
import com.bradatra.leltekultrasound.UsImageView
import com.bradatra.leltekultrasound.customview.MovableEditText
import com.bradatra.leltekultrasound.flutter.views.us.properties.UsProperties
import com.bradatra.leltekultrasound.helper.Utils
import com.bradatra.viewer.model.Probe

class AnnotateReceiver(
    private val mImageView: UsImageView,
    private val imgMMode: MImageView,
    private val imgPWMode: MImageView,
    private val usBladderImage1: UsImageView,
    private val edtAnnotate: MovableEditText,
    private val txvAnchor: TextView,
    private val properties: UsProperties
): BroadcastReceiver() {

    /**
     * Default image type; in modes other than M and PW it routes committed text to
     * usBladderImage1.
     */
    private val LEFT_IMG = "LEFT_IMG"

    private var annotateImgType = LEFT_IMG
    /**
     * Index of the annotation being edited; -1 means no edit is open, so a commit writes nothing.
     */
    private var mAnnotateIndex = -1
    /**
     * Kept apart from mAnnotateIndex so opening or closing the editor does not change which
     * annotation the popup deletes.
     */
    private var mAnnotateIndexToDelete = -1
    /**
     * Main-thread handler, so the delayed keyboard and popup work runs on the UI thread.
     */
    private val handle: Handler

    init {
        handle = ApplicationInitializer.getInstance().mainHandler
        // Commits the edit whenever the edit box invokes this callback, but only while an activity
        // is available.
        edtAnnotate.initializeCallback{
            val activity = ApplicationInitializer.getInstance().activity
            if(activity != null) {
                onAnnotateEditExit(activity, annotateImgType)
            }
        }
        // Four actions handled in onReceive; TOUCH and TOUCH_M both close the editor.
        val filter = IntentFilter("com.bradatra.intent.action.SHOW_EDIT").apply {
            addAction("com.bradatra.intent.action.SHOW_POPMENU")
            addAction("com.bradatra.intent.action.TOUCH")
            addAction("com.bradatra.intent.action.TOUCH_M")
        }
        LocalBroadcastManager.getInstance((ApplicationInitializer.getContext())).registerReceiver(this, filter)
    }

    /**
     * Hides the editor even when there is nothing to save, and only writes text when an index is
     * set. Example: in MODE_M with type "DOWN_IMG" the text goes to imgMMode, with any other type
     * to mImageView; in other modes LEFT_IMG goes to usBladderImage1.
     */
    private fun onAnnotateEditExit(activity: Activity, annotateImgType: String) {
        edtAnnotate.isFocusable = false
        edtAnnotate.visibility = View.GONE
        if (mAnnotateIndex < 0) {
            return
        }
        if (mAnnotateIndex >= 0) {
            if (Probe.getMode() == Probe.EnumMode.MODE_M) {
                if (annotateImgType == "DOWN_IMG") {
                    imgMMode.setAnnotate(mAnnotateIndex, edtAnnotate.text.toString())
                } else {
                    mImageView.setAnnotate(mAnnotateIndex, edtAnnotate.text.toString())
                }
            } else if (Probe.getMode() == Probe.EnumMode.MODE_PW) {
                if (annotateImgType == "DOWN_IMG") {
                    imgPWMode.setAnnotate(mAnnotateIndex, edtAnnotate.text.toString())
                } else {
                    mImageView.setAnnotate(mAnnotateIndex, edtAnnotate.text.toString())
                }
            } else {
                if (annotateImgType == LEFT_IMG) {
                    usBladderImage1.setAnnotate(
                        mAnnotateIndex,
                        edtAnnotate.text.toString()
                    )
                } else {
                    mImageView.setAnnotate(mAnnotateIndex, edtAnnotate.text.toString())
                }
            }
            // Records whether the text just committed was empty.
            properties.isAnnotateEmpty = edtAnnotate.text.toString().isEmpty()
        }
        // Resets the index so a repeated exit, such as the next SHOW_EDIT, does not write again.
        mAnnotateIndex = -1
        // Restores fullscreen, which SHOW_EDIT turns off while the keyboard is up.
        if (properties.fullscreenOn) {
            Utils.setFullScreen(
                activity,
                true
            )
        }
        mImageView.keyboardOn = false
    }
    fun unregister(){
        LocalBroadcastManager.getInstance((ApplicationInitializer.getContext())).unregisterReceiver(this)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if(intent == null) return
        val activity = ApplicationInitializer.getInstance().activity
        if (activity != null){
            if (intent.action == "com.bradatra.intent.action.SHOW_EDIT"){
                // Commits the previous edit under its old type before annotateImgType and the
                // index are replaced.
                onAnnotateEditExit(activity, annotateImgType)
                // A missing "type" extra falls back to LEFT_IMG.
                annotateImgType = intent.getStringExtra("type") ?: LEFT_IMG
                val centerX = intent.getIntExtra("x",-1)
                val centerY = intent.getIntExtra("y",-1)
                val txt = intent.getStringExtra("text")
                // A missing "index" gives -1, so the later commit only hides the box.
                mAnnotateIndex = intent.getIntExtra("index", -1)
                // The cast assumes the edit box sits in a FrameLayout; the margins then place its
                // top-left corner at (x, y).
                val params = edtAnnotate.layoutParams as FrameLayout.LayoutParams
                params.leftMargin = centerX
                params.topMargin = centerY
                edtAnnotate.requestLayout()

                edtAnnotate.setText(txt)
                edtAnnotate.setBackgroundResource(R.color.transparent)
                edtAnnotate.visibility = View.VISIBLE

                // DONE commits using annotateImgType as read when the action fires; returning
                // false leaves the action unconsumed.
                edtAnnotate.setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        onAnnotateEditExit(activity, annotateImgType)
                        edtAnnotate.clearFocus()
                    }
                    false
                }

                edtAnnotate.isFocusable = true
                edtAnnotate.isFocusableInTouchMode = true
                edtAnnotate.requestFocus()

                // Keyboard and fullscreen exit wait 100 ms after requestFocus.
                handle.postDelayed({
                    mImageView.keyboardOn = true
                    (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).apply {
                        showSoftInput(edtAnnotate, 0)
                    }
                    if (properties.fullscreenOn) {
                        Utils.setFullScreen(
                            activity,
                            false
                        )
                    }
                }, 100)
            }else if (intent.action == "com.bradatra.intent.action.SHOW_POPMENU"){
                val centerX = intent.getIntExtra("x",-1)
                val centerY = intent.getIntExtra("y",-1)
                mAnnotateIndexToDelete = intent.getIntExtra("index", -1)
                val params = txvAnchor.layoutParams as FrameLayout.LayoutParams
                params.leftMargin = centerX
                params.topMargin = centerY
                txvAnchor.requestLayout()
                // The popup opens 10 ms later, after the anchor has been moved.
                handle.postDelayed({
                    val popupMenu = PopupMenu(activity, txvAnchor)
                    popupMenu.menuInflater.inflate(R.menu.annotation, popupMenu.menu)
                    popupMenu.setOnMenuItemClickListener { item ->
                        when(item.itemId){
                            // Deletion always goes to mImageView, whatever image type was last
                            // edited.
                            R.id.delete -> mImageView.removeAnnotate(mAnnotateIndexToDelete)
                        }
                        popupMenu.dismiss()
                        true
                    }
                    // Dismiss also runs after an item click, so fullscreen is restored in both
                    // cases.
                    popupMenu.setOnDismissListener {
                        if (properties.fullscreenOn) {
                            Utils.setFullScreen(
                                activity,
                                true
                            )
                        }
                    }
                    popupMenu.show()
                },10)

            }else if (intent.action == "com.bradatra.intent.action.TOUCH"){
                // Runs the DONE handling set up by SHOW_EDIT, committing any open edit.
                edtAnnotate.onEditorAction(EditorInfo.IME_ACTION_DONE)
            }else if (intent.action == "com.bradatra.intent.action.TOUCH_M"){
                edtAnnotate.onEditorAction(EditorInfo.IME_ACTION_DONE)
            }

        }
    }
}
