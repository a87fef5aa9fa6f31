/*
 * Builds flat JSON records for report items such as body marks, annotations, distances, ellipses,
 * arrows, angles, polygons and regions of interest. Each builder creates a fresh JSONObject, puts
 * the caller's tag under "tag" first, then puts the item's fields under the key constants declared
 * above, and returns the object. Numeric arguments become strings through concatenation with ""
 * before they are stored, so readers must parse them back. Only getDoubleDistanceWithOBGA stores a
 * non-string value, a nested array. A JSONException is printed, and the object built so far is
 * still returned.
 */
package com.bradatra.leltekultrasound.helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonData {
    //Tag
    public static final String TAG = "tag";
    /**
     * Key for the payload of a plain tag record. getTagValue and getTagIndexValue store the
     * caller's string under it unchanged.
     */
    public static final String VALUE = "value";
    /**
     * Key for the position added by getTagIndexValue. It is stored as text, so an index of 3
     * arrives as "3", not as a number.
     */
    public static final String INDEX = "index";
    //Body mark data
    public static final String ICON_PATH = "iconPath";
    /**
     * Key for the body-mark degree. getBodyMark stores the int as text, so 90 becomes "90". The
     * DEGREE_* keys below hold the float coordinates and radius written with it.
     */
    public static final String DEGREE = "degree";
    public static final String DEGREE_START_X = "degreeStartX";
    public static final String DEGREE_START_Y = "degreeStartY";
    public static final String DEGREE_END_X = "degreeEndX";
    public static final String DEGREE_END_Y = "degreeEndY";
    public static final String DEGREE_CIRCLE_X = "degreeCircleX";
    public static final String DEGREE_CIRCLE_Y = "degreeCircleY";
    public static final String DEGREE_VALUE_R = "degreeValueR";
    //Annotate Data
    public static final String ANN_POINT_X = "annPointX";
    public static final String ANN_POINT_Y = "annPointY";
    /**
     * Key for the annotation text, stored as passed. With Android's org.json, a null text leaves
     * the key out, because put with a null value removes the mapping.
     */
    public static final String ANN_TEXT = "annText";
    //Distance
    public static final String DIST_POINT1_X = "distPoint1X";
    public static final String DIST_POINT1_Y = "distPoint1Y";
    public static final String DIST_POINT2_X = "distPoint2X";
    public static final String DIST_POINT2_Y = "distPoint2Y";
    /**
     * Key for the measured length. The float goes through Float.toString, so 12.5f is stored as
     * "12.5", and a value of ten million or more is stored as scientific text such as "1.0E7".
     */
    public static final String DISTANCE = "distance";
    public static final String DISTANCE_Q1 = "distanceQ1";
    public static final String DISTANCE_Q2 = "distanceQ2";
    public static final String DISTANCE_Q3 = "distanceQ3";
    public static final String DISTANCE_Q4 = "distanceQ4";
    public static final String DISTANCE_Q1_UNIT = "distanceQ1Unit";
    public static final String DISTANCE_Q2_UNIT = "distanceQ2Unit";
    public static final String DISTANCE_Q3_UNIT = "distanceQ3Unit";
    public static final String DISTANCE_Q4_UNIT = "distanceQ4Unit";
    public static final String DISTANCE_AFI = "distanceAFI";
    public static final String DISTANCE_AFI_UNIT = "distanceAFIUnit";
    public static final String MEAN = "mean";
    public static final String MEAN_UNIT = "meanUnit";
    /**
     * Key for the colour shared by the distance, ellipse, arrow, angle and polygon builders. The
     * int is stored as signed decimal text, so opaque red 0xFFFF0000 becomes "-65536".
     */
    public static final String DRAW_COLOR = "drawColor";
    /**
     * Key for the unit string. Only the second getDistance overload and getDistanceWithOBGA write
     * it.
     */
    public static final String DIST_UNIT = "distUnit";
    //Ellipse
    public static final String ELLI_POINT1_X = "elliPoint1X";
    public static final String ELLI_POINT1_Y = "elliPoint1Y";
    public static final String ELLI_POINT2_X = "elliPoint2X";
    public static final String ELLI_POINT2_Y = "elliPoint2Y";
    public static final String ELLI_POINT3_X = "elliPoint3X";
    public static final String ELLI_POINT3_Y = "elliPoint3Y";
    public static final String ELLI_POINT4_X = "elliPoint4X";
    public static final String ELLI_POINT4_Y = "elliPoint4Y";
    public static final String ELLI_POINT_MID_X = "elliPointMidX";
    public static final String ELLI_POINT_MID_Y = "elliPointMidY";
    /**
     * Key for an area value. Both getEllipse and getPolygon write it, so this key alone does not
     * identify the shape; the record's other keys and its tag do.
     */
    public static final String AREA = "area";
    public static final String PERIMETER = "perimeter";
    public static final String AREA_UNIT = "areaUnit";
    public static final String PERIMETER_UNIT = "perimeterUnit";
    //Arrow
    public static final String ARR_POINT1_X = "arrPoint1X";
    public static final String ARR_POINT1_Y = "arrPoint1Y";
    public static final String ARR_POINT2_X = "arrPoint2X";
    public static final String ARR_POINT2_Y = "arrPoint2Y";
    //Mark
    public static final String MARK_POINT_X = "markPointX";
    public static final String MARK_POINT_Y = "markPointY";
    public static final String RES_ID = "resId";
    //Angle
    public static final String ANG_PEAK_X = "angPeakX";
    public static final String ANG_PEAK_Y = "angPeakY";
    public static final String ANG_LEFT_X = "angLeftX";
    public static final String ANG_LEFT_Y = "angLeftY";
    public static final String ANG_RIGHT_X = "angRightX";
    public static final String ANG_RIGHT_Y = "angRightY";
    public static final String ANGLE = "angle";
    public static final String ANG_ALPHA = "angAlpha";
    public static final String ANG_BETA = "angBeta";
    //Polygon
    public static final String POLY_ALL_X = "polyAllX";
    /**
     * POLY_ALL_X and this key hold vertex lists that the caller has already formatted as strings.
     * getPolygon stores them verbatim without parsing.
     */
    public static final String POLY_ALL_Y = "polyAllY";
    public static final String POLY_START_X = "polyStartX";
    public static final String POLY_START_Y = "polyStartY";
    public static final String POLY_MOUSE_X = "polyMouseX";
    public static final String POLY_MOUSE_Y = "polyMouseY";
    //ROI
    public static final String ROI_BALL0_X = "roiBall0X";
    public static final String ROI_BALL0_Y = "roiBall0Y";
    public static final String ROI_BALL1_X = "roiBall1X";
    public static final String ROI_BALL1_Y = "roiBall1Y";
    public static final String ROI_BALL2_X = "roiBall2X";
    public static final String ROI_BALL2_Y = "roiBall2Y";
    public static final String ROI_BALL3_X = "roiBall3X";
    public static final String ROI_BALL3_Y = "roiBall3Y";
    public static final String ROI_DIFF_THETA = "roiDiffTheta";
    public static final String ROI_START_THETA = "roiStartTheta";
    public static final String ROI_DEPTH = "roiDepth";
    public static final String ROI_START_R = "roiStartR";
    public static final String ROI_END_R = "roiEndR";
    //OBGestational-Age
    public static final String OB_GESTATIONAL_AGE = "OBGestationalAge";
    /**
     * Key for the nested JSONArray written by getDoubleDistanceWithOBGA. It is the only key in
     * this class whose value is not a string.
     */
    public static final String DISTANCE_GROUP = "distanceGroup";
    //Line
    public static final String Line_END_X = "lineEndX";
    public static final String Line_END_Y = "lineEndY";
    public static final String Line_SATRT_X = "lineStartX";
    public static final String Line_SATRT_Y = "lineStartY";
    public static final String Line_END_TRACK_X = "lineEndTrackX";
    public static final String Line_END_TRACK_Y = "lineEndTrackY";
    public static final String Line_SATRT_TRACK_X = "lineStartTrackX";
    public static final String Line_SATRT_TRACK_Y = "lineStartTrackY";
    public static final String LINE_GROUP = "lineGroup";
    public static final String DIRECTION = "direction";
    public static final String DIRECTION_ID = "directionID";
    //Diam
    public static final String DIAM_REDUC = "diamReduc";
    public static final String DIAM_REDUC_UNIT = "diamReducUnit";

    /**
     * Returns {"tag": tag, "value": value}. Both strings are stored as passed, so a null value
     * yields an object that holds only the tag.
     */
    public static JSONObject getTagValue(String tag, String value){
        JSONObject object = new JSONObject();
        try {
            object.put(TAG, tag);
            object.put(VALUE, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Same shape as getTagValue plus an "index" field. The fields are put in the order tag, index,
     * value.
     */
    public static JSONObject getTagIndexValue(String tag, String index, String value){
        JSONObject object = new JSONObject();
        try {
            object.put(TAG, tag);
            object.put(INDEX, index);
            object.put(VALUE, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Writes the icon path as given and every numeric field as text. For example, degree 45 with
     * degreeStartX 12.5f gives "degree":"45" and "degreeStartX":"12.5".
     */
    public static JSONObject getBodyMark(String tag, String iconPath, int degree, float degreeStartX,
                                         float degreeStartY, float degreeEndX, float degreeEndY, float degreeCircleX,
                                         float degreeCircleY, float degreeValueR){
        JSONObject object = new JSONObject();
        try {
            object.put(TAG, tag);
            object.put(ICON_PATH, iconPath);
            // Concatenating with an empty string is how each numeric field becomes text. A plain
            // put of the number would store a JSON number instead of a string.
            object.put(DEGREE, ""+degree);
            object.put(DEGREE_START_X, ""+degreeStartX);
            object.put(DEGREE_START_Y, ""+degreeStartY);
            object.put(DEGREE_END_X, ""+degreeEndX);
            object.put(DEGREE_END_Y, ""+degreeEndY);
            object.put(DEGREE_CIRCLE_X, ""+degreeCircleX);
            object.put(DEGREE_CIRCLE_Y, ""+degreeCircleY);
            object.put(DEGREE_VALUE_R, ""+degreeValueR);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * The coordinates are floats stored as text, so 100f becomes "100.0". A reader needs a float
     * parse here, not an int parse.
     */
    public static JSONObject getAnnotate(String tag, float annPointX, float annPointY, String annText){
        JSONObject object = new JSONObject();
        try {
            object.put(TAG, tag);
            object.put(ANN_POINT_X, ""+annPointX);
            object.put(ANN_POINT_Y, ""+annPointY);
            object.put(ANN_TEXT, annText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * The integer endpoints, the float length and the colour are written as text. This overload
     * writes no unit key.
     */
    public static JSONObject getDistance(String tag, int distPoint1X, int distPoint1Y, int distPoint2X,
                                         int distPoint2Y, float distance, int drawColor){
        JSONObject object = new JSONObject();
        try {
            object.put(TAG, tag);
            object.put(DIST_POINT1_X, ""+distPoint1X);
            object.put(DIST_POINT1_Y, ""+distPoint1Y);
            object.put(DIST_POINT2_X, ""+distPoint2X);
            object.put(DIST_POINT2_Y, ""+distPoint2Y);
            object.put(DISTANCE, ""+distance);
            object.put(DRAW_COLOR, ""+drawColor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Identical to the overload above, except that distUnit is added last under "distUnit".
     */
    public static JSONObject getDistance(String tag, int distPoint1X, int distPoint1Y, int distPoint2X,
                                         int distPoint2Y, float distance, int drawColor, String distUnit){
        JSONObject object = new JSONObject();
        try {
            object.put(TAG, tag);
            object.put(DIST_POINT1_X, ""+distPoint1X);
            object.put(DIST_POINT1_Y, ""+distPoint1Y);
            object.put(DIST_POINT2_X, ""+distPoint2X);
            object.put(DIST_POINT2_Y, ""+distPoint2Y);
            object.put(DISTANCE, ""+distance);
            object.put(DRAW_COLOR, ""+drawColor);
            object.put(DIST_UNIT, distUnit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Records four outline points, a midpoint, the area and the colour. The int coordinates become
     * whole-number text such as "240", and the float area keeps a decimal point, as in "3.0".
     */
    public static JSONObject getEllipse(String tag, int elliPoint1X, int elliPoint1Y, int elliPoint2X, int elliPoint2Y,
                                        int elliPoint3X, int elliPoint3Y, int elliPoint4X, int elliPoint4Y,
                                        int elliPointMidX, int elliPointMidY, float area, int drawColor){
        JSONObject object = new JSONObject();
        try {
            object.put(TAG, tag);
            object.put(ELLI_POINT1_X, ""+elliPoint1X);
            object.put(ELLI_POINT1_Y, ""+elliPoint1Y);
            object.put(ELLI_POINT2_X, ""+elliPoint2X);
            object.put(ELLI_POINT2_Y, ""+elliPoint2Y);
            object.put(ELLI_POINT3_X, ""+elliPoint3X);
            object.put(ELLI_POINT3_Y, ""+elliPoint3Y);
            object.put(ELLI_POINT4_X, ""+elliPoint4X);
            object.put(ELLI_POINT4_Y, ""+elliPoint4Y);
            object.put(ELLI_POINT_MID_X, ""+elliPointMidX);
            object.put(ELLI_POINT_MID_Y, ""+elliPointMidY);
            object.put(AREA, ""+area);
            object.put(DRAW_COLOR, ""+drawColor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Stores the two end points and the colour, all ints, as text. Nothing else about the arrow is
     * recorded.
     */
    public static JSONObject getArrow(String tag, int arrPoint1X, int arrPoint1Y,
                                      int arrPoint2X, int arrPoint2Y, int drawColor){
        JSONObject object = new JSONObject();
        try {
            object.put(TAG, tag);
            object.put(ARR_POINT1_X, ""+arrPoint1X);
            object.put(ARR_POINT1_Y, ""+arrPoint1Y);
            object.put(ARR_POINT2_X, ""+arrPoint2X);
            object.put(ARR_POINT2_Y, ""+arrPoint2Y);
            object.put(DRAW_COLOR, ""+drawColor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONObject getMark(String tag, int markPointX, int markPointY, String resId){
        JSONObject object = new JSONObject();
        try {
            object.put(TAG, tag);
            object.put(MARK_POINT_X, ""+markPointX);
            object.put(MARK_POINT_Y, ""+markPointY);
            // Unlike the other string fields, resId goes through concatenation. That turns a null
            // into the text "null" instead of omitting the key.
            object.put(RES_ID, ""+resId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * The three points are floats, but the angle itself is an int. An angle of 37 is stored as
     * "37", while a peak x of 37f would be stored as "37.0".
     */
    public static JSONObject getAngle(String tag, float angPeakX, float angPeakY, float angLeftX,
                                      float angLeftY, float angRightX, float angRightY, int angle, int drawColor){
        JSONObject object = new JSONObject();
        try {
            object.put(TAG, tag);
            object.put(ANG_PEAK_X, ""+angPeakX);
            object.put(ANG_PEAK_Y, ""+angPeakY);
            object.put(ANG_LEFT_X, ""+angLeftX);
            object.put(ANG_LEFT_Y, ""+angLeftY);
            object.put(ANG_RIGHT_X, ""+angRightX);
            object.put(ANG_RIGHT_Y, ""+angRightY);
            object.put(ANGLE, ""+angle);
            object.put(DRAW_COLOR, ""+drawColor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * polyAllX and polyAllY are stored as they are, while the start point, mouse point, area and
     * colour are converted to text.
     */
    public static JSONObject getPolygon(String tag, String polyAllX, String polyAllY, float polyStartX,
                                        float polyStartY, float polyMouseX, float polyMouseY, float area, int drawColor){
        JSONObject object = new JSONObject();
        try {
            object.put(TAG, tag);
            object.put(POLY_ALL_X, polyAllX);
            object.put(POLY_ALL_Y, polyAllY);
            object.put(POLY_START_X, ""+polyStartX);
            object.put(POLY_START_Y, ""+polyStartY);
            object.put(POLY_MOUSE_X, ""+polyMouseX);
            object.put(POLY_MOUSE_Y, ""+polyMouseY);
            object.put(AREA, ""+area);
            object.put(DRAW_COLOR, ""+drawColor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Stores fourteen entries: the tag, eight ball coordinates and five further floats, each as
     * float text such as "0.5".
     */
    public static JSONObject getROI(String tag, float roiBall0X, float roiBall0Y, float roiBall1X,
                                    float roiBall1Y, float roiBall2X, float roiBall2Y, float roiBall3X,
                                    float roiBall3Y, float roiDiffTheta, float roiStartTheta, float roiDepth,
                                    float roiStartR, float roiEndR){
        JSONObject object = new JSONObject();
        try {
            object.put(TAG, tag);
            object.put(ROI_BALL0_X, ""+roiBall0X);
            object.put(ROI_BALL0_Y, ""+roiBall0Y);
            object.put(ROI_BALL1_X, ""+roiBall1X);
            object.put(ROI_BALL1_Y, ""+roiBall1Y);
            object.put(ROI_BALL2_X, ""+roiBall2X);
            object.put(ROI_BALL2_Y, ""+roiBall2Y);
            object.put(ROI_BALL3_X, ""+roiBall3X);
            object.put(ROI_BALL3_Y, ""+roiBall3Y);
            object.put(ROI_DIFF_THETA, ""+roiDiffTheta);
            object.put(ROI_START_THETA, ""+roiStartTheta);
            object.put(ROI_DEPTH, ""+roiDepth);
            object.put(ROI_START_R, ""+roiStartR);
            object.put(ROI_END_R, ""+roiEndR);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Same fields as the unit-taking getDistance, followed by the caller's string under
     * "OBGestationalAge", stored as passed.
     */
    public static JSONObject getDistanceWithOBGA(String tag, int distPoint1X, int distPoint1Y, int distPoint2X,
                                         int distPoint2Y, float distance, int drawColor, String distUnit,
                                                 String OBGestationalAge){
        JSONObject object = new JSONObject();
        try {
            object.put(TAG, tag);
            object.put(DIST_POINT1_X, ""+distPoint1X);
            object.put(DIST_POINT1_Y, ""+distPoint1Y);
            object.put(DIST_POINT2_X, ""+distPoint2X);
            object.put(DIST_POINT2_Y, ""+distPoint2Y);
            object.put(DISTANCE, ""+distance);
            object.put(DRAW_COLOR, ""+drawColor);
            object.put(DIST_UNIT, distUnit);
            object.put(OB_GESTATIONAL_AGE, OBGestationalAge);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Stores only the tag, the caller's JSONArray and the age string. The array stays a JSON array
     * rather than text, so serializing the result writes its elements inline.
     */
    public static JSONObject getDoubleDistanceWithOBGA(String tag, JSONArray distanceGroup,
                                                 String OBGestationalAge){
        JSONObject object = new JSONObject();
        try {
            object.put(TAG, tag);
            object.put(DISTANCE_GROUP,distanceGroup);
            object.put(OB_GESTATIONAL_AGE, OBGestationalAge);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
