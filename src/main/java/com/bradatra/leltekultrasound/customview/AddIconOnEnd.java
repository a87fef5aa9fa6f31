package com.bradatra.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * A handle icon drawn on a measurement point. The Point is shared, not copied: moving the icon
 * moves the owner's point and the owner's point moves the icon. x and y are in image coordinates;
 * the owner maps them to the screen.
 */
public class AddIconOnEnd {
    private Context mContext;
    private Bitmap bitmap;
    private Point point;
    private int id;

    public AddIconOnEnd(Context context, int iconWhat, Point point, int id) {
        this.mContext = context;
        this.point = point;
        this.id = id;
        bitmap = decodeIcon(context, iconWhat);
    }

    /**
     * PNG icons are decoded directly. Vector or shape drawables give no bitmap from
     * BitmapFactory, so they are rendered at their intrinsic size (24 px when they have none).
     */
    private static Bitmap decodeIcon(Context context, int resId) {
        Bitmap decoded = BitmapFactory.decodeResource(context.getResources(), resId);
        if (decoded != null) {
            return decoded;
        }
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        int w = 24, h = 24;
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            w = drawable.getIntrinsicWidth();
            h = drawable.getIntrinsicHeight();
        }
        Bitmap rendered = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        if (drawable != null) {
            Canvas canvas = new Canvas(rendered);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
        }
        return rendered;
    }

    public int getWidthOfBall() {
        return bitmap.getWidth();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(int resId) {
        bitmap = decodeIcon(mContext, resId);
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
