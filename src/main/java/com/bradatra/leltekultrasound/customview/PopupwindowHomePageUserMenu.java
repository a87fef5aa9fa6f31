/*
 * Shows a small user menu as a popup near a given screen position and reports which entry was
 * tapped. init must run first. It inflates the layout, converts the fixed offsets to pixels, gives
 * each entry a click listener that carries an action code, and shows the popup at once.
 * startPopUpWindow then chooses which entries are visible, and updateLocation moves the open popup
 * using the same offsets.
 */
package com.bradatra.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.bradatra.leltekultrasound.R;

public class PopupwindowHomePageUserMenu extends PopupWindow {
    public interface PopupUserMenICallback{
        void onUserMenuClick(int action);
    }
    /**
     * These action codes go to the callback: GENERAL comes from the manual entry and NON_MANUAL
     * from the settings entry, and startPopUpWindow checks its argument against the same two
     * values.
     */
    private final int GENERAL = 1;
    private final int NON_MANUAL = 2;

    private int type;
    private Point point;
    private int OFFSET_Y;
    private int OFFSET_X;

    private PopupUserMenICallback iUserMenuCallback;
    private View view;

    public PopupwindowHomePageUserMenu() {
    }

    /**
     * xy needs at least two elements, x then y in pixels. The popup's top-left goes 60 dp left of
     * x and 35 dp below y, so with density 2.0 and xy of (500, 300) it shows at (380, 370).
     */
    public void init(Context context, int[] xy, PopupUserMenICallback callback){
        iUserMenuCallback = callback;
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.popup_user_menu,null);
        setContentView(view);
        setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
        setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        setFocusable(true);

        setBackgroundDrawable(new ColorDrawable(0x00000000));
        // The cast truncates the pixel value toward zero when the density is fractional.
        OFFSET_Y = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 35.0f,
                context.getResources().getDisplayMetrics());

        OFFSET_X = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 60.0f,
                context.getResources().getDisplayMetrics());

        view.findViewById(R.id.txvMenuUserManual).setOnClickListener(new OnItemClick(GENERAL));
        view.findViewById(R.id.txvMenuUserSettings).setOnClickListener(new OnItemClick(NON_MANUAL));

        point = new Point();
        point.x = xy[0];
        point.y = xy[1];
        showAtLocation(view, Gravity.NO_GRAVITY, point.x - OFFSET_X, point.y + OFFSET_Y);
    }
    public void setType(int mode){
        type = mode;
    }

    public void startPopUpWindow(int type){
        // Settings stays visible in every mode, and only GENERAL shows the manual entry. Any other
        // value, NON_MANUAL included, hides it with GONE so it takes no space.
        view.findViewById(R.id.txvMenuUserSettings).setVisibility(View.VISIBLE);
        if (type == GENERAL) {
            view.findViewById(R.id.txvMenuUserManual).setVisibility(View.VISIBLE);
        } else if (type == NON_MANUAL){
            view.findViewById(R.id.txvMenuUserManual).setVisibility(View.GONE);
        }else {
            view.findViewById(R.id.txvMenuUserManual).setVisibility(View.GONE);
        }

    }

    public void updateLocation(int[] xy){

        point = new Point();
        point.x = xy[0];
        point.y = xy[1];

        // This depends on init having computed the offsets and shown the popup, and it leaves the
        // current width and height unchanged.
        update(point.x - OFFSET_X, point.y + OFFSET_Y, getWidth(), getHeight());
    }

    private class OnItemClick implements View.OnClickListener{

        int action;

        OnItemClick(int action) {
            this.action = action;
        }

        @Override
        public void onClick(View v) {
                // The callback runs before dismiss, so it is called while the menu is still open.
                iUserMenuCallback.onUserMenuClick(action);
                dismiss();
        }
    }

}
