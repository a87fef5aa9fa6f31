package com.bradatra.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

/**
 * A draggable end handle of a measuring line, for the OB views that have no nested copy of their
 * own (OBCanineView, OBCanineHDBDView, OBFelineView, OBLivestockView). It is the plain form of the
 * nested PlusIcons the other measure views keep (as in ArrowView): the drawable at its own size,
 * centred on a Point it shares with the view.
 */
public class PlusIcons {
    /**
     * Shared by every instance. It is reset once past 1, so each new pair of icons gets IDs 0 and
     * 1, matching their list index; the views create them in pairs.
     */
    static int count;
    Bitmap bitmap;
    Context mContext;
    /**
     * The same object as the line end passed in, so setX/setY move the measured line.
     */
    Point point;
    int id;

    public PlusIcons(Context context, int resId, Point point) {
        if (count > 1) {
            count = 0;
        }
        this.id = count++;
        bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        this.mContext = context;
        this.point = point;
    }

    public int getWidthOfBall() {
        return bitmap.getWidth();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(int resId) {
        bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
    }

    public int getX() {
        return point.x;
    }

    public void setX(int x) {
        point.x = x;
    }

    public int getY() {
        return point.y;
    }

    public void setY(int y) {
        point.y = y;
    }

    public int getID() {
        return id;
    }
}
