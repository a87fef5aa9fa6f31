/*
 * A Flutter platform-view factory that ignores the context, view id and arguments, and returns a
 * new UsPlatformView on each create call.
 */
package com.bradatra.leltekultrasound.flutter.views

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class UsFlutterViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        return UsPlatformView()
    }
}
