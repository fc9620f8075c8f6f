/*
 * Callback that receives whether the on-screen keyboard is now shown.
 */
package com.welvoro.remotesalestouch;

public interface OnKeyboardVisibilityListener {
    void onVisibilityChanged(boolean visible);
}
