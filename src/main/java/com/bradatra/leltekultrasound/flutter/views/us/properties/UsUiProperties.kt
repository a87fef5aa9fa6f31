/*
 * Groups one ImageView and two UsImageView references, all required, non-null and reassignable.
 */
package com.bradatra.leltekultrasound.flutter.views.us.properties

import android.widget.ImageView
import com.bradatra.leltekultrasound.UsImageView

class UsUiProperties (
        var imgParasTuningPortrait: ImageView,
        var usBladderImage1: UsImageView,
        var mImageView: UsImageView
);
