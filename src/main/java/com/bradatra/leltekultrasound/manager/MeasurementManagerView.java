/*
 * Base for measurement views that hold two text y offsets set by callers and must report how many
 * measure values they have; by default they export no JSON (null).
 */
package com.bradatra.leltekultrasound.manager;

import org.json.JSONObject;

public abstract class MeasurementManagerView {
    protected float textDistanceY;
    protected float textCoordinateY;

    public MeasurementManagerView() {

    }

    public void setTextDistanceY(float y) {
        this.textDistanceY = y;
    }

    public void setTextCoordinateY(float y) {
        this.textCoordinateY = y;
    }

    public abstract int getMeasureValueCnt();

    public JSONObject toExportJson() {
        return null;
    }
}
