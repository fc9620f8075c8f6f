package com.welvoro.remotesalestouch;

/**
 * Completion callback; the two-argument form also tells whether the server stopped this
 * device's geozones.
 */
public interface MyCallback {
    void call(boolean success);

    void call(boolean success, boolean stopped);

}
