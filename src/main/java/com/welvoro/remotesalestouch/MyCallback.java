package com.welvoro.remotesalestouch;

/**
 * Completion callback; the two-argument form adds an append flag.
 */
public interface MyCallback {
    void call(boolean success);

    void call(boolean success, boolean append);

}
