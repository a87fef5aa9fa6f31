package com.bradatra.leltekultrasound.flutter.unai;

import android.graphics.Bitmap;

import java.util.List;

import kotlin.jvm.functions.Function0;

/**
 * The AI engine as UnAiManager uses it (UnAiImpl). It is a Java interface so that Kotlin callers
 * read its getters as properties (unAi.validModules).
 */
public interface UnAi {
    /**
     * @return whether the licence is valid for this probe serial number
     */
    boolean initialize(String licenseString, String ultraUn);

    void setUltrasoundSn(String sn);

    String getPadId();

    String getSign();

    /**
     * Loads the model of aiType, replacing the current one; false when it cannot be loaded.
     */
    boolean loadModel(UnAiType aiType);

    /**
     * The models the licence allows.
     */
    List<UnAiType> getValidModules();

    /**
     * Runs the loaded model on image.
     *
     * @param scale mm per pixel, or null for the scale function's value
     * @return null when no model is loaded or it gives no result
     */
    UnAiResult infer(Bitmap image, Float scale);

    void destroyModel();

    void destroy();

    /**
     * Supplies mm per pixel for infer calls without a scale.
     */
    void setScaleFunc(Function0<Float> scaleFunc);
}
