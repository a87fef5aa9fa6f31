// Small replacement for XPopup (com.lxj.xpopup), which no Maven registry serves.
package com.lxj.xpopup.interfaces;

public interface OnCancelListener {
    void onCancel();
}
