/*
 * Single-method callback that reports a boolean outcome to its caller.
 */
package com.welvoro.remotesalestouch;

public interface CustomCallback {
    void call(boolean state);
}
