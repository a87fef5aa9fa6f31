// Small replacement for XPopup (com.lxj.xpopup), which no Maven registry serves.
package com.lxj.xpopup.core;

import com.lxj.xpopup.interfaces.XPopupCallback;

/** The options a popup was built with. */
public class PopupInfo {
    /** A tap on the dimmed area around the popup dismisses it. */
    public boolean dismissOnTouchOutside = true;
    /** The buttons of a built-in popup (asConfirm) dismiss it after running their listener. */
    public boolean autoDismiss = true;
    public XPopupCallback xPopupCallback;
}
