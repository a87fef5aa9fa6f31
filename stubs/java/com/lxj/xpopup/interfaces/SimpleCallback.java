// Small replacement for XPopup (com.lxj.xpopup), which no Maven registry serves.
package com.lxj.xpopup.interfaces;

import com.lxj.xpopup.core.BasePopupView;

/** An XPopupCallback that ignores every event; subclasses override the ones they need. */
public class SimpleCallback implements XPopupCallback {
    @Override
    public void onShow(BasePopupView popupView) {
    }

    @Override
    public void onDismiss(BasePopupView popupView) {
    }
}
